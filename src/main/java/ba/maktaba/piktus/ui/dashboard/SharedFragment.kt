/*
 * Handles Google Play subscriptions: it connects a BillingClient, loads details for four
 * subscription products, offers them in a picker dialog and checks the user's existing purchases.
 * setupBillingClient must run first, because it sets the context, activity and client that every
 * other method uses. A successful connection loads SKU details into skuDetailsMap, and that load
 * then triggers a purchase query; the same query also runs on every purchase update. For a
 * purchase matching a loaded SKU, it acknowledges it if needed, shows a progress dialog and
 * fetches the subscription record over HTTP with a stored access token. A changed expiry is
 * written to Firestore before the dialog is dismissed.
 */
package ba.maktaba.piktus.ui.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import androidx.lifecycle.ViewModel
import ba.maktaba.piktus.UTILITY.MainUtility
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

@Suppress("COMPATIBILITY_WARNING")
class SharedFragment : ViewModel() {

    /**
     * Set to true once queryPurchasesAndUpdateUI finds a purchase whose SKU is a key of
     * skuDetailsMap; nothing in this class sets it back to false.
     */
    var userHasSubscribedAlready = false
    /**
     * Assigned at the start of setupBillingClient, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myContext: Context
    private lateinit var myActivity: Activity
    private lateinit var billingClient: BillingClient
    /**
     * Keyed by SKU id. It stays empty until the SKU query succeeds; until then the subscription
     * dialog lists no items and no purchase can match.
     */
    private var skuDetailsMap: Map<String, SkuDetails> = emptyMap()
    private lateinit var requestQueue: RequestQueue
    /**
     * Shared between the purchase check and the HTTP callbacks: it is created lazily, shown while
     * the subscription is being checked, and dismissed by the response or error handling.
     */
    var _progressDialog: ProgressDialog? = null

    /**
     * Ignores the result and purchase list it receives and re-queries all subscriptions instead,
     * so new purchases go through the same path as existing ones.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { _, _ ->
        queryPurchasesAndUpdateUI()
    }


    fun setupBillingClient(context: Context, activity: Activity) {
        try {
            myContext = context
            myActivity = activity
            // The billing library requires enablePendingPurchases before build.
            billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()

            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        // SKU details are loaded before purchases are checked because purchase
                        // matching relies on the keys of skuDetailsMap.
                        querySkuDetailsAndUpdateUI()
                    } else {
                        MainUtility().quickAlertDialog(
                            "Billing service failed",
                            myContext
                        )
                    }
                }

                // Only alerts the user; no reconnection is attempted here, so later billing calls
                // run against a disconnected client.
                override fun onBillingServiceDisconnected() {
                    MainUtility().quickAlertDialog(
                        "Billing service disconnected",
                        myContext)
                }
            })
        } catch (e: Exception) {
            // An exception with a null message produces no alert at all.
            e.message?.let {
                MainUtility().quickAlertDialog(
                    it,
                    myContext
                )
            }
        }
    }

    private fun querySkuDetailsAndUpdateUI() {
        try {
            // The four subscription product ids. Any other id returned would fall through to the
            // generic label in formatSkuForDisplay.
            val skuList = listOf("1_year_bk", "6_months_bk", "3_months_bk", "mwezi_1_bk")
            val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(skuList)
                .build()

            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    skuDetailsList?.let {
                        // associateBy keeps the last entry when two details share an SKU. A null
                        // list leaves the previous map in place, but the purchase query below
                        // still runs.
                        skuDetailsMap = it.associateBy { skuDetails ->
                            skuDetails.sku
                        }
                    }
                    // Now queryPurchasesAndUpdateUI after skuDetailsMap is populated
                    queryPurchasesAndUpdateUI()
                } else {
                    MainUtility().quickAlertDialog(
                        billingResult.debugMessage,
                        myContext
                    )
                }
            }
        } catch (e: Exception) {
            e.message?.let {
                MainUtility().quickAlertDialog(
                    it,
                    myContext
                )
            }
        }
    }

    /**
     * Must follow setupBillingClient; the caller is responsible for showing the returned dialog.
     */
    fun showSubscriptionDialog(): AlertDialog {

        val dialogBuilder = AlertDialog.Builder(myContext)

        dialogBuilder.setTitle("Unlock unlimited reading and listening with a subscription")

        val skuDisplayList = skuDetailsMap.values.map { skuDetails ->
            formatSkuForDisplay(skuDetails)
        }
        // which is the index of the tapped row. Labels and lookup both iterate
        // skuDetailsMap.values in the same order, so tapping the third row launches the flow for
        // the third details entry.
        dialogBuilder.setItems(skuDisplayList.toTypedArray()) { _, which ->
            val selectedSku = skuDetailsMap.values.toList()[which]
            launchBillingFlow(selectedSku)
        }

        // The negative button only opens a message alert; it starts no purchase.
        dialogBuilder.setNegativeButton("Msaada zaidi") { dialog, _ ->
            MainUtility().quickAlertDialog(
                "Kwa msaada zaidi tafadhali wasiliana nasi",
                myContext
            )
        }

        return dialogBuilder.create()
    }

