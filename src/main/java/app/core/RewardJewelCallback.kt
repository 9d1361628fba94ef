/*
 * Credits reward-ad jewels: it adds the amount to the property data as unpaid jewels, logs the new
 * total, and shows a long toast with the reward label. It then refreshes the dialog screen, grants
 * the item there and requests an ads break that is not for a new game.
 */
package app.core

import android.app.Activity
import app.screen.PurchasePopup
import app.toast.Toasts

/**
 * リワード広告の報酬ジュエルを付与したときに呼び出される。
 */
internal class RewardJewelCallback(
    private val activity: Activity,
    private val screen: ScreenRender
) : (Int) -> Unit {

    override fun invoke(value: Int) {
        onReward(value)
    }

    fun onReward(value: Int){
        App.getInstance().awaitPropertyData().addJewelPurchase(isPaid = false, quantity = value)
        val type = PurchasePopup.PurchaseItem.JEWEL_REWARD
        val message = type.getLabel(activity, value)
        screen.logInfo("rewardedJewel message: $message")
        screen.logInfo("** Post rewarded Jewel:" + App.getInstance().awaitPropertyData().jewels)
        Toasts.showLong(activity, message)
        // screen.dialogScreen must be set when the reward arrives; otherwise !! throws after the
        // jewels are already added, and the grant and ads break are skipped.
        screen.dialogScreen!!.refresh()
        screen.dialogScreen!!.grantPurchasedItem(type, value)
        screen.showAdsBreak(isNewGame = false, isIntercept = false)
    }
}
