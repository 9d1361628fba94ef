/*
 * Lets the user pick the app language from a scrolling list with one row per Language value, and
 * saves the choice on confirm. resetLanguage opens the dialog: it loads the current language into
 * both selectedLang and pendingLang, resets buttons, scrolls to that row and slides the dialog in.
 * selectLanguage changes only pendingLang, which drawScene marks with the selected icon.
 * confirmLanguage saves pendingLang when it differs from selectedLang and hides the dialog.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import animation.Anchor
import language.Language
import app.sprite.FixedSprite
import app.sprite.SideSprite
import app.sprite.SizeAxis
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.PlainText
import app.text.PlainTextAlt
import app.text.TextDirection
import graphics.sprites.FramePanel
import javax.microedition.khronos.opengles.GL10

class LanguageDialog(context: Context, typeface: Typeface, baseSize: Float, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280f, 1920f, 0.93f, Textures.common) {
    private val titleLabel: PlainTextAlt
    /**
     * Header button at top right; back presses are dispatched to it.
     */
    val langList: SideSprite
    private val buttonHeight: Float = 200f
    private val langButtons: Array<LanguageButton>
    /**
     * Language that was current when resetLanguage ran; pendingLang is the row last tapped.
     */
    private var selectedLang: Language? = null
    private var pendingLang: Language? = null

    /**
     * Row sprite that carries the language it selects and its prerendered label.
     */
    class LanguageButton(x: Float, y: Float, width: Float, height: Float, lang: Language, label: PlainText) : FixedSprite(x, y, width, height) {
        val lang: Language = lang
        val label: PlainText = label
    }

    init {
        var by: Float

        val title: String = getString2(Strings.languageTitle)
        titleLabel = createPlainString(title, baseSize.coerceAtMost(FramePanel.Companion.getTextWidth(title, typeface, 720f)), typeface)

        langList = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, Textures.common.getButtonRegion())

        langList.scaleMultiplier = 0.8f

        val langs: Array<Language> = Language.values()

        by = 1600f
        // Rows are built top-down 200 apart, so row i is centred at 1500 - 200*i, for example 1500
        // and then 1300; by ends at 1600 - 200*n.
        langButtons = Array(langs.size) { i ->
            val lang: Language = langs[i]
            val langButton = LanguageButton(640f, by - 100f, 1040f, 200f,
                    lang, createScrollString(getString2(lang.titleRes), baseSize * 0.8f, typeface))
            by -= buttonHeight
            langButton
        }

        // Content height passed here is 200 times the number of languages.
        setScrollBounds(1600f, 220f, 1600f - by)

        addButton(langList)

        for (langButton in langButtons) {
            addButton(langButton)
        }
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val iconTexture: Int = Textures.common.textureId
        drawTextureCenteredAnimated(gl, 140f, 1780f, 120.00001f, 120.00001f, iconTexture, Textures.common.getLanguageIconRegion(), 1f, 1f, 1f, 1f)
        drawString(gl, titleLabel, 640f, 1780f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonImages(gl, langList, 1f, 0.2f, 0.2f, iconTexture, 0, 0.7f)
        for (langButton in langButtons) {
            drawScrollStringOnButton(gl, langButton.label, langButton, buttonHeight + 120.00001f * 3 / 2f, langButton.y, TextDirection.START, 0f, 1f, 1f, 1f, 1f)
            // Compares by identity, so only the pending language's row gets the selected icon.
            if (langButton.lang === pendingLang) {
                drawButtonTexture(gl, langButton, buttonHeight, langButton.y, 120.00001f, 120.00001f, iconTexture, Textures.common.getSelectedRegion(), 1f, 1f, 1f, 1f)
            } else {
                drawButtonTexture(gl, langButton, buttonHeight, langButton.y, 120.00001f, 120.00001f, iconTexture, Textures.common.getNormalRegion(), 1f, 1f, 1f, 1f)
            }
        }

        drawSliderMirrored(gl, 1180f, 10f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    fun selectLanguage(langButton: LanguageButton) {
        pendingLang = langButton.lang
    }

    fun confirmLanguage() {
        val lang: Language? = pendingLang
        // Nothing is saved when nothing is pending or the choice is unchanged, but the dialog
        // hides in every case.
        if (lang != null && lang !== selectedLang) {
            Language.saveLanguage(context, lang)
        }

        hideFrom(Anchor.BOTTOM)
    }

    fun hasChanged(): Boolean {
        return pendingLang !== selectedLang
    }

    fun resetLanguage() {
        selectedLang = Language.getCurrentLanguage(context)
        pendingLang = selectedLang

        resetButtons()

        // Scroll so that the current language appears two rows below the top.
        var i: Int = -2
        for (langButton in langButtons) {
            if (langButton.lang === pendingLang) {
                // Example: if the current language is the first row, i is -2 and the scroll is
                // -400; for the third row it is 0. If no row matches, the scroll position is left
                // unchanged.
                setScrollPosition(i * buttonHeight)
                break
            }

            ++i
        }

        showFrom(Anchor.BOTTOM)
    }

    public override fun onBackPressed(): Boolean {
        dispatchClick(langList)
        return true
    }

    override fun clear() {
        // Marks the title and every row label dirty.
        titleLabel.markDirty()
        for (langButton in langButtons) {
            langButton.label.markDirty()
        }
    }
}
