/*
 * Connects BillingRepository to the UI through BillingListener. When the repository reports setup
 * with OK, startQueries loads in-app SKU details into skuDetailsMap and queries existing
 * purchases. buyItem can launch a purchase flow only for a SKU whose details are already in that
 * map. Results come back through the PurchaseListener callbacks. They check the order ID and
 * response code, grant jewels for consumables or mark ads removed for REMOVE_ADS, and report each
 * outcome to the listener, to logging and to analytics. disconnect and resumeConnection end and
 * restart the repository's data source connections.
 */
package app.billing2

import android.app.Activity
import app.analytics.Logging
import app.billing.BillingRepository
import app.billing.PurchaseListener
import app.core.AnalyticsEvent
import app.core.App
import app.core.ToastHelper
import app.deviceinfo.AppUtils
import app.log.LogPriority
import app.property.Sku
import com.talderix.easysudokuclassic.R.string as Strings
import app.tracking.Tracker
import com.talderix.FirebaseLog
import com.talderix.FirebaseToken
import com.talderix.FirebaseToken2
import com.talderix.MyException
import com.talderix.easysudoku.core.Native
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Connects the billing repository to the app: queries the in-app SKUs, launches purchases
 * and handles the results of consumable and non-consumable purchases.
 */

class BillingController (activity: Activity, private val onBillingListener: BillingListener) {
    /**
     * Keyed by SKU string. querySkuDetails fills it and buyItem reads it, so it stays empty until
     * a details query has returned OK.
     */
    private val skuDetailsMap: MutableMap<String, SkuDetails> = HashMap()

