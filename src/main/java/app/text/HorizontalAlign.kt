/*
 * Horizontal alignments, each with its mirror: LEFT and RIGHT swap, and CENTER maps to itself.
 */
package app.text

enum class HorizontalAlign {
    LEFT { override val opposite: HorizontalAlign get() = RIGHT },
    CENTER { override val opposite: HorizontalAlign get() = this },
    RIGHT { override val opposite: HorizontalAlign get() = LEFT };

    abstract val opposite: HorizontalAlign
}
