/*
 * Holds one house ad's bitmap and text, and opens the advertised app or its store listing while
 * reporting the outcome to analytics. openStoreWithReferrer builds a referral suffix from the
 * Referrer name and the first segment of the host package name, then appends it to the item's app
 * id. If the item names an activity, it tries to launch it directly and falls back to the store
 * listing when that fails. release resets the bitmap and flags both texts dirty, and draw uploads
 * the bitmap to GL. The position, size and scale fields are plain layout state that callers set.
 */
package app.screen

import android.content.Context
import android.content.Intent
import app.analytics.Logging
import app.core.AnalyticsEvent
import app.core.ExternalIntents
import app.graphics.BitmapTexture
import app.sprite.FixedSprite
import app.text.LanguageTextStyled
import app.text.PlainText
import com.talderix.util.toSnakeCase
import housead.HouseAdItem
import javax.microedition.khronos.opengles.GL10

class HouseAdPanel(private val showcaseContents: HouseAdItem, val featureBitmap: BitmapTexture, val explanatoryString: LanguageTextStyled, val goStoreButton: FixedSprite, val goStoreString: PlainText) {

    var positionX = 0f
    var positionY = 0f
    var width = 0f
    var height = 0f
    var scale = 0f

    fun openStoreWithReferrer(context: Context, referrer: Referrer) {
        // Takes the first dot-separated segment of the running package and lowercases it, so
        // "com.example.game" gives "com". If that throws, the whole package name is lowercased
        // instead.
        val packageCategory = try {
            val pakage = context.packageName
            pakage.split(".").first()
        } catch (e: Exception) {
            Logging.reportException(e)
            context.packageName
        }.lowercase()
        // The inner & and = are percent-encoded, so the whole UTM set travels as the single value
        // of referrer. utm_source is the Referrer name passed through toSnakeCase, and utm_medium
        // is the package segment above.
        val referral = "&referrer=utm_source%3D" + referrer.name.toSnakeCase() + "%26utm_medium%3D" + packageCategory + "%26utm_campaign%3DEmbeddedHouseAd"

        val houseAdUrl = showcaseContents.appId + referral

        val analyticsData: MutableMap<String, String> = LinkedHashMap()
        analyticsData["SelectedApp"] = showcaseContents.appId
        analyticsData["Referrer"] = referrer.name
        // The recorded route is "PlayStore" when no activity name is set, and "BootToPlay"
        // otherwise. "BootToPlay" is also recorded when the direct launch threw and the store
        // listing was opened from the catch.
        val switch =
            if (showcaseContents.appName == null) {
                ExternalIntents.openStoreListing(context, houseAdUrl)
                "PlayStore"
            } else {
                try {
                    Intent().apply {
                        setClassName(showcaseContents.appId, showcaseContents.appName)
                        // Android requires NEW_TASK when startActivity is called from a Context
                        // that is not an Activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(this)
                    }
                }catch (e: Exception) {
                    Logging.reportException(e)
                    ExternalIntents.openStoreListing(context, houseAdUrl)
                }
                "BootToPlay"
            }
        analyticsData["GoTo"] = switch
        AnalyticsEvent.HOUSE_AD_Result.send(analyticsData)
    }

    /**
     * Only the bitmap is reset here; the two text objects are just flagged dirty.
     */
    fun release() {
        featureBitmap.reset()
        explanatoryString.markDirty()
        goStoreString.markDirty()
    }

    fun draw(gl: GL10) {
        featureBitmap.upload(gl)
    }

    companion object
}
