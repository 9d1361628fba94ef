/*
 * Sign-in frame on a 1280×1920 virtual layout: it shows the account status and two check rows that
 * flip the game services' auto sign-in and auto sync settings. setGameServices must run before any
 * draw, toggle or sign-in request, because every one of them reads the lateinit _gameServices.
 * SyncCallback events drive the state: onStart shows the signed-out layout, onFinish2 the
 * signed-in one, and onMessage supplies the account name. lockInput sets a flag that swallows
 * touches and back presses and swaps the bottom buttons for a spinner. Only setSignedIn, reached
 * from the callbacks or resetSignIn, clears that flag.
 */
package app.screen

import animation.Anchor
import android.content.Context
import android.graphics.Typeface
import app.animation.ScaleSettings
import app.atlas.Textures
import app.core.SettingsStore
import app.deviceinfo.AppUtils
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.graphics.TextRenderer
import telsalia.GameServices
import telsalia.SyncCallback
import javax.microedition.khronos.opengles.GL10
import com.talderix.easysudokuclassic.R.string as Strings
import language.Language

class SignInScene(context: Context, typeface: Typeface, fontSize: Float, lang: Language, scrWidthPx: Int, scrHeightPx: Int) : FrameWidget(context, scrWidthPx, scrHeightPx, 1280f, 1920f, 0.93f, arrayOf(Textures.common)), SyncCallback {

    /**
     * Reading this before setGameServices throws Kotlin's UninitializedPropertyAccessException.
     */
    private lateinit var _gameServices: GameServices

    /**
     * Set only by lockInput and cleared only by setSignedIn. While it is true, every touch handler
     * and onBackPressed skips its action, and drawScene shows the spinner.
     */
    private var inputLocked = false
    private var signedIn = false
    private var accountName: String? = null
    /**
     * Counts drawn spinner frames. resetSignIn sets it back to 0 so the animation restarts.
     */
    private var frameCounter3 = 0

    private val titleText: PlainTextAlt = createPlainString(getString2(Strings.signInTitle), fontSize, typeface)
    private val statusText: SimpleLanguageText = createLocalizedString(getString2(Strings.signInStatus), fontSize * 0.65f, typeface, lang.settings, HorizontalAlign.LEFT, 1000f, 1.2f)
    private val continueLabel: SimpleLanguageText = createLocalizedString(getString2(Strings.continueLabelText), fontSize * 0.65f, typeface, lang.settings, HorizontalAlign.LEFT, 780f, 0.9f)
    private val signInLabel: SimpleLanguageText = createLocalizedString(getString2(Strings.signInLabelText), fontSize * 0.65f, typeface, lang.settings, HorizontalAlign.LEFT, 780f, 0.9f)
    private val cancelLabel: PlainTextAlt
    private val backLabel: PlainTextAlt
    private val closeLabel: PlainTextAlt

    val continueButton: SideSprite
    val signInButton: SideSprite
    val titleButton: SideSprite
    val cancelButton: SideSprite
    val backButton: SideSprite
    val closeButton: SideSprite

    /**
     * There are three outcomes. Signed out gives signInStatus. Signed in with a null or blank
     * accountName gives only signedInStatus. Signed in with a name such as "x" gives the
     * signedInAccount text formatted with "x", a line separator, then signedInStatus.
     */
    private fun updateAccountText(isSignedIn: Boolean) {
        statusText.text = if (isSignedIn) {
            accountName?.let { account ->
                if (account.isNotBlank()) {
                    val full = getFormattedString(Strings.signedInAccount, account) + AppUtils.lineSeparator + getString2(Strings.signedInStatus)
                    full
                } else getString2(Strings.signedInStatus)
            } ?: getString2(Strings.signedInStatus)
        } else {
           getString2(Strings.signInStatus)
        }
        statusText.markDirty()
    }

