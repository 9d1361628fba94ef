/*
 * Builds and draws a scrollable options panel: one header row, a column of fourteen icon-and-label
 * rows, a close button and a footer. The constructor creates every label and sprite once and
 * registers each sprite with the frame. Callers must run applySettings before showing the panel,
 * because it fills the empty labels, sets which rows accept touches and slides the panel in from
 * the bottom. The toggle methods then flip private flags and rewrite label text, and drawScene
 * reads those flags each frame to choose the on or off icons.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.App
import app.core.SettingsStore
import language.Language
import animation.Anchor
import app.sound.SoundEffect
import app.sprite.FixedSprite
import app.sprite.SideSprite
import app.sprite.SizeAxis
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.HorizontalAlign
import app.text.LanguageTextStyled
import app.text.PlainText
import app.text.PlainTextAlt
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.TextureRegion
import graphics.sprites.FramePanel
import housead.HouseAd
import javax.microedition.khronos.opengles.GL10

/**
 * The frame is built with 1280 and 1920 as its width and height, 0.93 as its scale argument, and
 * only the common texture atlas.
 */
class OptionsScreen(
    context: Context,
    labelFont: Typeface,
    buttonLabelSize: Float,
    language: Language,
    screenWidth: Int,
    screenHeight: Int
) : FrameWidget(context, screenWidth, screenHeight, 1280f, 1920f, 0.93f, arrayOf(Textures.common)) {

    /**
     * Labels made by createPlainString are PlainTextAlt, those made by createScrollString are
     * PlainText, and those made by createAlbString are LanguageTextStyled, centred in an 880-unit
     * width.
     */
    private val titleLabel: PlainTextAlt
    private val userNameLabel: PlainTextAlt
    private val versionLabel: PlainTextAlt
    private val soundLabel: PlainText
    private val vibrationLabel: LanguageTextStyled
    private val musicLabel: LanguageTextStyled
    private val languageLabel: PlainText
    private val resetLabel: PlainText
    private val themeLabel: LanguageTextStyled
    private val notificationLabel: LanguageTextStyled
    private val shareLabel: LanguageTextStyled
    private val tutorialLabel: LanguageTextStyled
    private val rateLabel: LanguageTextStyled
    private val feedbackLabel: LanguageTextStyled
    private val aboutLabel: LanguageTextStyled
    private val creditsLabel: PlainText
    private val privacyLabel: PlainText
    private val helpLabel: PlainText
    private val closeLabel: PlainTextAlt
    /**
     * Every list button shares one FixedSprite geometry, and drawScene reads each button's current
     * y, so icons and labels follow wherever the scroll layout moves a button.
     */
    val headerButton: SideSprite
    val soundButton: FixedSprite
    val vibrationButton: FixedSprite
    val musicButton: FixedSprite
    val languageButton: FixedSprite
    val resetButton: FixedSprite
    val themeButton: FixedSprite
    val notificationToggle: FixedSprite
    val shareButton: FixedSprite
    val tutorialButton: FixedSprite
    val rateButton: FixedSprite
    val feedbackButton: FixedSprite
    val aboutButton: FixedSprite
    val backButton: FixedSprite
    val helpButton: FixedSprite
    val closeButton: SideSprite
    /**
     * Chooses the on or off icon for vibrationButton; applySettings clears it and showHints sets
     * it.
     */
    private var hintShown = false
    /**
     * Flipped by toggleSound, and chooses the soundOn or soundOff text of musicLabel.
     */
    private var soundEnabled = false
    /**
     * Chooses the notification icon and the notification label text.
     */
    private var musicEnabled = false
    /**
     * Chooses the on or off icon drawn on backButton; toggleVibration flips it and persists it.
     */
    private var vibrationEnabled = false

    init {
        // Both sizes scale from the button size; for a buttonLabelSize of 100 they come to 68 for
        // row labels and 45 for footer and privacy text.
        val smallLabelSize = buttonLabelSize * 0.68f
        val tinyLabelSize = buttonLabelSize * 0.45f

        // The title never grows beyond the size at which it fits 800 units
        titleLabel = createPlainString(
            getString2(Strings.title),
            buttonLabelSize.coerceAtMost(FramePanel.getTextWidth(getString2(Strings.title), labelFont, 800f)),
            labelFont
        )
        // Footer text drawn at the bottom left in the smallest size.
        userNameLabel = createPlainString(getString2(App.getInstance().diContainer.bannerCount), tinyLabelSize, labelFont)
        // The version string is built by joining the localized word and the build number.
        versionLabel = createPlainString(getString2(Strings.version) + " 5.0.2056", tinyLabelSize, labelFont)
        soundLabel = createScrollString(getString2(Strings.sound), smallLabelSize, labelFont)
        // Starts empty; applySettings and showHints fill it before it is ever drawn.
        vibrationLabel = createAlbString("", smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        musicLabel = createAlbString("", smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        languageLabel = createScrollString(getString2(Strings.language), smallLabelSize, labelFont)
        resetLabel = createScrollString(getString2(Strings.reset), smallLabelSize, labelFont)
        themeLabel = createAlbString("", smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        notificationLabel = createAlbString("", smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        shareLabel = createAlbString(getString2(Strings.share), smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        tutorialLabel = createAlbString(getString2(Strings.tutorial), smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        rateLabel = createAlbString(getString2(Strings.rate), smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        feedbackLabel = createAlbString(getString2(Strings.feedback), smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        aboutLabel = createAlbString(getString2(Strings.about), smallLabelSize, labelFont, language.settings, HorizontalAlign.CENTER, 880f, 1f)
        creditsLabel = createScrollString(getString2(Strings.credits), smallLabelSize, labelFont)
        privacyLabel = createScrollString(getString2(Strings.privacy), tinyLabelSize, labelFont)
        helpLabel = createScrollString(getString2(Strings.help), smallLabelSize, labelFont)
        closeLabel = createPlainString(getString2(Strings.close), buttonLabelSize * 0.8f, labelFont)
        // Sized by its height of 200 units at (1140, 1780), the same height as the title and
        // header icon.
        headerButton = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.headerBackground))
        // All list rows start at the same spot, 1040 by 200 centred at (640, 1400), until relayout
        // places them.
        soundButton = FixedSprite(640f, 1400f, 1040f, 200f)
        vibrationButton = FixedSprite(640f, 1400f, 1040f, 200f)
        musicButton = FixedSprite(640f, 1400f, 1040f, 200f)
        languageButton = FixedSprite(640f, 1400f, 1040f, 200f)
        resetButton = FixedSprite(640f, 1400f, 1040f, 200f)
        themeButton = FixedSprite(640f, 1400f, 1040f, 200f)
        notificationToggle = FixedSprite(640f, 1400f, 1040f, 200f)
        shareButton = FixedSprite(640f, 1400f, 1040f, 200f)
        tutorialButton = FixedSprite(640f, 1400f, 1040f, 200f)
        rateButton = FixedSprite(640f, 1400f, 1040f, 200f)
        feedbackButton = FixedSprite(640f, 1400f, 1040f, 200f)
        aboutButton = FixedSprite(640f, 1400f, 1040f, 200f)
        backButton = FixedSprite(640f, 1400f, 1040f, 200f)
        helpButton = FixedSprite(640f, 1400f, 1040f, 200f)
        // Has no texture regions of its own; drawBlueButton paints it and closeLabel is drawn on
        // top.
        closeButton = SideSprite(640f, 240f, 1040f, 200f, emptyArray<TextureRegion>())
        // Shrinks the header sprite to 0.8 of its base scale.
        headerButton.scaleMultiplier = 0.8f
        // Every sprite declared above is registered here, including the header and close buttons.
        addButton(headerButton)
        addButton(soundButton)
        addButton(vibrationButton)
        addButton(musicButton)
        addButton(languageButton)
        addButton(resetButton)
        addButton(themeButton)
        addButton(notificationToggle)
        addButton(shareButton)
        addButton(tutorialButton)
        addButton(rateButton)
        addButton(feedbackButton)
        addButton(aboutButton)
        addButton(backButton)
        addButton(helpButton)
        addButton(closeButton)
    }

    /**
     * Runs again after touchability changes, in setTutorialEnabled and applySettings, so row
     * positions are recomputed with the arguments 1680 and 380.
     */
    private fun relayout() {
        resetVerticalScrollButtonPosition(1680f, 380f)
    }

    /**
     * Draws after the frame's own scene. Blending is switched on for the whole pass and switched
     * off at the end. With GL_ONE as the source factor, textures are blended as premultiplied
     * alpha.
     */
    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val common = Textures.common
        val panelTexture = common.textureId
        // The header icon sits at x 140, on the same line as the title at y 1780.
        drawTextureCenteredAnimated(gl, 140f, 1780f, 120.00001f, 120.00001f, panelTexture, common.headerIcon, 1f, 1f, 1f, 1f)
        drawString(gl, titleLabel, 660f, 1780f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonImages(gl, headerButton, 1f, 0.2f, 0.2f, panelTexture, 0, 0.7f)
        // In every row the icon is drawn 500 units left of the button centre and the label at x
        // 660. For a row at y 900, the icon lands near x 140 and both share y 900.
        drawButtonTextureMirrored(gl, soundButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.soundIcon, 1f, 1f, 1f, 1f)
        drawScrollStringOnButton(gl, soundLabel, soundButton, 660f, soundButton.y, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        // The vibration row shows the on icon only after showHints has run.
        if (hintShown) {
            drawButtonTextureMirrored(gl, vibrationButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.onIcon, 1f, 1f, 1f, 1f)
        } else {
            drawButtonTextureMirrored(gl, vibrationButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.offIcon, 1f, 1f, 1f, 1f)
        }
        drawAlbStringOnButton(gl, vibrationLabel, vibrationButton, 660f, vibrationButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, musicButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.musicIcon, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, musicLabel, musicButton, 660f, musicButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, languageButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.languageIcon, 1f, 1f, 1f, 1f)
        drawScrollStringOnButton(gl, languageLabel, languageButton, 660f, languageButton.y, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, resetButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.resetIcon, 1f, 1f, 1f, 1f)
        drawScrollStringOnButton(gl, resetLabel, resetButton, 660f, resetButton.y, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        // The theme icon is read from the current volume setting each frame, so cycleTheme needs
        // no local flag to refresh it.
        drawButtonTextureMirrored(gl, themeButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, SoundEffect.volumeSetting.config, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, themeLabel, themeButton, 660f, themeButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        // Follows musicEnabled, which applySettings takes from the ads controller and
        // setMusicEnabled overrides.
        val notificationIcon = if (musicEnabled) common.notificationOnIcon else common.notificationOffIcon
        drawButtonTextureMirrored(gl, notificationToggle, -500f, 0f, 120.00001f, 120.00001f, panelTexture, notificationIcon, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, notificationLabel, notificationToggle, 660f, notificationToggle.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, shareButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.shareIcon, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, shareLabel, shareButton, 660f, shareButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, tutorialButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.navigationIcon, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, tutorialLabel, tutorialButton, 660f, tutorialButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, rateButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.navigationIcon, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, rateLabel, rateButton, 660f, rateButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, feedbackButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.navigationIcon, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, feedbackLabel, feedbackButton, 660f, feedbackButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, aboutButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.navigationIcon, 1f, 1f, 1f, 1f)
        drawAlbStringOnButton(gl, aboutLabel, aboutButton, 660f, aboutButton.y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        // The icon on backButton follows vibrationEnabled, which toggleVibration flips.
        if (vibrationEnabled) {
            drawButtonTextureMirrored(gl, backButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.onIcon, 1f, 1f, 1f, 1f)
        } else {
            drawButtonTextureMirrored(gl, backButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.offIcon, 1f, 1f, 1f, 1f)
        }
        // Two labels share backButton: credits 30 units above its centre and privacy, in the
        // smaller size, 50 units below it.
        drawScrollStringOnButton(gl, creditsLabel, backButton, 660f, backButton.y + 30, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawScrollStringOnButton(gl, privacyLabel, backButton, 660f, backButton.y - 50, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureMirrored(gl, helpButton, -500f, 0f, 120.00001f, 120.00001f, panelTexture, common.helpIcon, 1f, 1f, 1f, 1f)
        drawScrollStringOnButton(gl, helpLabel, helpButton, 660f, helpButton.y, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        // Drawn near the right edge at x 1180.
        drawSliderMirrored(gl, 1180f, 10f, 1f, 1f, 1f, 1f)
        drawBlueButton(gl, closeButton)
        drawButtonLabel(gl, closeLabel, closeButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        // Footer text sits at y 80, with the name aligned to its start at x 60 and the version
        // aligned to its end at x 1220.
        drawStringMirrored(gl, userNameLabel, 60f, 80f, TextDirection.START, 0f, 1f, 1f, 1f, 1f)
        drawStringMirrored(gl, versionLabel, 1220f, 80f, TextDirection.END, 0f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Sends the panel out through the bottom edge, the edge applySettings shows it from.
     */
    fun anchorToBottom() {
        hideFrom(Anchor.BOTTOM)
    }

    /**
     * Changes whether the tutorial row takes touches, then lays out the rows again.
     */
    fun setTutorialEnabled(enabled: Boolean) {
        tutorialButton.setTouchable(enabled)
        relayout()
    }

    /**
     * Prepares the panel for display. It clears the hint state and rewrites every label that
     * starts empty. It sets which rows take touches from soundEnabled and from whether the house
     * ad is enabled. Finally it resets the buttons, redoes the layout, restores full alpha and
     * animates in from the bottom, so it must run last before the panel is seen.
     */
    fun applySettings(soundEnabled: Boolean, musicEnabled: Boolean, vibrationEnabled: Boolean) {
        resetButton.setTouchable(!soundEnabled)
        hintShown = false
        vibrationLabel.setText(getString2(Strings.hintPrompt))
        vibrationLabel.markDirty()
        this.soundEnabled = musicEnabled
        musicLabel.setText(getString2(if (musicEnabled) Strings.soundOn else Strings.soundOff))
        musicLabel.markDirty()
        // The theme label takes its text resource from the current volume setting.
        themeLabel.setText(getString2(SoundEffect.volumeSetting.iconRes))
        themeLabel.markDirty()
        // The notification state is the inverse of the ads controller's mute flag.
        this.musicEnabled = !App.getInstance().adsController.isMuted()
        notificationLabel.setText(getString2(if (this.musicEnabled) Strings.notificationOn else Strings.notificationOff))
        notificationLabel.markDirty()
        shareButton.setTouchable(HouseAd.getInstance(context).isEnabled)
        this.vibrationEnabled = vibrationEnabled
        backButton.setTouchable(!soundEnabled)
        resetButtons()
        relayout()
        alpha = 1f
        showFrom(Anchor.BOTTOM)
    }

    /**
     * Keeps the notification flag and its label in step; the icon follows on the next frame.
     */
    fun setMusicEnabled(enabled: Boolean) {
        musicEnabled = enabled
        notificationLabel.setText(getString2(if (enabled) Strings.notificationOn else Strings.notificationOff))
        notificationLabel.markDirty()
    }

    /**
     * Flips the flag and stores it at once, so the choice persists without a separate save step.
     */
    fun toggleVibration() {
        vibrationEnabled = !vibrationEnabled
        SettingsStore.obtain(context).setBoolean("PrK1_G", vibrationEnabled)
    }

    /**
     * Swaps the hint prompt for the shown text and switches the vibration row to its on icon.
     */
    fun showHints() {
        hintShown = true
        vibrationLabel.setText(getString2(Strings.hintsShown))
        vibrationLabel.markDirty()
    }

    /**
     * Steps the shared volume setting to its previous value and applies it. The label is updated
     * from the same value, so text and icon stay in agreement.
     */
    fun cycleTheme() {
        val next = SoundEffect.volumeSetting.previous()
        SoundEffect.applyVolumeSetting(next)
        themeLabel.setText(getString2(next.iconRes))
        themeLabel.markDirty()
    }

    /**
     * Flips the flag, rewrites the label to match and persists the new value under its own key.
     */
    fun toggleSound() {
        soundEnabled = !soundEnabled
        musicLabel.setText(getString2(if (soundEnabled) Strings.soundOn else Strings.soundOff))
        musicLabel.markDirty()
        SettingsStore.obtain(context).setBoolean("PrK1_B", soundEnabled)
    }

    /**
     * Routes the back key through a header click and returns true, so the event is always consumed
     * here.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(headerButton)
        return true
    }

    /**
     * Marks all nineteen labels dirty, so each one is rebuilt before it is next drawn.
     */
    override fun clear() {
        titleLabel.markDirty()
        userNameLabel.markDirty()
        versionLabel.markDirty()
        soundLabel.markDirty()
        vibrationLabel.markDirty()
        musicLabel.markDirty()
        languageLabel.markDirty()
        resetLabel.markDirty()
        themeLabel.markDirty()
        notificationLabel.markDirty()
        shareLabel.markDirty()
        tutorialLabel.markDirty()
        rateLabel.markDirty()
        feedbackLabel.markDirty()
        aboutLabel.markDirty()
        creditsLabel.markDirty()
        privacyLabel.markDirty()
        helpLabel.markDirty()
        closeLabel.markDirty()
    }
}
