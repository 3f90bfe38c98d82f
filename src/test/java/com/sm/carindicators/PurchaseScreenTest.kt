/*
 * Exercises PurchaseActivity against a billing client that, in this environment, reports the
 * service as unavailable. The status text and colour follow the "carindicator" flag. Store errors
 * and cancels become toasts, a purchase whose signature fails is refused without setting the flag,
 * and a pending one asks the user to finish it. The last test signs data with a fresh RSA pair to
 * pin down how Security.verifyPurchase behaves.
 */
package com.sm.carindicators

import android.graphics.Color
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("MyPref", 0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens the screen through the list's floating button, so it receives exactly the intent
     * MainActivity sends.
     */
    private fun open(): PurchaseActivity {
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list.findViewById<View>(R.id.floatingActionButton).performClick()
        return Robolectric.buildActivity(PurchaseActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
            .also { idle() }
    }

    private fun result(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /**
     * Builds a Purchase from raw JSON and a fixed Base64 signature; the tests vary only
     * purchaseState, and state 4 is reported as pending, as the toast below shows.
     */
    private fun purchase(state: Int) = Purchase(
        """{"productId":"carindicator","purchaseState":$state,"purchaseToken":"token","acknowledged":true}""", "c2lnbg==")

    @Test
    fun statusIsRedWithHiddenButtonWhileUnpaidAndGreenOncePurchased() {
        val status = open().findViewById<TextView>(R.id.purchase_status)
        assertEquals(app.getString(R.string.status_no_purch), status.text.toString())
        assertEquals(Color.RED, status.currentTextColor)
        // The buy button stays hidden while unpaid.
        assertEquals(View.GONE, status.rootView.findViewById<View>(R.id.purchase_button).visibility)
        // The unavailable store stores nothing; the flag is set here by the test alone.
        assertFalse(prefs.contains("carindicator"))
        prefs.edit().putBoolean("carindicator", true).commit()
        val purchased = open().findViewById<TextView>(R.id.purchase_status)
        assertEquals(app.getString(R.string.status_pur), purchased.text.toString())
        assertEquals(Color.GREEN, purchased.currentTextColor)
    }

    @Test
    fun buyingReconnectsAndEveryStoreErrorIsToasted() {
        val activity = open()
        // Tapping buy tries the store again; the failed connection's debug message is toasted
        // after a leading " Error ".
        activity.findViewById<View>(R.id.purchase_button).performClick()
        idle()
        assertEquals(" Error Billing service unavailable on device.", ShadowToast.getTextOfLatestToast())
        // A null purchase list is passed with non-OK codes. A cancel has its own message, and any
        // other error toasts its debug message.
        activity.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, ""), null)
        idle()
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast())
        activity.onPurchasesUpdated(result(BillingResponseCode.ERROR, "store error"), null)
        idle()
        assertEquals(" Error store error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun purchaseWithoutValidSignatureIsRefusedAndPendingOneWaits() {
        val activity = open()
        // The fixed signature does not verify under the app's key, so the purchase is refused and
        // the flag stays unset.
        activity.onPurchasesUpdated(result(BillingResponseCode.OK, ""), listOf(purchase(0)))
        idle()
        assertEquals("Error : Invalid Purchase", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("carindicator", false))
        activity.onPurchasesUpdated(result(BillingResponseCode.OK, ""), listOf(purchase(4)))
        idle()
        assertEquals("Purchase Item carindicator Purchase is Pending. Please complete Transaction",
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signatureHoldsOnlyOverTheSignedDataAndAnUnusableKeyThrows() {
        // A fresh 2048-bit pair keeps this test independent of the key the app ships.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val data = """{"productId":"carindicator","purchaseState":0}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.DEFAULT)
        }
        val key = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)
        assertTrue(Security.verifyPurchase(key, data, signature))
        // Changing the signed data makes verification return false rather than throw.
        assertFalse(Security.verifyPurchase(key, data.replace(":0", ":1"), signature))
        // The app's own key cannot be parsed, so verification throws IOException before the
        // signature is looked at.
        assertThrows(IOException::class.java) { Security.verifyPurchase(PurchaseActivity.base64Key, data, signature) }
    }
}
