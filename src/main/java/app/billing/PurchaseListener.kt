package app.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * This contains the outcomes of the operations
 */
interface PurchaseListener {

    /**
     * Called once per consumed purchase, including failed consumptions.
     */
    fun onConsumedPurchase(billingResult: BillingResult, purchase: Purchase)
    fun onPurchaseFailed(billingResult: BillingResult)
    fun onBillingSetupError(billingResult: BillingResult)

    /**
     * Called on an IO-dispatcher thread, with any acknowledgement result.
     */
    fun onNonConsumablePurchased(billingResult: BillingResult, purchase: Purchase)

    fun onPendingPurchase(purchase: Purchase)

    /**
     * SKUs that are consumed rather than acknowledged
     */
    val consumableSkus: Array<String>
}
