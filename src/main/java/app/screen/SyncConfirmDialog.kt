/*
 * A confirmation popup for a sync direction already chosen in SyncChoiceDialog. It shows a
 * direction icon, a title for that direction, a checkbox row and two buttons. showConfirm stores
 * the direction and cloud data, sets the title and slides the frame in from the bottom.
 * confirmSync hides the frame, hands both values to the listener set through
 * setOnSyncCloudUserListener, and stores the checkbox flag under PrKF. SyncChoiceDialog reads
 * dontAskAgain to decide whether to route through this dialog at all.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.config2.PropertyApplier
import app.config2.PropertySettings
import app.core.SettingsStore
import app.core.ToastHelper
import animation.Anchor
import language.Language
import app.sprite.SideSprite
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.TextureRegion
import app.analytics.Logging
import com.talderix.MyFatalException
import telsalia.SyncChoice
import javax.microedition.khronos.opengles.GL10

class SyncConfirmDialog(context: Context, customFont: Typeface, id: Float, language: Language, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280.0f, 1920.0f, 0.93f, Textures.common) {

    // region Fields

    private val titleText: SimpleLanguageText
    private val messageText: SimpleLanguageText

    private val yesButton: PlainTextAlt
    private val noButton: PlainTextAlt

    private var syncMethod: SyncChoice? = null

    // Used for prompting sync cloud
    private var cloudGameDataContainer: PropertySettings? = null
    private lateinit var _onSyncCloudUserListener: PropertyApplier

    /**
     * Read once when the dialog is built, defaulting to true; other code can read it, but only
     * this class changes it.
     */
    var dontAskAgain: Boolean = SettingsStore.obtain(context).getBoolean("PrKF", true)
        private set

    val yesArea = SideSprite(640.0f, 660.0f, 1040.0f, 200.0f)
    /**
     * All three rows are 200 tall. The yes and no centres are 200 apart, so those areas touch; the
     * no and later centres are 220 apart, which leaves a 20-unit gap.
     */
    val noArea = SideSprite(640.0f, 460.0f, 1040.0f, 200.0f)
    val laterArea = SideSprite(640.0f, 240.0f, 1040.0f, 200.0f)

    // endregion Fields

    init {

        val textSize = id * 0.65f

        // Starts empty and is set for the chosen direction in showConfirm.
        titleText = createLocalizedString("", textSize, customFont, language.settings, HorizontalAlign.LEFT, 980.0f, 1.1f)

        messageText = createLocalizedString(getString2(Strings.askAgainCheckbox), textSize, customFont,
                language.settings, HorizontalAlign.LEFT,
                800.0f, 0.9f)

        yesButton = createPlainString(getString2(Strings.textBtnBack), id, customFont)
        noButton = createPlainString(getString2(Strings.textBtnCancel), id, customFont)

        addButton(yesArea)
        addButton(noArea)
        addButton(laterArea)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val textColor = Textures.common.textureId

        // Only CLOUD_TO_LOCAL gets its own icon; every other value, including null before the
        // first showConfirm, shows the local-to-cloud icon.
        val buttonRegion: TextureRegion = if (syncMethod === SyncChoice.CLOUD_TO_LOCAL) {
            Textures.common.cloudToLocalIconRegion
        } else {
            Textures.common.localToCloudIconRegion
        }

        // The icon is 400 by 400 and centred at y 1700, so its lower edge is at 1500, just above
        // the title, which starts at 1460.
        drawTextureSimple(gl, 640f, 1700f, 400f, 400f, textColor, buttonRegion, 1.0f, 1.0f, 1.0f, 1.0f)

        drawAlbString(gl, titleText, 640.0f, 1460.0f,
                TextDirection.CENTER, VerticalPosition.TOP,
                0f, 1.0f, 1.0f, 1.0f, 1.0f)

        val askAgainRegion = if(dontAskAgain) {
            Textures.common.checkedRegion
        } else {
            Textures.common.uncheckedRegion
        }

        drawButtonTextureAnimated(gl, yesArea, -420.0f, 0.0f, 120.00001f, 120.00001f,
                textColor, askAgainRegion, 1.0f, 1.0f, 1.0f, 1.0f)

        drawAlbButtonString(gl, messageText, yesArea, -320.0f, 0f,
                TextDirection.START, VerticalPosition.CENTER,
                0f, 1.0f, 1.0f, 1.0f, 1.0f)

        drawButtonBorder(gl, noArea)
        drawButtonLabel(gl, yesButton, noArea, TextDirection.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        drawButtonBorder(gl, laterArea)
        drawButtonLabel(gl, noButton, laterArea, TextDirection.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        gl.glDisable(GL10.GL_BLEND)
    }

    fun toggleDontAskAgain() {
        // Changes only the in-memory flag; it is stored when confirmSync or enableDontAskAgain
        // runs.
        dontAskAgain = dontAskAgain != true
    }

    fun dismiss() {
        // Closes the frame without storing the checkbox flag.
        super.hideFrom(Anchor.BOTTOM)
    }

    fun confirmSync() {
        val finalSyncMethod = syncMethod
        val finalCloudGameDataContainer = cloudGameDataContainer
        // The frame is hidden before either outcome, so a failure toast appears while the dialog
        // is already closing.
        super.hideFrom(Anchor.BOTTOM)
        if (finalSyncMethod != null && finalCloudGameDataContainer != null) {
            _onSyncCloudUserListener.apply(finalSyncMethod, finalCloudGameDataContainer)
        } else {
            ToastHelper.showResource(context, Strings.syncFailed)
        }

        // The flag is stored on both the success path and the failure path.
        SettingsStore.obtain(context).setBoolean("PrKF", dontAskAgain)
    }

    fun enableDontAskAgain() {
        dontAskAgain = true
        SettingsStore.obtain(context).setBoolean("PrKF", dontAskAgain)
    }

    fun setOnSyncCloudUserListener(onSyncCloudUserListener: PropertyApplier) {
        _onSyncCloudUserListener = onSyncCloudUserListener
    }

    fun showConfirm(syncCloudMethod: SyncChoice, cloudGameDataContainer: PropertySettings) {
        syncMethod = syncCloudMethod
        this.cloudGameDataContainer = cloudGameDataContainer

        // The title is cleared first, so a value with no matching branch leaves it empty rather
        // than showing the previous title.
        titleText.setText("")
        // SyncChoiceDialog never passes NOT_NOW here because it handles that choice itself; any
        // value other than the two directions is reported, and the title stays empty.
        when (syncMethod) {
            SyncChoice.CLOUD_TO_LOCAL -> titleText.setText(getString2(Strings.syncConfirmCloudToLocal))
            SyncChoice.LOCAL_TO_CLOUD -> titleText.setText(getString2(Strings.syncConfirmLocalToCloud))
            else -> Logging.reportException(MyFatalException("SyncConfirmDialog#show Sync cloud method:[$syncMethod] Impossible!!"))
        }
        titleText.markDirty()

        resetButtons()

        super.showFrom(Anchor.BOTTOM)
    }

    /**
     * Marks every text dirty without changing the stored direction, cloud data or checkbox flag.
     */
    override fun clear() {
        titleText.markDirty()
        messageText.markDirty()
        yesButton.markDirty()
        noButton.markDirty()
    }

}
