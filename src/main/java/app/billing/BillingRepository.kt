/*
 * Wraps a Play Billing client so that the purchases it reports are checked, settled and passed to
 * a PurchaseListener. startDataSourceConnections must run first, since it builds the lateinit
 * client that every other method uses. queryPurchasesAsync collects in-app purchases, and
 * subscriptions when supported, on an IO coroutine. processPurchases then keeps verified PURCHASED
 * items, forwards PENDING ones, and splits the rest by the listener's consumableSkus. Consumables
 * are consumed and non-consumables acknowledged, with each per-purchase result reported back
 * through the listener.
 */
package app.billing

import android.app.Activity
import android.content.Context
import app.log.LogPriority
import app.util.ExceptionFormatter
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.LibsLog

/**
 *
 * Permits communication with Google Play Billing Library
 *
 * Queried purchases are verified, then consumed or acknowledged, and the outcomes are passed to
 * [PurchaseListener].
 *
 */
class BillingRepository(
        private val context: Context,
        private val BASE_64_ENCODED_PUBLIC_KEY: String,
        private val billingUpdatesListener: PurchaseListener
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Assigned only in initBillingClient; any access before startDataSourceConnections throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient

    companion object {
        private const val TAG = "BillingRepository"

        /**
         * Sends messages to LibsLog at INFO priority for log and WARN priority for logWarning.
         */
        private object Logger {
            fun log(tag: String, message: String) {
                LibsLog.log(LogPriority.INFO, tag, message)
            }

            fun logWarning(tag: String, message: String) {
                LibsLog.log(LogPriority.WARN, tag, message)
            }
        }
    }

    /**
     * PurchasesUpdatedListener SAM implementation
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Logger.log(TAG, "onPurchasesUpdated code:${billingResult.responseCode} ${billingResult.debugMessage}")
        // The purchases argument is never read here. On OK nothing is processed in this method, so
        // purchases are only settled when queryPurchasesAsync runs. ITEM_ALREADY_OWNED triggers
        // that query at once. Any other code, such as a user cancel, goes to onPurchaseFailed.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
            }
            BillingClient.BillingResponseCode.OK -> {
                Logger.log(TAG, "onPurchasesUpdated BillingResponseCode.OK. queryPurchaseAsync will be called onResume")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.log(TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED call queryPurchasesAsync()")
                queryPurchasesAsync()
            }
            else -> {
               billingUpdatesListener.onPurchaseFailed(billingResult)
            }
        }
    }

    /**
     * Passes the setup result on to the listener.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Every setup result is forwarded here, whatever its response code, so the listener must
        // inspect the code itself.
        billingUpdatesListener.onBillingSetupError(billingResult)
    }

    /**
     * Reconnects when the service disconnects.
     */
    override fun onBillingServiceDisconnected() {
        Logger.log(TAG, "onBillingServiceDisconnected")
        // Reconnects straight away; because startConnection passes this object back as the state
        // listener, each later disconnect repeats the attempt.
        connectToPlayBillingService()
    }

    /**
     * It is your responsibility to connect to Google Play Billing.
     */
    fun startDataSourceConnections() {
        Logger.log(TAG, "startDataSourceConnections")
        initBillingClient()
    }

    fun endDataSourceConnections() {
        // Closes the client built by startDataSourceConnections; throws if that method was never
        // called.
        playStoreBillingClient.endConnection()
        Logger.log(TAG, "endDataSourceConnections")
    }

    /**
     * Starts the connection on a background scope unless the client is already ready.
     */
    private fun connectToPlayBillingService() {
        // A new supervisor scope on Dispatchers.IO is created on each call, so the connection
        // attempt runs off the caller's thread.
        val externalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        externalScope.launch {
            Logger.log(TAG, "connectToPlayBillingService ${Thread.currentThread()}")
            // Skips startConnection when the client is already ready. The result of
            // startConnection arrives in onBillingSetupFinished or onBillingServiceDisconnected.
            if (!playStoreBillingClient.isReady) {
                playStoreBillingClient.startConnection(this@BillingRepository)
            }
        }

    }

    private fun initBillingClient() {
        // applicationContext keeps the client from holding an Activity. setListener(this) routes
        // purchase updates to onPurchasesUpdated.
        playStoreBillingClient = BillingClient.newBuilder(context.applicationContext)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        connectToPlayBillingService()
    }

    /**
     * Passes the result of a consumption on to the listener
     * @param billingResult operation
     * @param purchase object
     */
    private fun notifyPurchaseResult(billingResult: BillingResult, purchase: Purchase) {
        billingUpdatesListener.onConsumedPurchase(billingResult, purchase)
    }

    /**
     * Consumes each purchase and reports the result for it
     */
    private fun handleConsumablePurchasesAsync(consumables: List<Purchase>) {
        Logger.log(TAG, "handleConsumablePurchasesAsync called")
        for (purchase in consumables) {
            Logger.log(TAG, "handleConsumablePurchasesAsync foreach it is $purchase")
            val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            // One asynchronous consume is made per purchase, and each callback reports its own
            // purchase with the result, so the listener gets one call per item in completion
            // order.
            playStoreBillingClient.consumeAsync(consumeParams) { billingResult, _ ->
                notifyPurchaseResult(billingResult, purchase)
            }
        }
    }

    /**
     * disburseNonConsumableEntitlement() creates a coroutine
     * @param billingResult operation
     * @param purchase object
     */
    private fun disburseNonConsumableEntitlement(billingResult: BillingResult, purchase: Purchase): Job {
        val externalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The listener is called on an IO thread with the acknowledgement result even when that
        // result is a failure, so it must check the response code before granting anything.
        return externalScope.launch {
            billingUpdatesListener.onNonConsumablePurchased(billingResult, purchase)
        }
    }

    /**
     * AcknowledgePurchaseParams
     */
    private fun acknowledgePurchases(nonConsumable: List<Purchase>) {
        for (purchase in nonConsumable) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            // Each non-consumable is acknowledged by its token; the callback hands the outcome to
            // disburseNonConsumableEntitlement.
            playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                disburseNonConsumableEntitlement(billingResult, purchase)
            }
        }
    }

    //Processes a new purchase or one that was previously in the pending state
    private fun processPurchases(queriedPurchases: Set<Purchase>) {
        Logger.log(TAG, "processPurchases called")
        // Capacity matches the input size, since at most every queried purchase is kept.
        val newBatch = HashSet<Purchase>(queriedPurchases.size)
        Logger.log(TAG, "processPurchases newBatch content $queriedPurchases")
        for (purchase in queriedPurchases) {
            // Only PURCHASED items that pass verifyPurchase enter the batch. PENDING items go to
            // the listener unverified. Purchases in any other state are dropped.
            if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                if (verifyPurchase(purchase)) {
                    newBatch.add(purchase)
                }
            }else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                Logger.log(TAG, "Received a pending purchase of SKU: ${purchase.sku}")
                // pending purchases are handed to the listener
                billingUpdatesListener.onPendingPurchase(purchase)
            }
        }
        // Groups By Consumables And Non-Consumables
        val (consumables, nonConsumables) = newBatch.partition {
            // Matching is by SKU against the listener's array, and every unmatched SKU, including
            // subscriptions, counts as non-consumable. For example, with consumableSkus ["gems"]
            // and a batch of "gems" and "premium", "gems" is consumed and "premium" is
            // acknowledged.
            billingUpdatesListener.consumableSkus.contains(it.sku)
        }
        Logger.log(TAG, "processPurchases consumables content $consumables")
        Logger.log(TAG, "processPurchases non-consumables content $nonConsumables")
        handleConsumablePurchasesAsync(consumables)
        acknowledgePurchases(nonConsumables)
    }

    private fun isSubscriptionSupported(): Boolean {
        var success = false
        // Called from queryPurchasesAsync's IO coroutine, so this synchronous check does not run
        // on the caller's thread.
        val billingResult = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        when (billingResult.responseCode) {
            // On a disconnect a reconnect is started and false is returned, so subscriptions are
            // skipped for this query.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                //Try to restart the connection on the next request to
                //Google Play by calling the startConnection() method.
                connectToPlayBillingService()
            }
            BillingClient.BillingResponseCode.OK -> {
                success = true
            }
            else -> {
                Logger.logWarning(TAG, "isSubscriptionSupported() error: ${billingResult.debugMessage}")
            }
        }
        return success
    }

    /**
     * Launch the billing flow
     * @param activity Activity
     * @param skuDetails SkuDetails
     */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        // The returned result is ignored; the outcome of the flow arrives through
        // onPurchasesUpdated.
        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * queryPurchasesAsync creates a coroutine
     */
     fun queryPurchasesAsync() {
         val externalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
         externalScope.launch{
         val start = System.nanoTime()
         Logger.log(TAG, "queryPurchasesAsync called ${Thread.currentThread()}")
         // A set merges the in-app and subscription lists, so a purchase that is equal under
         // Purchase equality is processed once.
         val allPurchases = HashSet<Purchase>()

         // INAPP QUERY
         val queryInAppResult = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
         Logger.log(TAG, "queryPurchasesAsync INAPP results: ${queryInAppResult.purchasesList?.size}")
         // A null purchases list adds nothing, leaving the set empty for that type.
         queryInAppResult.purchasesList?.let { purchases -> allPurchases.addAll(purchases) }

         // SUBS QUERY
         if (isSubscriptionSupported()) {
             val querySubResult = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
             querySubResult.purchasesList?.let { purchases -> allPurchases.addAll(purchases) }
             Logger.log(TAG, "queryPurchasesAsync SUBS results: ${querySubResult.purchasesList?.size}")
         }

         processPurchases(allPurchases)
         // Nanoseconds divided by 1,000,000 give whole milliseconds; for example, 45,300,000 ns
         // logs as 45ms.
         Logger.log(TAG, "queryPurchasesAsync END: ${(System.nanoTime() - start) / 1000000}ms")
         }
      }

    fun querySkuDetailsAsync(skuType: String, skuList: List<String>, skuDetailsResponseListener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build()
        Logger.log(TAG, "querySkuDetailsAsync for $skuType")
        // Results go straight to the caller's SkuDetailsResponseListener, not to the
        // PurchaseListener.
        playStoreBillingClient.querySkuDetailsAsync(params, skuDetailsResponseListener)
    }

    /**
     * Checks the purchase signature against the public key
     * @param purchase [Purchase]
     * @return [Boolean]
     */
    private fun verifyPurchase(purchase: Purchase): Boolean {
        // Returns ExceptionFormatter.isSignatureValid for the stored key, the purchase's original
        // JSON and its signature; a false result keeps the purchase out of the batch.
        return ExceptionFormatter.isSignatureValid(BASE_64_ENCODED_PUBLIC_KEY, purchase.originalJson, purchase.signature)
    }

}
