// Stand-in for Google Play Billing (see README): it answers unpaid. Nobody pays here, so a launched
// billing flow ends USER_CANCELED; only a test's own call to PlayStoreStandIn adds (or cancels) a
// purchase, which then reaches the app through the listener and queryPurchasesAsync.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Answers each billing call from PlayStoreStandIn and posts every reply to the main looper, so
 * nothing here reaches the Play service.
 */
class BillingClient private constructor(context: Context, internal val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    init {
        PlayStoreStandIn.attach(context, this)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(context, listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds here, and onBillingServiceDisconnected is never called. The real
        // client binds to the Play Store service, and that can fail with SERVICE_UNAVAILABLE or
        // disconnect later.
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // In-app products always come back as an empty list in this stub, whereas the real client
        // looks up INAPP SKUs on Play just as it looks up subscriptions.
        val details = if (params.skuType == SkuType.SUBS) params.skus.mapNotNull { PlayStoreStandIn.details(it) } else emptyList()
        main.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null) }
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val purchases = if (skuType == SkuType.SUBS) PlayStoreStandIn.purchases() else emptyList()
        main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), purchases) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = if (PlayStoreStandIn.acknowledge(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_UNAVAILABLE
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(code, "")) }
    }

    internal fun purchasesUpdated(purchases: List<Purchase>) {
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), purchases) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

class SkuDetails internal constructor(val sku: String, val price: String, val subscriptionPeriod: String)

class Purchase internal constructor(
    val skus: ArrayList<String>,
    val purchaseToken: String,
    val purchaseTime: Long,
) {
    var isAcknowledged = false
        internal set

    internal var userCancellationTimeMillis: Long? = null
}

class SkuDetailsParams private constructor(val skuType: String, val skus: List<String>) {
    class Builder internal constructor() {
        private var type = ""
        private var skus = emptyList<String>()

        fun setType(type: String) = apply { this.type = type }

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails ?: throw IllegalArgumentException("SkuDetails must be provided."))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token: String? = null

        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }

        fun build() = AcknowledgePurchaseParams(token ?: throw IllegalArgumentException("Purchase token must be set"))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