    @Synchronized
    private fun setSignedIn(isSignedIn: Boolean) {
        signedIn = isSignedIn
        updateAccountText(isSignedIn)
        // Shows "Google Play" while signed out, which is why init also fits the shared label size
        // to that string.
        closeLabel.text = if (isSignedIn) getString2(Strings.closeLabelText) else "Google Play"
        closeLabel.markDirty()

        // Signed in, the rows sit at 1100 and 900. Signed out, they drop to 640 and 440, the
        // heights used by the cancel and back buttons, and those two buttons are made untouchable
        // in that state.
        continueButton.y = if(isSignedIn) 1100f else 640f
        signInButton.y = if(isSignedIn) 900f else 440f

        cancelButton.touchable = isSignedIn
        backButton.touchable = isSignedIn

        // Whichever callback lands here also ends any lock taken by lockInput.
        inputLocked = false
        resetButtons()
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val common = Textures.common
        val oval = common.textureId
        drawTextureCenteredAnimated(gl, 140f, 1780f, 120.00001f, 120.00001f, oval, common.homeIcon, 1f, 1f, 1f, 1f)
        drawString(gl, titleText, 640f, 1780f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonImages(gl, titleButton, 1f, 0.2f, 0.2f, oval, 0, 0.7f)
        drawAlbString(gl, statusText, 640f, 1660f, TextDirection.CENTER, VerticalPosition.TOP, 0f, 1f, 1f, 1f, 1f)

        // The continue row's check shows isAutoSignIn, which toggleAutoSignIn flips. The sign-in
        // row shows isAutoSync, which toggleCloudSave flips.
        drawButtonTextureAnimated(gl, continueButton, -420f, 0f, 120.00001f, 120.00001f, oval, if(_gameServices.isAutoSignIn()) common.checkedRegion else common.uncheckedRegion, 1f, 1f, 1f, 1f)
        drawAlbButtonString(gl, continueLabel, continueButton, -320f, 0f, TextDirection.START, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonTextureAnimated(gl, signInButton, -420f, 0f, 120.00001f, 120.00001f, oval, if(_gameServices.isAutoSync()) common.checkedRegion else common.uncheckedRegion, 1f, 1f, 1f, 1f)
        drawAlbButtonString(gl, signInLabel, signInButton, -320f, 0f, TextDirection.START, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)

        // The spinner frame index is (++frameCounter3 * 8 / frameRate). At a frameRate of 60, 60
        // drawn frames give index 8, so the spinner advances about eight images per second of
        // frames.
        if (inputLocked) {
            drawAnimatedIcon(gl, closeButton.x, closeButton.y, 160f, 160f, (++frameCounter3 * 8 / ScaleSettings.state.frameRate).toInt(), oval, common.spinner, 1f, 1f, 1f, 1f)
        } else {
            drawButtonBorder(gl, cancelButton)
            drawButtonTextureAnimated(gl, cancelButton, -300f, -5f, 180f, 180f, oval, common.cancelIcon, 1f, 1f, 1f, 1f)
            drawButtonString(gl, cancelLabel, cancelButton, 90f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
            drawButtonBorder(gl, backButton)
            drawButtonTextureAnimated(gl, backButton, -300f, -5f, 180f, 180f, oval, common.backIcon, 1f, 1f, 1f, 1f)
            drawButtonString(gl, backLabel, backButton, 90f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
            drawButtonBorder(gl, closeButton)
            drawButtonTextureAnimated(gl, closeButton, -300f, 0f, 180f, 180f, oval, common.closeIcon(), 1f, 1f, 1f, 1f)
            drawButtonString(gl, closeLabel, closeButton, 90f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        }

        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Any message is taken as the account name and shown with signed-in wording, whatever signedIn
     * currently holds.
     */
    override fun onMessage(message: String?) {
        accountName = message
        updateAccountText(true)
    }

    override fun onStart() {
        setSignedIn(false)
    }

    override fun onFinish2() {
        setSignedIn(true)
    }

    /**
     * Every touch handler returns true, so events are consumed even while input is locked.
     */
    override fun onTouchDown(x: Float, y: Float): Boolean {
        if (!inputLocked){
            super.onTouchDown(x, y)
        }
        return true
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!inputLocked){
            super.onTouchMove(x, y)
        }
        return true
    }

    override fun onBackPressed(): Boolean {
        if (!inputLocked){
            // Back is routed as a click on the dismiss-icon title button, so it follows the same
            // handling as tapping it.
            dispatchClick(titleButton)
        }
        return true
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (!inputLocked){
            super.onTouchUp(x, y)
        }
        return true
    }

    override fun onFling(x: Float, y: Float): Boolean {
        if (!inputLocked){
            super.onFling(x, y)
        }
        return true
    }

    /**
     * Flags all seven text objects dirty, including closeLabel, whose text is state-dependent.
     */
    override fun clear() {
        titleText.markDirty()
        statusText.markDirty()
        continueLabel.markDirty()
        signInLabel.markDirty()
        cancelLabel.markDirty()
        backLabel.markDirty()
        closeLabel.markDirty()
    }

    /** This panel has no achievements tab, so its open button always shows the leaderboards. */
    val isAchievementsTab: Boolean
        get() = false

    fun toggleAutoSignIn(){
        // No local copy is kept: each toggle reads the current value from game services, and
        // drawScene reads it again every frame, so the check mark follows on the next draw.
        val isEnabled = !_gameServices.isAutoSignIn()
        _gameServices.setAutoSignIn(isEnabled)
    }

    fun toggleCloudSave(){
        val isEnabled = !_gameServices.isAutoSync()
        _gameServices.setAutoSync(isEnabled)
    }

    fun hideBottomBar() {
        super.hideFrom(Anchor.BOTTOM)
    }

    fun setGameServices(gameServices: GameServices) {
        _gameServices = gameServices
    }

    fun requestSignIn() {
        _gameServices.signIn2(0)
    }

    @Synchronized
    fun lockInput(): Boolean {
        inputLocked = true
        // Returns the signed-in state at the moment of locking, letting the caller decide what to
        // do next.
        return signedIn
    }

    /**
     * Restores the layout for the given state, restarts the spinner and slides the frame in from
     * the bottom.
     */
    fun resetSignIn(isSignedIn: Boolean) {
        setSignedIn(isSignedIn)
        frameCounter3 = 0
        super.showFrom(Anchor.BOTTOM)
    }

    init {
        val robotoMedium = SettingsStore.loadTypeface(context, "Roboto-Medium.ttf")
        // Japanese keeps the passed typeface for the cancel and back labels. The close label
        // always uses Roboto-Medium, since it may show "Google Play".
        val labelTypeface = if (lang != Language.ja) robotoMedium else typeface
        val cancelText = getString2(Strings.cancelLabelText)
        val backText = getString2(Strings.backLabelText)
        val closeText = getString2(Strings.closeLabelText)
        // Largest size at which every label fits its button, capped at the regular font size
        val labelSize = TextRenderer.fitFontSizeForBox(cancelText, labelTypeface, 540f, 120.00001f)
            .coerceAtMost(TextRenderer.fitFontSizeForBox("Google Play", robotoMedium, 540f, 120.00001f))
            .coerceAtMost(TextRenderer.fitFontSizeForBox(closeText, robotoMedium, 540f, 120.00001f))
            .coerceAtMost(fontSize)
        // The back label gets its own fit, so it may come out smaller than the others but never
        // larger.
        val backLabelSize = TextRenderer.fitFontSizeForBox(backText, labelTypeface, 540f, 120.00001f).coerceAtMost(labelSize)

        cancelLabel = createPlainString(cancelText, labelSize, labelTypeface)
        backLabel = createPlainString(backText, backLabelSize, labelTypeface)
        // Created empty because setSignedIn fills it in before it is shown.
        closeLabel = createPlainString("", labelSize, robotoMedium)  // Text depends on the sign-in state

        // The title button is sized by height and then drawn at 0.8 of that size. The other five
        // are 1040×200 rows centred at x 640.
        titleButton = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.dismissIcon))
        continueButton = SideSprite(640f, 860f, 1040f, 200f, emptyArray())
        signInButton = SideSprite(640f, 660f, 1040f, 200f, emptyArray())
        cancelButton = SideSprite(640f, 680f, 1040f, 200f, emptyArray())
        backButton = SideSprite(640f, 440f, 1040f, 200f, emptyArray())
        closeButton = SideSprite(640f, 200f, 1040f, 200f, emptyArray())

        titleButton.scaleMultiplier = 0.8f

        addButton(titleButton)
        addButton(continueButton)
        addButton(signInButton)
        addButton(cancelButton)
        addButton(backButton)
        addButton(closeButton)
    }
}
