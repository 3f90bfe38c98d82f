/*
 * Sells one one-time in-app product through the Play Billing library and stores ownership as a
 * boolean flag in private SharedPreferences, keyed by product id. onCreate connects a
 * BillingClient, then fetches the product price and compares the stored flags with the purchases
 * the store reports. updateTextViews draws the status label and the purchase button from that
 * stored flag and the cached price. A click goes through onNonConsumeClick and initiatePurchase to
 * launchBillingFlow, and the result comes back through onPurchasesUpdated into
 * handleOneTimePurchases, which checks signatures, acknowledges purchases and saves the flag. Most
 * billing callbacks wrap toasts and view updates in runOnUiThread.
 */
package com.sm.carindicators

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.io.IOException
import kotlin.system.exitProcess

/**
 * Registers itself as the PurchasesUpdatedListener of each BillingClient it builds, so results
 * from launchBillingFlow arrive in onPurchasesUpdated.
 */
class PurchaseActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Nullable because it is created in onCreate; onNonConsumeClick may replace it with a new
     * client when the current one is not ready, and onDestroy ends whichever client is current at
     * that point.
     */
    private var billingClient: BillingClient? = null
    /**
     * The purchase button (R.id.purchase_button); it shows either the purchased status string or
     * the button label with the cached price, and its click starts a purchase.
     */
    var nonConsumableItem1Text: TextView? = null
    var nonConsumableItem1TextPrice: TextView? = null
    /**
     * Formatted price such as "(EUR €2.49)", filled in by querySkuDetails; while it is empty,
     * updateTextViews leaves the button text as it is for an item that is not owned.
     */
    private var priceNonConsumable1: String = ""
    /**
     * Both preference helpers open the same private file PREF_FILE, so flags written here are
     * still there the next time the activity is launched.
     */
    private fun getPreferenceObject(): SharedPreferences {
        return applicationContext.getSharedPreferences(PREF_FILE, MODE_PRIVATE)
    }
    private fun getPreferenceEditObject(): SharedPreferences.Editor {
        val pref = applicationContext.getSharedPreferences(PREF_FILE, MODE_PRIVATE)
        return pref.edit()
    }
    /**
     * Returns 0 when the key has never been written.
     */
    fun getConsumableItemCountValueFromPref(key: String): Int {
        return getPreferenceObject().getInt(key, 0)
    }
    private fun saveConsumableItemCountValueToPref(
        key: String,
        value: Int
    ) {
        // commit() writes synchronously, so the value is stored before the caller continues; its
        // boolean result is ignored.
        getPreferenceEditObject().putInt(key, value).commit()
    }
    /**
     * Returns false for an id with no stored flag, so a fresh install shows the item as not
     * purchased.
     */
    fun getNonConsumableItemValueFromPref(key: String): Boolean {
        return getPreferenceObject().getBoolean(key, false)
    }
    private fun saveNonConsumableItemValueToPref(
        key: String,
        isPurchased: Boolean
    ) {
        getPreferenceEditObject().putBoolean(key, isPurchased).commit()
    }
    /**
     * Builds all purchase UI from the stored flag for nonConsumableItem1ID rather than from live
     * billing data, so it must be called after each save to show the change; it touches views and
     * therefore has to run on the main thread.
     */
    private fun updateTextViews() {
        val purStatus: TextView = findViewById(R.id.purchase_status)
        if (getNonConsumableItemValueFromPref(nonConsumableItem1ID)) {
            purStatus.text = getString(R.string.status_pur)
            purStatus.setTextColor(Color.GREEN)
            nonConsumableItem1Text!!.text = getString(R.string.status_pur)
        } else {
            purStatus.text = getString(R.string.status_no_purch)
            purStatus.setTextColor(Color.RED)
            // Before the price arrives, the button keeps the text the layout gave it. If
            // purchase_btn were "Buy" and the price "(EUR €2.49)", trimIndent drops the raw
            // string's blank first and last lines and its indent, giving "Buy (EUR €2.49)".
            if(priceNonConsumable1!="") {
                nonConsumableItem1Text!!.visibility = View.VISIBLE
                nonConsumableItem1Text!!.text =
                    "${getString(R.string.purchase_btn)} " + """
                 $priceNonConsumable1
                """.trimIndent()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.billing_activity)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.hide()

        nonConsumableItem1TextPrice = findViewById(R.id.purchase_button1)
        nonConsumableItem1Text = findViewById(R.id.purchase_button)
        // enablePendingPurchases lets the store return PENDING purchases, which
        // handleOneTimePurchases reports without granting the item.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this).build()
        // startConnection is asynchronous. Everything that needs the store happens in
        // onBillingSetupFinished, while updateTextViews below runs at once with the stored flag
        // and no price yet.
        billingClient!!.startConnection(object :
            BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==
                    BillingClient.BillingResponseCode.OK
                ) {
                    // The price lookup and the purchase query run side by side; the price callback
                    // is what refreshes the views.
                    querySkuDetails()
                    billingClient!!.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    ) { billingResult1,
                        allPurchases ->
                        if (billingResult1.responseCode ==
                            BillingClient.BillingResponseCode.OK
                        ) {
                            // New or unacknowledged purchases go through the same handling as a
                            // fresh purchase before the ownership check below.
                            if (allPurchases.size > 0) {
                                handleOneTimePurchases(allPurchases)
                            }
                            // Collects the indexes in nonConsumableItemIDs of items seen in any
                            // returned purchase, so that items absent from every purchase can be
                            // reset to false afterwards.
                            val ownedIds = ArrayList<Int>()
                            if (allPurchases.size > 0) {
                                for (i in 0 until allPurchases.size) {
                                    // last known item id contained in this purchase, or "" if none
                                    var productID = ""
                                    // For a purchase whose products are ["carindicator"],
                                    // productID becomes "carindicator" and index becomes 0. A
                                    // purchase with no known product leaves productID empty,
                                    // indexOf returns -1, and the purchase is skipped.
                                    for (j in nonConsumableItemIDs.indices) {
                                        if (allPurchases[i].products.contains(nonConsumableItemIDs[j])) {
                                            productID = nonConsumableItemIDs[j]
                                        }
                                    }
                                    val index = nonConsumableItemIDs.indexOf(productID)
                                    if (index > -1) {
                                        ownedIds.add(index)
                                        // Only a purchased, already acknowledged purchase with a
                                        // valid signature writes true here. A pending purchase, or
                                        // one that handleOneTimePurchases is still acknowledging,
                                        // is written false, and the acknowledgement callback is
                                        // relied on to set it to true.
                                        if (allPurchases[i].purchaseState == Purchase.PurchaseState.PURCHASED &&
                                            allPurchases[i].isAcknowledged &&
                                            verifyValidSignature(
                                                allPurchases[i].originalJson,
                                                allPurchases[i].signature
                                            )
                                        ) {
                                            saveNonConsumableItemValueToPref(
                                                nonConsumableItemIDs[index],
                                                true
                                            )
                                        } else {
                                            saveNonConsumableItemValueToPref(
                                                nonConsumableItemIDs[index],
                                                false
                                            )
                                        }
                                    }
                                }
                                // Any known id not seen in a returned purchase is marked not
                                // purchased, which clears a flag left over for a purchase the
                                // store no longer returns.
                                for (i in nonConsumableItemIDs.indices) {
                                    if (ownedIds.indexOf(i) == -1)
                                        saveNonConsumableItemValueToPref(
                                            nonConsumableItemIDs[i],
                                            false
                                        )
                                }
                            } else {
                                // When the store returns no purchases, every known id is reset to
                                // false.
                                for (i in nonConsumableItemIDs.indices) {
                                    saveNonConsumableItemValueToPref(
                                        nonConsumableItemIDs[i],
                                        false
                                    )
                                }
                            }
                        } else {
                            runOnUiThread {
                                showToast(" Error " + billingResult.debugMessage)
                            }
                        }
                    }
                }
            }

            // Only a toast is shown and no reconnection is attempted here; onNonConsumeClick
            // builds a new client when isReady is false.
            override fun onBillingServiceDisconnected() {
                runOnUiThread {
                    showToast("Service Disconnected ")
                }
            }
        })
        updateTextViews()
        // The click handler always buys nonConsumableItem1ID.
        nonConsumableItem1Text!!.setOnClickListener { onNonConsumeClick(nonConsumableItem1ID) }
    }

    /**
     * Starts the purchase at once when the client is connected. Otherwise it builds and connects a
     * new client and starts the purchase from that client's setup callback, so a click after a
     * disconnect still goes ahead once the connection succeeds.
     */
    private fun onNonConsumeClick(nonConsumableItemId: String) {
        if (billingClient!!.isReady) {
            initiatePurchase(nonConsumableItemId, BillingClient.ProductType.INAPP)
        } else {
            billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build()
            billingClient!!.startConnection(object :
                BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==
                        BillingClient.BillingResponseCode.OK
                    ) {
                        initiatePurchase(nonConsumableItemId, BillingClient.ProductType.INAPP)
                    } else {
                        runOnUiThread {
                            showToast(" Error " + billingResult.debugMessage)
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    runOnUiThread {
                        showToast("Service Disconnected ")
                    }
                }
            })
        }
    }

    /**
     * Looks up the product details for itemId and opens the store's purchase sheet for the first
     * result. The outcome is delivered to onPurchasesUpdated and is not returned here.
     */
    private fun initiatePurchase(itemId: String, productType: String) {
        val productList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(itemId)
                .setProductType(productType)
                .build()
        )
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
            productList
        ).build()
        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams)
        { billingResult, productDetailsList ->
            if (billingResult.responseCode ==
                BillingClient.BillingResponseCode.OK
            ) {
                if (productDetailsList.size > 0) {
                    val productDetailsParamsList = ArrayList<BillingFlowParams.ProductDetailsParams>()
                    // Subscriptions need an offer token, which is taken from the first offer; the
                    // !! throws if the details carry no subscription offers. One-time products
                    // need only the details.
                    val productDetailsParams = if (productType == BillingClient.ProductType.SUBS) {
                        showToast("productDetailsParamsList $")
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailsList[0])
                            .setOfferToken(
                                productDetailsList[0].subscriptionOfferDetails!![0]
                                    .offerToken
                            )
                            .build()
                    } else {
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailsList[0])
                            .build()
                    }
                    productDetailsParamsList.add(productDetailsParams)
                    val billingFlowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()
                    // Called from inside the query callback, with this activity as the host of the
                    // billing flow.
                    billingClient!!.launchBillingFlow(this, billingFlowParams)
                } else {
                    runOnUiThread {
                        showToast("Purchase Item $itemId not Found")
                    }
                }
            } else {
                runOnUiThread {
                    showToast(" Error " + billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * The billing library calls this with the result of a purchase flow. OK with a list passes the
     * purchases to handleOneTimePurchases. ITEM_ALREADY_OWNED queries the owned INAPP purchases
     * again so the local flag can be restored. USER_CANCELED and all other codes only show a
     * toast.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        allPurchases: List<Purchase>?
    ) {
        if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.OK &&
            allPurchases != null
        ) {
            handleOneTimePurchases(allPurchases)
        } else if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
        ) {
            billingClient!!.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
            ) { billingResultNew,
                alreadyPurchases ->
                if (billingResultNew.responseCode ==
                    BillingClient.BillingResponseCode.OK
                ) {
                    if (alreadyPurchases.size > 0) {
                        handleOneTimePurchases(alreadyPurchases)
                    }
                } else {
                    runOnUiThread {
                        showToast(" Error " + billingResult.debugMessage)
                    }
                }
            }
        } else if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.USER_CANCELED
        ) {
            runOnUiThread {
                showToast("Purchase Canceled")
            }
        } else {
            runOnUiThread {
                showToast(" Error " + billingResult.debugMessage)
            }
        }
    }
    /**
     * Takes nullable elements but dereferences each one with !!, so a null entry throws. Each
     * matching pair of purchase and known id is handled on its own.
     */
    fun handleOneTimePurchases(allPurchases: List<Purchase?>) {
        for (i in allPurchases.indices) {
            for (j in nonConsumableItemIDs.indices) {
                if (allPurchases[i]!!.products.contains(nonConsumableItemIDs[j])) {
                    if (allPurchases[i]!!.purchaseState ==
                        Purchase.PurchaseState.PURCHASED
                    ) {
                        val signedData = allPurchases[i]!!.originalJson
                        val signature = allPurchases[i]!!.signature
                        val isSigned = verifyValidSignature(signedData, signature)
                        // A purchase whose signature check fails never changes the stored flag.
                        if (!isSigned) {
                            runOnUiThread {
                                showToast("Error : Invalid Purchase")
                            }
                        } else {
                            // An unacknowledged purchase is acknowledged first. The flag is saved
                            // only if the acknowledgement returns OK, so a failed acknowledgement
                            // leaves the item unowned locally and shows no message.
                            if (!allPurchases[i]!!.isAcknowledged) {
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(allPurchases[i]!!.purchaseToken)
                                        .build()
                                // The acknowledgement callback may not run on the main thread,
                                // which is why the save and the view refresh are wrapped in
                                // runOnUiThread.
                                billingClient!!.acknowledgePurchase(
                                    acknowledgePurchaseParams
                                ) { billingResult ->
                                    if (billingResult.responseCode ==
                                        BillingClient.BillingResponseCode.OK
                                    ) {
                                        runOnUiThread {
                                            saveNonConsumableItemValueToPref(
                                                nonConsumableItemIDs[j],
                                                true
                                            )
                                            showToast("Purchase Item " + nonConsumableItemIDs[j] + " is Purchased")
                                            updateTextViews()
                                        }
                                    }
                                }
                            } else {
                                // For an already acknowledged purchase, the save and toast happen
                                // only while the flag is still false, so receiving the same
                                // purchase again does not repeat the message.
                                if (!getNonConsumableItemValueFromPref(nonConsumableItemIDs[j])) {
                                    runOnUiThread {
                                        saveNonConsumableItemValueToPref(
                                            nonConsumableItemIDs[j],
                                            true
                                        )
                                        showToast("Purchase Item " + nonConsumableItemIDs[j] + " is Purchased")
                                        updateTextViews()
                                    }
                                }
                            }
                        }
                    } else if (allPurchases[i]!!.purchaseState ==
                        Purchase.PurchaseState.PENDING
                    ) {
                        // A pending purchase only prompts the user. The flag is left unchanged
                        // until the purchase reaches PURCHASED.
                        runOnUiThread {
                            showToast("Purchase Item " + nonConsumableItemIDs[j] + " Purchase is Pending. Please complete Transaction")
                        }
                    } else if (allPurchases[i]!!.purchaseState ==
                        Purchase.PurchaseState.UNSPECIFIED_STATE
                    ) {
                        // An unspecified state clears the flag and refreshes the views.
                        runOnUiThread {
                            saveNonConsumableItemValueToPref(nonConsumableItemIDs[j], false)
                            showToast("Purchase Item " + nonConsumableItemIDs[j] + " Purchase Status Unknown")
                            updateTextViews()
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the data to Security.verifyPurchase with base64Key. An IOException from that call
     * becomes false, which callers treat as an invalid purchase; other exceptions propagate.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(base64Key, signedData, signature)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Ends the connection of whichever client is current when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }

    /**
     * purchase1 and purchase2 take a View, the signature Android uses for onClick handlers named
     * in layout XML. They write the flag directly under PURCHASE_KEY, which has the same value as
     * the initial nonConsumableItem1ID, so they set or clear the displayed ownership without
     * contacting the store.
     */
    fun purchase1(view: View) {
        saveNonConsumableItemValueToPref(PURCHASE_KEY, true)
        updateTextViews()
    }

    fun purchase2(view: View) {
        saveNonConsumableItemValueToPref(PURCHASE_KEY, false)
        updateTextViews()
        // Fetching the price again lets updateTextViews show the button label with its price after
        // the flag is cleared.
        querySkuDetails()
        val isP1 = PURCHASE_KEY.toBoolean()
        Log.d("PurchaseAktivity", isP1.toString())
    }

    /**
     * Back ends the whole process through exitProcess(0) instead of finishing the activity.
     */
    override fun onBackPressed() {
        exitProcess(0)
    }

    /**
     * Requests details for every id in nonConsumableItemIDs in one query, caches the price of
     * nonConsumableItem1ID, then refreshes the views on the main thread. It uses billingClient
     * directly, so it must only be called after the client has been created.
     */
    private fun querySkuDetails() {
        val productList : MutableList<QueryProductDetailsParams.Product> = ArrayList()
        for (i in nonConsumableItemIDs.indices) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(nonConsumableItemIDs[i])
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
            productList
        ).build()
        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams)
        { billingResult, productDetailsList ->
            if (billingResult.responseCode ==
                BillingClient.BillingResponseCode.OK
            ) {
                if (productDetailsList.size > 0) {
                    for (skuDetails in productDetailsList) {
                        if (skuDetails.productId == nonConsumableItem1ID) {
                            // The !! throws if oneTimePurchaseOfferDetails is missing. A currency
                            // code of EUR and a formatted price of €2.49 give "(EUR €2.49)".
                            priceNonConsumable1 ="(" +  skuDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode + " " +
                                    skuDetails.oneTimePurchaseOfferDetails!!.formattedPrice +")"

                        }
                    }
                    runOnUiThread { updateTextViews() }
                } else {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "Purchase Items not Found",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                runOnUiThread {
                    Toast.makeText(
                        applicationContext,
                        " Error " + billingResult.debugMessage, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * The preference file name, keys and product ids are shared by all instances of the activity.
     */
    companion object {
        const val PREF_FILE = "MyPref"
        const val PURCHASE_KEY = "carindicator"
        val base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        var nonConsumableItem1ID: String = "carindicator"
        /**
         * Built once, when the companion initializes, from the value nonConsumableItem1ID has at
         * that moment; its order defines the indexes collected in ownedIds. Assigning a new value
         * to nonConsumableItem1ID later does not change this list.
         */
        var nonConsumableItemIDs: ArrayList<String> = object : ArrayList<String>() {
            init {
                add(nonConsumableItem1ID)
            }
        }
    }
}
