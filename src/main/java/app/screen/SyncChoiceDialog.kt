/*
 * A popup that lets the user pick one of three sync choices, shown as radio-style rows, and then
 * passes that choice with the cloud data to a listener. showChoices clears the selection, fills
 * the two direction rows with the caller's descriptions and slides the frame in from the bottom.
 * The select methods only record syncMethod, and drawScene reads it on every frame to tick the
 * matching row. confirmSync either hands the choice to a SyncConfirmDialog, or hides this frame
 * and calls the listener. That listener must have been set with setOnSyncCloudUserListener before
 * confirmSync runs.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.atlas.Textures
import app.config2.PropertyApplier
import app.config2.PropertySettings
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
import com.talderix.MyFatalException
import telsalia.SyncChoice
import javax.microedition.khronos.opengles.GL10

class SyncChoiceDialog(context: Context, customFont: Typeface, id: Float, language: Language, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280.0f, 1920.0f, 0.93f, Textures.common) {

    // region Fields

    private val cloudToLocalText: SimpleLanguageText
    private val localToCloudText: SimpleLanguageText

    private val titleText: SimpleLanguageText
    private val descriptionText: SimpleLanguageText

    private val backButton: PlainTextAlt

    /**
     * null means nothing has been picked yet; confirmSync refuses to go on in that state.
     */
    private var syncMethod: SyncChoice? = null

    // Used for prompting sync cloud
    private var cloudGameDataContainer: PropertySettings? = null
    /**
     * lateinit: reading it before setOnSyncCloudUserListener has run throws
     * UninitializedPropertyAccessException, and confirmSync is the only reader.
     */
    private lateinit var _onSyncCloudUserListener: PropertyApplier

    /**
     * The two direction rows are 500 tall with centres 510 apart, so their tap areas leave a
     * 10-unit gap; the notNow and close rows are shorter, at 250 and 200.
     */
    val cloudToLocalArea = SideSprite(640.0f, 1340.0f, 1080.0f, 500.0f)
    val localToCloudArea = SideSprite(640.0f, 830.0f, 1080.0f, 500.0f)
    val notNowArea = SideSprite(640.0f, 440.0f, 1080.0f, 250.0f)
    val closeArea = SideSprite(640.0f, 190.0f, 1100.0f, 200.0f)

    // endregion Fields

    init {
        val textSize = id * 0.65f

        val breaker = language.settings
        val align = HorizontalAlign.LEFT

        // Both direction texts start empty and are filled by showChoices.
        cloudToLocalText = createLocalizedString("", textSize, customFont, breaker, align, 920.0f, 1.05f)
        localToCloudText = createLocalizedString("", textSize, customFont, language.settings, HorizontalAlign.LEFT, 920.0f, 1.05f)

        descriptionText = createLocalizedString(getString2(Strings.syncNotNow), textSize, customFont, language.settings, align, 920.0f, 1.05f)

        backButton = createPlainString(getString2(Strings.textBtnBack), id, customFont)

        val spacingLines: Float
        // German, Hungarian and Russian titles use a line spacing of 1.05; every other language
        // uses 1.50.
        spacingLines = when (language) {
            Language.de,
            Language.hu,
            Language.ru -> 1.05f
            else -> 1.50f
        }

        titleText = createLocalizedString(getString2(Strings.syncChoiceTitle), textSize, customFont, language.settings, HorizontalAlign.LEFT, 1080.0f, spacingLines)

        addButton(cloudToLocalArea)
        addButton(localToCloudArea)
        addButton(notNowArea)
        addButton(closeArea)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val textColor = Textures.common.textureId

        drawAlbString(gl, titleText, 640.0f, 1720.0f,
                TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        // CloudToLocal
        drawInsetFrame(gl, 640f, cloudToLocalArea.y, cloudToLocalArea.width, cloudToLocalArea.height * 0.96f)

        // Each frame is drawn at 96% of its area's height; for example, 500 * 0.96 = 480, so
        // adjacent frames sit 30 units apart while their tap areas are only 10 apart. Row text
        // starts at x 280, which is 360 left of centre.
        drawAlbStringMirrored(gl, cloudToLocalText, 640.0f - 360.0f, cloudToLocalArea.y,
                TextDirection.START, VerticalPosition.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        // Compares enum constants by identity; only the selected row gets the checked image, and
        // while syncMethod is null all three rows show unchecked.
        val cloudToLocalButtonTextureRegion = if (syncMethod === SyncChoice.CLOUD_TO_LOCAL) {
            Textures.common.checkedRegion
        } else {
            Textures.common.uncheckedRegion
        }

        // Each radio image sits 445 left of its row centre, just left of where the text starts at
        // offset -360.
        drawButtonTextureAnimated(gl, cloudToLocalArea, -445.0f, 0.0f, 120.00001f, 120.00001f, textColor,
                cloudToLocalButtonTextureRegion, 1.0f, 1.0f, 1.0f, 1.0f)

        // LocalToCloud
        drawInsetFrame(gl, 640f, localToCloudArea.y, localToCloudArea.width, localToCloudArea.height * 0.96f)

        drawAlbStringMirrored(gl, localToCloudText, 640.0f - 360.0f, localToCloudArea.y,
                TextDirection.START, VerticalPosition.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        val localToCloudButtonTextureRegion = if (syncMethod === SyncChoice.LOCAL_TO_CLOUD) {
            Textures.common.checkedRegion
        } else {
            Textures.common.uncheckedRegion
        }
        drawButtonTextureAnimated(gl, localToCloudArea, -445.0f, 0.0f, 120.00001f, 120.00001f, textColor,
                localToCloudButtonTextureRegion, 1.0f, 1.0f, 1.0f, 1.0f)

        // Not now
        drawInsetFrame(gl, 640f, notNowArea.y, notNowArea.width, notNowArea.height * 0.96f)

        drawAlbStringMirrored(gl, descriptionText, 640.0f - 360.0f, notNowArea.y,
                TextDirection.START, VerticalPosition.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        val notNowButtonTextureRegion = if (syncMethod === SyncChoice.NOT_NOW) {
            Textures.common.checkedRegion
        } else {
            Textures.common.uncheckedRegion
        }
        drawButtonTextureAnimated(gl, notNowArea, -445.0f, 0.0f, 120.00001f, 120.00001f, textColor,
                notNowButtonTextureRegion, 1.0f, 1.0f, 1.0f, 1.0f)

        // Close button
        drawButtonBorder(gl, closeArea)
        // The close row reuses the textBtnBack string.
        drawButtonLabel(gl, backButton, closeArea, TextDirection.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        gl.glDisable(GL10.GL_BLEND)
    }

    fun selectCloudToLocal() {
        // Each select call replaces any earlier choice, so at most one row is ticked.
        syncMethod = SyncChoice.CLOUD_TO_LOCAL
    }

    fun selectLocalToCloud() {
        syncMethod = SyncChoice.LOCAL_TO_CLOUD
    }

    fun selectNotNow() {
        syncMethod = SyncChoice.NOT_NOW
    }

    fun confirmSync(syncConfirmDialog: SyncConfirmDialog) {
        val finalSyncMethod = syncMethod
        val finalCloudGameDataContainer = cloudGameDataContainer
        // There are three outcomes. With no choice, a toast is shown and the dialog stays open.
        // With missing cloud data, the problem is reported, a failure toast is shown and the
        // dialog closes. Otherwise the choice goes ahead.
        if (finalSyncMethod != null) {
            if (finalCloudGameDataContainer != null) {
                val dontAskAgain = syncConfirmDialog.dontAskAgain
                // When the confirm dialog's flag is set and a real direction was chosen,
                // confirmation is delegated and this dialog stays on screen. NOT_NOW, or a cleared
                // flag, skips confirmation.
                if (dontAskAgain && finalSyncMethod !== SyncChoice.NOT_NOW) {
                    syncConfirmDialog.showConfirm(finalSyncMethod, finalCloudGameDataContainer)
                } else {
                    // The frame is hidden before the listener runs.
                    super.hideFrom(Anchor.BOTTOM)
                    _onSyncCloudUserListener.apply(finalSyncMethod, finalCloudGameDataContainer)
                }
            } else {
                Logging.reportException(MyFatalException("_cloudGameDataContainer is null!!"))
                ToastHelper.showResource(context, Strings.syncFailed)
                super.hideFrom(Anchor.BOTTOM)
            }
        } else {
            // Unlike the other toasts, this text is a literal rather than a string resource.
            ToastHelper.showText(context, "Please select one of the options above")
        }
    }

    fun dismiss() {
        super.hideFrom(Anchor.BOTTOM)
    }

    fun setOnSyncCloudUserListener(onSyncCloudUserListener: PropertyApplier) {
        _onSyncCloudUserListener = onSyncCloudUserListener
    }

    override fun clear() {
        titleText.markDirty()
        cloudToLocalText.markDirty()
        localToCloudText.markDirty()
        descriptionText.markDirty()
        backButton.markDirty()
    }

    fun showChoices(cloudToLocalString: String, localToCloudString: String, cloudGameDataContainer: PropertySettings) {
        // Clearing the selection means each show starts with no row ticked, so a pick from an
        // earlier show cannot be confirmed by accident.
        syncMethod = null
        this.cloudGameDataContainer = cloudGameDataContainer
        // Each row's text is the localised heading, then a newline, then the caller's description.
        cloudToLocalText.setText(getString2(Strings.syncCloudToLocal) + "\n" + cloudToLocalString)
        localToCloudText.setText(getString2(Strings.syncLocalToCloud) + "\n" + localToCloudString)
        cloudToLocalText.markDirty()
        localToCloudText.markDirty()
        resetButtons()
        super.showFrom(Anchor.BOTTOM)
    }
}