    private fun formatSkuForDisplay(skuDetails: SkuDetails): String {

        val price = skuDetails.price

        // The price is Play's already formatted string. For example, "6_months_bk" priced "$4.99"
        // yields "6 Months | Miezi 6 ($4.99)".
        return when (skuDetails.sku) {
            "1_year_bk" -> {
                "1 Year | Mwaka mmoja ($price)"
            }
            "6_months_bk" -> {
                "6 Months | Miezi 6 ($price)"
            }
            "mwezi_1_bk" -> {
                "1 Month | Mwezi 1 ($price)"
            }
            "3_months_bk" -> {
                "3 Months | Miezi 3 ($price)"
            }
            else -> {
                "${skuDetails.sku} ($price)"
            }
        }
    }

    private fun launchBillingFlow(skuDetails: SkuDetails) {
        try {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()

            // The returned result is ignored; the outcome arrives through
            // purchasesUpdatedListener, which re-runs the purchase query.
            billingClient.launchBillingFlow(myActivity, billingFlowParams)
        } catch (e: Exception) {
            e.message?.let {
                MainUtility().quickAlertDialog(
                    it,
                    myContext
                )
            }
        }
    }

    private fun queryPurchasesAndUpdateUI() {
        try {
            MainUtility().logMyCustomErrors("Start query purchase..")
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Only the first purchase containing a known SKU is handled; any later
                    // matching purchases are ignored.
                    val activePurchase = purchases.firstOrNull { purchase ->
                        purchase.skus.any { skuDetailsMap.keys.contains(it) }
                    }
                    MainUtility().logMyCustomErrors("Show active purchases.. $activePurchase")
                    activePurchase?.let { purchase ->
                        if (!purchase.isAcknowledged) {
                            MainUtility().logMyCustomErrors("Trying to acknowledge the purchase..")
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                            // The acknowledgement result is only logged and does not affect the
                            // subscription check that follows.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { acknowledgeResult ->
                                if (acknowledgeResult.responseCode == BillingResponseCode.OK) {
                                    MainUtility().logMyCustomErrors("Purchase acknowledged successfully")
                                } else {
                                    MainUtility().logMyCustomErrors("Failed to acknowledge purchase")
                                }
                            }
                        }else{
                            MainUtility().logMyCustomErrors("This purchase has been aknoledged long time ago")
                        }
                    }
                    activePurchase?.let { purchase ->
                        CoroutineScope(Dispatchers.Main).launch {
                            if (_progressDialog == null) {
                                _progressDialog = ProgressDialog(myContext)
                            }
                            if (!_progressDialog!!.isShowing) {
                                _progressDialog?.setTitle("SUBSCRIPTION CHECK")
                                _progressDialog?.setMessage("Please wait as we confirm your subscription...")
                                _progressDialog?.setCancelable(false)
                                _progressDialog?.show() // Display the dialog
                            }
                        }
                        userHasSubscribedAlready = true
                        val purchaseToken = purchase.purchaseToken
                        // Applies the same first-match rule within the purchase to pick the SKU id
                        // used in the request path.
                        val skuId = purchase.skus.firstOrNull { skuDetailsMap.keys.contains(it) }
                        if (skuId != null) {
                            val gcpAccessToken = MainUtility().getMySubscriptionSharedPreference(myContext)
                                .getString("google_cloud_access_token", null)
                            // The host can be overridden with the androidpublisher.url system
                            // property; the path embeds the SKU id and purchase token.
                            val gcpRequestUrl =
                                "${System.getProperty("androidpublisher.url", "https://androidpublisher.googleapis.com")}/androidpublisher/v3/applications/ba.maktaba.piktus/purchases/subscriptions/$skuId/tokens/$purchaseToken"
                            // No request is made when no access token has been stored in
                            // preferences.
                            if (gcpAccessToken != null) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    MainUtility().logMyCustomErrors("=== a purchase token found...")
                                    checkForPaymentDetails(gcpAccessToken, gcpRequestUrl)
                                }

                            }

                        } else {
                            // Handle the case where the SKU is not found for the purchase
                            MainUtility().logMyCustomErrors("SKU not found for the purchase token")
                        }
                    }
                } else {
                    MainUtility().quickAlertDialog(
                        billingResult.debugMessage,
                        myContext
                    )
                }
            }
        } catch (e: Exception) {
            e.message?.let {
                MainUtility().quickAlertDialog(
                    it,
                    myContext
                )
            }
        }
    }

    /**
     * Creates a new Volley queue on each call and sends an authorized GET. It does not actually
     * suspend; all the work happens later in the Volley callbacks.
     */
    suspend fun checkForPaymentDetails(myGcpAccessToken: String, gcpRequestUrl: String) {
        requestQueue = Volley.newRequestQueue(myContext)
        val responseListener = Response.Listener<String> { response ->
            MainUtility().logMyCustomErrors(response)
            val jsonResponse = JSONObject(response)
            // A missing field defaults to "0", which is treated as not cancelled.
            val userCancellationTimeMillis = jsonResponse.optString("userCancellationTimeMillis", "0")
            // getString throws JSONException if expiryTimeMillis is absent, and toLong throws if
            // the value is not numeric.
            val expiryTimeMillis = jsonResponse.getString("expiryTimeMillis").toLong()
            val expiryTimeMillisPrefs = MainUtility().getMySubscriptionSharedPreference(myContext).getLong("expire_date", 0L)
            val sharedPrefDocumentId =  MainUtility().getMySubscriptionSharedPreference(myContext).getString(
                "my_firestore_document_id", null)

            // A cancelled subscription is stored with an expiry of 0
            val myNewExpiry = if(userCancellationTimeMillis == "0") expiryTimeMillis else 0L
            // For example, an expiry of 1700000000000 against a stored 0 differs, so Firestore is
            // updated. A cancellation gives 0, so when 0 is already stored nothing is written.
            if(myNewExpiry != expiryTimeMillisPrefs){

                val db = Firebase.firestore
                val auth = FirebaseAuth.getInstance()
                // Firestore is written only when a document id was saved in preferences.
                if(sharedPrefDocumentId != null){
                    CoroutineScope(Dispatchers.Main).launch {
                        val newUserData = mapOf(
                            "account_ends_on" to myNewExpiry,
                            "extra_info" to "This purchase was cancelled from in app purchase"
                        )
                        // await suspends until the update completes. If the update fails, it
                        // throws inside this coroutine, and the account check and dismissal below
                        // do not run.
                        db.collection(MainUtility().FIRESTORE_USERS_COLLECTION_NAME).document(sharedPrefDocumentId)
                            .update(newUserData
                            ).await()
                        val user = auth.currentUser
                        if(user != null){
                            // Re-checks the account state after the new expiry is stored, but only
                            // for a signed-in user.
                            MainUtility().checkIfUserAccountIsActive(user.uid, myContext)
                        }
                        MainUtility().logMyCustomErrors("New expiry date saved to firestore ==========")
                        _progressDialog?.dismiss()
                    }
                }
            }else{
                // An unchanged expiry needs no write, so the dialog is simply dismissed.
                CoroutineScope(Dispatchers.Main).launch {
                    _progressDialog?.dismiss()
                }
            }

        }

        // Network or HTTP errors are only logged, then the progress dialog is dismissed.
        val errorListener = Response.ErrorListener { error ->
            MainUtility().logMyCustomErrors("${error}")
            CoroutineScope(Dispatchers.Main).launch {
                _progressDialog?.dismiss()
            }
        }

        val stringRequest1 = object : StringRequest(Request.Method.GET,
            gcpRequestUrl,
            responseListener, errorListener) {
            // Sends the stored access token as an OAuth bearer token.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer $myGcpAccessToken"
                return headers
            }
        }
        // Adding the request to the queue starts it asynchronously, so this method returns before
        // any response arrives.
        requestQueue.add(stringRequest1)
    }
}
