/*
 * Checks the subscription paths from the main screen: the offer dialog when an expired user taps a
 * book, a purchase that is acknowledged and checked and then sets the expiry, a cancelled
 * subscription that zeroes it, and a purchase the Play Developer API check refuses. Purchases come
 * through PlayStoreStandIn and are checked against a PlayDeveloperApiServer, whose URL reaches the
 * app through the androidpublisher.url system property. expired() asks the app's own expiry check.
 */
package ba.maktaba.piktus

import android.app.AlertDialog
import android.app.ProgressDialog
import ba.maktaba.piktus.UTILITY.MainUtility
import com.android.billingclient.api.PlayDeveloperApiServer
import com.android.billingclient.api.PlayStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private fun expired() = MainUtility().thisUserAccountHasExpiredAlready(app)

    private fun accountEndsOn() = userDocument().data["account_ends_on"]

    @Test
    fun anExpiredAccountTappingABookIsOfferedTheSubscriptions() {
        addBook("safari", 1000)
        val main = mainScreen()
        tapBook(main, 0)
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        // Four plans, longest first, compared by each item's label text.
        assertEquals(listOf("1 Year | Mwaka mmoja (TSh 90,000)", "6 Months | Miezi 6 (TSh 50,000)",
            "3 Months | Miezi 3 (TSh 27,000)", "1 Month | Mwezi 1 (TSh 10,000)"), shadowOf(offer).items.map { it.toString() })

        // nobody pays here: the billing flow ends cancelled and the account stays expired
        shadowOf(offer).clickOnItem(3)
        idle()
        assertTrue(expired())

        tapBook(main, 0)
        // The negative button leads to a message dialog, which is checked by its text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Kwa msaada zaidi tafadhali wasiliana nasi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun aNewUsersFirstPurchaseIsAcknowledgedCheckedAndActivatesTheAccount() {
        addBook("safari", 1000)
        val main = mainScreen()
        assertTrue(expired())
        subscribe("3_months_bk")
        assertFalse(expired())
        idle()
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
        val purchase = PlayStoreStandIn.purchases().single()
        assertTrue(purchase.isAcknowledged)
        val expiry = subscriptionPrefs.getLong("expire_date", 0)
        assertEquals(expiry, accountEndsOn())
        // Three months fall between 89 and 92 days after the purchase, allowing for months of
        // different lengths; 3 × 30 days would be 90.
        assertTrue(expiry - purchase.purchaseTime in 89 * DAY..92 * DAY)
        tapBook(main, 0)
        // With the account active, tapping the book opens a dialog titled with the book's
        // upper-cased title.
        assertEquals("SAFARI", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun aCancelledSubscriptionStoresZero() {
        mainScreen()
        subscribe()
        // Cancels the one purchase that subscribe made, by its token.
        PlayStoreStandIn.cancel(PlayStoreStandIn.purchases().single().purchaseToken)
        PlayDeveloperApiServer(ACCESS_TOKEN).use { api ->
            System.setProperty("androidpublisher.url", api.url)
            start<MainActivity>()
            // The next launch's check rewrites the document's end date to 0, and waitUntil idles
            // until that write lands.
            waitUntil { accountEndsOn() == 0L }
        }
        assertEquals(0, subscriptionPrefs.getLong("expire_date", -1))
        assertTrue(expired())
    }

    @Test
    fun aPurchaseThePlayDeveloperApiRejectsLeavesTheAccountExpired() {
        mainScreen()
        // The server expects a token other than the ACCESS_TOKEN in the hosting record, so the
        // app's check is refused.
        PlayDeveloperApiServer("another-access-token").use { api ->
            System.setProperty("androidpublisher.url", api.url)
            PlayStoreStandIn.purchase("mwezi_1_bk")
            idle()
            // The last shown dialog is taken as the check's progress dialog, and the loop waits
            // until the check closes it.
            val check = ShadowAlertDialog.getShownDialogs().last()
            waitUntil { !check.isShowing }
        }
        assertTrue(expired())
    }
}
