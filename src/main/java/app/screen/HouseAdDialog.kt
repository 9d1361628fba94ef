/*
 * Shows a scrollable dialog of promoted apps, where each panel has a picture, an explanation and a
 * button that opens a store page tagged with the referrer saved by showFor. The init block starts
 * a coroutine on the main dispatcher that reads the ad items and builds a panel for each item
 * whose bitmap is ready. It then stacks the panels downward from y 1660 with layoutShowcaseItem,
 * sets the scroll bounds, and only after that registers the back and store buttons. drawScene
 * paints the header, the back button and every panel, and onClick matches a clicked sprite against
 * each store button. The panel list is a CopyOnWriteArrayList, so drawing or loading iterates a
 * snapshot even while the coroutine is still adding panels.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.atlas.Textures
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import animation.Anchor
import app.graphics.BitmapTexture
import housead.HouseAd
import housead.HouseAdItem
import app.input.TouchHandler as ClickableInterface
import language.Language
import app.log.LogPriority
import app.sprite.FixedSprite
import app.sprite.SideSprite
import app.sprite.SizeAxis
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.TextDirection
import app.text.VerticalPosition
import com.talderix.MyException
import graphics.sprites.FramePanel
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HouseAdDialog(context: Context, typeface: Typeface, baseSize: Float, lang: Language, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280f, 1920f, 0.93f, Textures.common) {
    private val titleLabel: PlainTextAlt
    /**
     * Stays Null until showFor stores the caller, and is handed to openStoreWithReferrer when a
     * store button is clicked.
     */
    private var referrer: Referrer = Referrer.Null
    val backButton: SideSprite
    private val showcases: MutableList<HouseAdPanel> = CopyOnWriteArrayList<HouseAdPanel>()

    private fun logWarning(string: String) {
        Logging.logMessage(LogPriority.WARN, "HouseAdDialog", string)
    }

    /**
     * Uses the store button's x as the shared horizontal centre, while the panel's width and
     * height fields hold the vertical centres of the picture and the explanation that
     * layoutShowcaseItem computed.
     */
    private fun drawShowcase(gl: GL10, hap: HouseAdPanel) {
        val positionNoScroll: Float = hap.goStoreButton.x
        // positionX is the frame's centre y and positionY its vertical extent, both set by
        // layoutShowcaseItem.
        drawOutlineFrame(gl, positionNoScroll, hap.positionX, 1060f, hap.positionY)
        drawBitmap(gl, hap.featureBitmap, positionNoScroll, hap.width, 1000f, hap.scale, 1f, 1f, 1f, 1f)
        drawAlbStringAt(gl, hap.explanatoryString, positionNoScroll, hap.height, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawScrollButtonBorder(gl, hap.goStoreButton)
        drawScrollStringAligned(gl, hap.goStoreString, hap.goStoreButton, 0f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
    }

    /**
     * Returns null when the bitmap is not ready or any step throws, so the caller simply skips
     * that item. The button label depends on whether the target app can already be launched on
     * this device.
     */
    private fun buildShowcase(context: Context, typeface: Typeface, baseSize: Float, lang: Language, item: HouseAdItem): HouseAdPanel? {
        try {
            val featureBitmap: BitmapTexture = BitmapTexture(
                { AppUtils.loadBitmap(context.filesDir, item.imagePath) }, item.texW, item.texH)
            if (featureBitmap.isReady) {
                val scrollButtonlabel: String
                if (DeviceUtils.isLaunchable(context, item.appId)) {
                    scrollButtonlabel = getString2(Strings.openApp)
                } else {
                    scrollButtonlabel = getString2(Strings.installApp)
                }
                return HouseAdPanel(
                    item,
                    featureBitmap,
                    createAlbString(item.explanation, baseSize * 0.65f, typeface, lang.settings, HorizontalAlign.LEFT, 1000f, 1f),
                    FixedSprite(640f, 0f, 1040f, 200f),
                    createScrollString(scrollButtonlabel, baseSize * 0.8f, typeface)
                )
            }
        } catch (e: Exception) {
            logWarning("getShowcase() $e")
        }
        return null
    }

    /**
     * Stacks one panel below nextPosition with a 30-unit gap before each part and returns the top
     * for the next panel. Example: a 500x250 bitmap gives scale 500, and with nextPosition 1660
     * the picture centre is 1380. If the measured explanation is 100, its centre is 1050. A
     * 200-high button gets a centre of 870 and newPosition becomes 760, so the frame spans 900
     * around centre 1210, and the function returns 730.
     */
    private fun layoutShowcaseItem(hap: HouseAdPanel, nextPosition: Float): Float {
        val newPosition: Float
        // Picture height when it is drawn 1000 wide, keeping the bitmap's aspect ratio.
        hap.scale = (1000f) * hap.featureBitmap.height / hap.featureBitmap.width
        hap.width = nextPosition - hap.scale / 2f - 30f
        val explanationWidth: Float = measureAlbStringWidth(hap.explanatoryString)
        hap.height = hap.width - hap.scale / 2f - explanationWidth / 2f - 30f
        hap.goStoreButton.y = hap.height - explanationWidth / 2f - hap.goStoreButton.height / 2f - 30f
        newPosition = hap.goStoreButton.y - hap.goStoreButton.height / 2f - 10f
        hap.positionY = nextPosition - newPosition
        hap.positionX = nextPosition - hap.positionY / 2f
        return newPosition - 30f
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        // Premultiplied-alpha blending is enabled for the whole overlay and disabled again at the
        // end.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawTextureCenteredAnimated(gl, 140f, 1780f, 120.00001f, 120.00001f, Textures.common.textureId, Textures.common.getHouseAdIconRegion(), 1f, 1f, 1f, 1f)
        drawString(gl, titleLabel, 660f, 1780f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawButtonImages(gl, backButton, 1f, 0.2f, 0.2f, Textures.common.textureId, 0, 0.7f)

        for (hap in showcases) {
            drawShowcase(gl, hap)
        }
        drawSliderMirrored(gl, 1210f, 10f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    override fun load(context: Context, gl: GL10) {
        super.load(context, gl)
        for (hap in showcases) {
            hap.draw(gl)
        }
    }

    /**
     * Only store buttons are matched here; the back button is not handled by this method.
     */
    fun onClick(clickableInterface: ClickableInterface) {
        for (hap: HouseAdPanel in showcases) {
            if (hap.goStoreButton == clickableInterface) {
                hap.openStoreWithReferrer(context, referrer)
            }
        }
    }

    public override fun onBackPressed(): Boolean {
        // Routing through dispatchClick makes the back key act like a tap on the back button, and
        // returning true consumes the event.
        dispatchClick(backButton)
        return true
    }

    override fun clear() {
        // Failures while releasing panels are reported, not rethrown, so clearing the dialog does
        // not abort.
        try {
            titleLabel.markDirty()
            for (hap: HouseAdPanel in showcases) {
                hap.release()
            }
        } catch (e: Exception) {
            Logging.reportException(MyException("Caught exception", e))
        }
    }

    fun dismiss() {
        hideFrom(Anchor.BOTTOM)
    }

    fun showFor(referrer: Referrer) {
        // The referrer is stored before the dialog appears, so any store tap made while it is
        // visible uses this value.
        this.referrer = referrer
        resetButtons()
        setOpacity(1f)
        showFrom(Anchor.BOTTOM)
    }

    init {
        val title: String = getString2(Strings.houseAdTitle)
        // The font size is the smaller of baseSize and the value getTextWidth gives for the title
        // at 800 units.
        titleLabel = createPlainString(title, baseSize.coerceAtMost(FramePanel.Companion.getTextWidth(title, typeface, 800f)), typeface)
        backButton = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, Textures.common.getButtonRegion())

        // Showcases are loaded asynchronously; layout and button registration follow once they are known.
        val mCouroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
        mCouroutineScope.launch {
            val ad: HouseAd = HouseAd.getInstance(context)
            // showAtRandom becomes true once any panel is built; isRandomized becomes true if a
            // built panel's item has a null appName.
            var showAtRandom: Boolean = false
            var isRandomized: Boolean = false
            try {
                val houseAds: List<HouseAdItem> = ad.getItems(context)
                for (item in houseAds) {
                    val hap: HouseAdPanel? = buildShowcase(context, typeface, baseSize, lang, item)
                    if (hap != null) {
                        showcases.add(hap)
                        showAtRandom = true
                        if (item.appName == null) {
                            isRandomized = true
                        }
                    }
                }
            } catch (e: Exception) {
                // If reading the items fails, the panels added so far are kept and layout still
                // runs.
                logWarning("init getShowcaseContentsList $e")
            }

            var y: Float = 1660f
            for (hap in showcases) {
                y = layoutShowcaseItem(hap, y)
            }
            // The third argument is the total height used; one panel from the layout example
            // leaves y at 730, giving 930.
            setScrollBounds(1660f, 100f, 1660f - y)

            // Random display is allowed only when at least one panel exists and one of them has no
            // appName; with no panels the ad is disabled.
            ad.isShowAtRandom = showAtRandom && isRandomized
            ad.enable(showAtRandom)

            backButton.scaleMultiplier = 0.8f
            addButton(backButton)

            // Store buttons are registered only after layout has set their final y.
            for (hap: HouseAdPanel in showcases) {
                addButton(hap.goStoreButton)
            }
        }
    }
}
