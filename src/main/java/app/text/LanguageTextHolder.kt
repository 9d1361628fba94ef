/*
 * Exposes the model's text; setting it also marks the model dirty.
 */
package app.text

interface LanguageTextHolder {
    val textModel: SimpleLanguageText
    var text: String
        get() = textModel.text
        set(string) {
            textModel.text = string
            textModel.markDirty()
        }
}
