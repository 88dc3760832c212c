// Stand-in for Google Play Billing (see README): the store behind the BillingClient stand-in, one
// per app process. Its catalogue is the store's data. purchase and cancel are for tests alone:
// nothing in the app calls them.
package com.android.billingclient.api

import android.content.Context
import java.util.Calendar
import java.util.UUID

object PlayStoreStandIn {
    private class Product(val sku: String, val price: String, val months: Int)

    private val catalogue = listOf(
        Product("mwezi_1_bk", "TSh 10,000", 1),
        Product("3_months_bk", "TSh 27,000", 3),
        Product("6_months_bk", "TSh 50,000", 6),
        Product("1_year_bk", "TSh 90,000", 12),
    )

    private var app: Context? = null
    private val clients = mutableListOf<BillingClient>()
    private val purchases = mutableListOf<Purchase>()

    @Synchronized
    internal fun attach(context: Context, client: BillingClient) {
        if (context.applicationContext !== app) {
            app = context.applicationContext
            clients.clear()
            purchases.clear()
        }
        clients += client
    }

    internal fun details(sku: String) = catalogue.firstOrNull { it.sku == sku }?.let {
        SkuDetails(it.sku, it.price, "P${it.months}M")
    }

    @Synchronized
    internal fun purchases() = purchases.toList()

    @Synchronized
    internal fun acknowledge(token: String) = purchases.firstOrNull { it.purchaseToken == token }?.also { it.isAcknowledged = true } != null

    /** The subscription that [token] bought of [sku], as the Play Developer API reports it. */
    @Synchronized
    internal fun subscription(sku: String, token: String): Triple<Long, Long, Long?>? {
        val purchase = purchases.firstOrNull { it.purchaseToken == token && sku in it.skus } ?: return null
        val product = catalogue.first { it.sku == sku }
        val expiry = Calendar.getInstance().apply {
            timeInMillis = purchase.purchaseTime
            add(Calendar.MONTH, product.months)
        }.timeInMillis
        return Triple(purchase.purchaseTime, expiry, purchase.userCancellationTimeMillis)
    }

    /** A test's purchase of [sku] now; the app's billing clients hear of it as Play would tell them. */
    @Synchronized
    fun purchase(sku: String): Purchase {
        require(catalogue.any { it.sku == sku }) { "No such product: $sku" }
        val purchase = Purchase(arrayListOf(sku), UUID.randomUUID().toString(), System.currentTimeMillis())
        purchases += purchase
        clients.forEach { it.purchasesUpdated(listOf(purchase)) }
        return purchase
    }

    /** A test's cancellation of the subscription bought with [purchaseToken]. */
    @Synchronized
    fun cancel(purchaseToken: String) {
        purchases.first { it.purchaseToken == purchaseToken }.userCancellationTimeMillis = System.currentTimeMillis()
    }
}