    /**
     * Built from the application context rather than the activity, with the public key from Native
     * and the listener below that receives every purchase outcome.
     */
    private val billingClient = BillingRepository(activity.applicationContext,
        activity.applicationContext.let{ Native.getInstance(it).publicKey(it) },
        object : PurchaseListener {

        // Every SKU in Sku.skus is offered as consumable, and each read of this property is
        // logged.
        override val consumableSkus: Array<String> get() {
            val sk = Sku.skus
            logInfo("consumableSkus:${sk.contentToString()}")
            return sk
        }

        override fun onPendingPurchase(purchase: Purchase) {
            // A pending purchase grants nothing yet. It only shows a toast and clears the loading
            // state that buyItem set for consumables.
            ToastHelper.showText(activity,
                    activity.getString(Strings.pendingPurchaseToast, purchase.sku))
            onBillingListener.onLoadingChanged(false)
            Logging.logThrowable(FirebaseToken("PendingPurchase $purchase"))
        }

        override fun onPurchaseFailed(billingResult: BillingResult) {
            val rc = formatResponseCode(billingResult)
            // The user message is the purchaseError string followed by the current local date-time
            // and the formatted code, e.g. "response:6 ERROR".
            val msg = activity.getString(Strings.purchaseError) + "${AppUtils.currentDateTime(TimeZone.getDefault())} " + rc
            onBillingListener.onMessage(msg)
            onBillingListener.onLoadingChanged(false)
            logInfo("onPurchasesUpdateFailure $msg")
        }

        override fun onConsumedPurchase(billingResult: BillingResult, purchase: Purchase) {
            try {
                val rc = formatResponseCode(billingResult)
                val orderInfo = purchase.orderId
                val sku = purchase.sku
                val purchaseToken = purchase.purchaseToken
                val rcn = billingResult.responseCode
                val debug = billingResult.debugMessage
                var msg = "${AppUtils.currentDateTime(TimeZone.getDefault())} "
                val orderIdLog =
                        "$rc PurchaseInfo:{orderId:$orderInfo, sku:$sku, purchaseToken:$purchaseToken}$debug"
                // success starts true, and each failure branch below clears it. inval marks the
                // order-ID failure so that it gets its own log type.
                var success = true
                var inval = false

                // The order ID is checked before the response code, so a malformed ID fails the
                // purchase even when the result is OK.
                if (isInvalidOrderId(orderInfo)) {
                    msg += "response:11 INVALID_ORDER"
                    success = false
                    inval = true
                    Logging.reportException(MyException("InvalidOrderId", orderIdLog))
                } else if (rcn == BillingClient.BillingResponseCode.OK) {
                    val iab = Sku.findBySku(sku)
                    if (iab != null) {
                        // The jewel count comes from the Sku entry matched by SKU string. A SKU
                        // that has no entry falls to the IAB_ITEM_NULL branch and grants nothing.
                        App.getInstance().awaitPropertyData().addJewelPurchase(true, iab.jewelCount)
                        onBillingListener.onSkuUpdated(iab)
                        trackEvent("ConsumeFinished", iab)
                    } else {
                        msg += "response:12 IAB_ITEM_NULL"
                        success = false
                        Tracker.logError(
                                "IABItem null",
                                MyException("IABItem null $orderIdLog")
                        )
                    }
                } else {
                    msg += formatResponseCode(billingResult)
                    success = false
                }
                // An invalid order ID logs as FirebaseToken2, a success as FirebaseLog and any
                // other failure as MyException. One of them is reported whatever the outcome.
                val log: FirebaseLog = if (inval)
                    FirebaseToken2("onConsumeFinished INVALID ORDER_ID.", orderIdLog)
                else if (success)
                    FirebaseLog("onConsumeFinished SUCCESS END. ", orderIdLog)
                else
                    MyException("onConsumeFinished FAILURE END. ", orderIdLog)
                // The listener receives a message only on failure, prefixed with the purchaseError
                // string.
                if (!success) {
                    // TODO use a better error Message
                    msg = activity.getString(Strings.purchaseError)+msg
                    onBillingListener.onMessage(msg)
                    logInfo("onConsumeFinished $msg")
                }
                Logging.reportException(log)
            } finally {
                // In finally, so the loading state is cleared even if a step above throws.
                onBillingListener.onLoadingChanged(false)
            }
        }

        override fun onNonConsumablePurchased(billingResult: BillingResult, purchase: Purchase) {
            val orderInfo = purchase.orderId
            val sku = purchase.sku
            val purchaseToken = purchase.purchaseToken
            val rcn = billingResult.responseCode
            val rc = formatResponseCode(billingResult)
            val debugStr = billingResult.debugMessage
            var msg = "${AppUtils.currentDateTime(TimeZone.getDefault())} "
            val orderIdLog = "$rc PurchaseInfo:{orderId:$orderInfo, sku:$sku, purchaseToken:$purchaseToken}$debugStr"
            var inval = false
            // Unlike the consumable path, success starts false, and only the REMOVE_ADS branch
            // sets it.
            var success = false

            if (isInvalidOrderId(orderInfo)) {
                msg += "response:11 INVALID_ORDER"
                inval = true
                Logging.reportException(MyException("InvalidOrderId",orderIdLog))
            } else if (rcn == BillingClient.BillingResponseCode.OK) {
                val iab = Sku.findBySku(sku)
                // Only REMOVE_ADS is accepted here. Any other known Sku gets response 13
                // INVALID_NON_CONSUME and an unknown SKU gets response 12.
                if (iab === Sku.REMOVE_ADS) {
                    App.getInstance().awaitPropertyData().markAdsRemoved()
                    onBillingListener.onSkuUpdated(iab)
                    success = true
                    logInfo("onNonConsumableEntitlement REMOVE_ADS SUCCESS END. $orderIdLog")
                } else if (iab == null) {
                    msg += "response:12 IAB_ITEM_NULL"
                    Tracker.logError("IABItem null",
                            MyException("IABItem null $orderIdLog"))
                } else {
                    msg += "response:13 INVALID_NON_CONSUME"
                    Tracker.logError("IABItem invalid Consume on nonConsume ",
                            MyException("IABItem invalid Consume on nonConsume $orderIdLog"))
                }
            } else {
                msg += formatResponseCode(billingResult)
            }
            // The loading state is not touched on this path, which matches buyItem setting it only
            // for consumable items.
            if (!success) {
                val log: FirebaseLog = if (inval)
                    FirebaseToken2("onNonConsumableEntitlement INVALID ORDER_ID.", orderIdLog)
                else
                    MyException("onNonConsumableEntitlement FAILURE END. ", orderIdLog)
                msg = activity.getString(Strings.purchaseError)+msg
                onBillingListener.onMessage(msg)
                logInfo("onNonConsumableEntitlement $msg")
                Logging.reportException(log)
            }
        }
        override fun onBillingSetupError(billingResult: BillingResult) {
            val rcn = billingResult.responseCode
            // Only an OK result starts the SKU and purchase queries. BILLING_UNAVAILABLE and every
            // other code are only logged, so skuDetailsMap stays empty and buyItem reports the
            // store connection failure.
            when (rcn) {
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    logInfo("onBillingClientSetupFinished " + formatResponseCode(billingResult)
                            +" "+billingResult.debugMessage)
                }
                BillingClient.BillingResponseCode.OK -> {
                    logInfo("onBillingClientSetupFinished "+
                            " Then call querySkuDetails")
                    startQueries()
                }
                else -> logInfo("onBillingClientSetupFinished " + formatResponseCode(billingResult)
                        +" "+billingResult.debugMessage)
            }
        }
    })

    private fun trackEvent(action: String, iabItem: Sku) {
        // A LinkedHashMap keeps the keys in insertion order. For action "ClickToBuy" the keys are
        // Event, Item and ClickToBuyItem, and both item keys hold the SKU.
        val additionalProperties: MutableMap<String, String> = LinkedHashMap()
        additionalProperties["Event"] = action
        additionalProperties["Item"] = iabItem.sku
        additionalProperties[action + "Item"] = iabItem.sku
        AnalyticsEvent.IAB_Event.send(additionalProperties)
    }

    interface BillingListener {
        fun onMessage(message: String)
        fun onSkuUpdated(item: Sku)
        fun onLoadingChanged(b: Boolean)
    }

    /**
     * Formats the result as "response:<code> <name>", e.g. "response:1 USER_CANCELED".
     * A user cancellation is also reported to the tracker.
     *
     *
     * BILLING_RESPONSE_RESULT_OK = 0
     * BILLING_RESPONSE_RESULT_USER_CANCELED = 1
     * BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE  = 2
     * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3
     * BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4
     * BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5
     * BILLING_RESPONSE_RESULT_ERROR = 6
     * BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
     * BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8
     */
    private fun formatResponseCode(result: BillingResult): String {
        // Builds "response:<code> <name>". For example, code 7 gives "response:7
        // ITEM_ALREADY_OWNED", and a code not listed gives "response:<code> UNKNOWN_ERROR".
        val shit = result.responseCode
        val message = "response:$shit "
        val codeName: String = when (shit) {
            BillingClient.BillingResponseCode.OK -> "OK"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Formatting a USER_CANCELED result also calls startTrial on the property data.
                // The purchase-failure, consume, non-consumable, setup and details-query paths all
                // call this method, so each of them can start it.
                App.getInstance().awaitPropertyData().startTrial()
                "USER_CANCELED"
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
            BillingClient.BillingResponseCode.ERROR -> "ERROR"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
            else -> "UNKNOWN_ERROR"
        }
        return message + codeName
    }

    /**
     * Called only after billing setup reports OK, so both queries run on a connected repository.
     */
    private fun startQueries() {
        queryInAppSkus()
        billingClient.queryPurchasesAsync()
    }

    // GPA.xxxx-xxxx-xxxx-xxxxx
    private fun isInvalidOrderId(orderId: String): Boolean {
        // Pattern.matches must match the whole string: "GPA." and then 10 to 100 digits or dashes.
        // "GPA.1234-5678-9012-34567" has 20 such characters and passes, while "GPA.12" and an
        // empty ID are both invalid.
        return !Pattern.matches("GPA\\.[0-9-]{10,100}", orderId)
    }

    private fun queryInAppSkus() {
        // Every Sku entry is queried as INAPP, whether it is consumable or not.
        val skuList = ArrayList<String>()
        for (item in Sku.values()) {
            skuList.add(item.sku)
        }
        querySkuDetails(skuList, BillingClient.SkuType.INAPP)
    }

    private fun logInfo(message: String) {
        Logging.logMessage(LogPriority.INFO, "BillingController", message)
    }

    private fun querySkuDetails(skuList: List<String>, @BillingClient.SkuType billingType: String) {
        billingClient.querySkuDetailsAsync(billingType,skuList)
        {billingResult: BillingResult, mutableList: MutableList<SkuDetails>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && mutableList != null) {
                for (skuDetails in mutableList){
                      val sku = skuDetails.sku
                       val price = skuDetails.price
                        // The same details are stored under the SKU in skuDetailsMap, and the
                        // matching Sku entry, if there is one, takes the localized price string.
                        skuDetailsMap[sku] = skuDetails
                       val item = Sku.findBySku(sku)
                        if (item !== null) {
                            item.price = price
                            item.purchased = true
                        }
                }
            }
            // Logged for every response, including failures, together with the current result of
            // Sku.allPurchased().
            logInfo("onSkuDetailsResponse " +
                    billingType + " " + formatResponseCode(billingResult)
                    + " IabItem.SetUp: " + Sku.allPurchased())
        }
    }

    fun buyItem(activity: Activity, iabItem: Sku) {
        // Returns null until an OK details query has stored this SKU, which sends the click to the
        // failure branch below.
        val skuDetails = skuDetailsMap[iabItem.sku]
        logInfo("onBuyIABItemClicked sku: $skuDetails")
        if (skuDetails != null) {
            trackEvent("ClickToBuy", iabItem)
            // Only consumable purchases turn loading on, because only the consumable and pending
            // callbacks turn it off again.
            if (iabItem.consumable) onBillingListener.onLoadingChanged(true)
            billingClient.launchBillingFlow(activity,skuDetails)
        } else {
            val msg = activity.getString(Strings.failedConnectingStore)
            onBillingListener.onMessage(msg)
            logInfo("onBuyIABItemClicked $msg")
            Logging.logThrowable(MyException("onBuyIABItemClicked skuDetails null!!"))
        }
    }

    fun disconnect() {
        billingClient.endDataSourceConnections()
        // Resets the purchased flag on every Sku entry after the repository connections are ended.
        for (i in Sku.values())
            i.purchased = false
    }

    fun resumeConnection() {
        // Restarts the connections that disconnect ended.
        billingClient.startDataSourceConnections()
    }

}
