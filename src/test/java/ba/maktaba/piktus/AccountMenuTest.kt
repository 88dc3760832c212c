/*
 * Runs the main screen under Robolectric and clicks items of its options menu, checking what each
 * click produces. The checked results are the text of the latest alert dialog, the sign-out and
 * the screen started in its place, and the intents for the store page, its browser fallback and
 * the support chat. Each test builds its own main screen.
 */
package ba.maktaba.piktus

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import ba.maktaba.piktus.LOGIN.LoginActivity
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountMenuTest {
    /**
     * Reads whichever alert dialog was shown last, so each call must follow the click it checks.
     */
    private fun shownMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun subscriptionStatusShowsTheEndDateOrNone() {
        val main = mainScreen()
        shadowOf(main).clickMenuItem(R.id.item_my_subscription_status)
        assertEquals("Hauna subscription yoyote", shownMessage())

        subscribe()
        shadowOf(main).clickMenuItem(R.id.item_my_subscription_status)
        // The expected text is built from the stored expire_date with the same pattern and the
        // default locale, so it matches whatever end date subscribe() saved; a missing key would
        // give 0, the epoch.
        val end = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(Date(subscriptionPrefs.getLong("expire_date", 0)))
        assertEquals("Mwisho wa subscription yako ni : $end", shownMessage())
    }

    @Test
    fun switchingAccountSignsOutAndReturnsToSignIn() {
        val main = mainScreen()
        // started() is also called before the tap; the later assertion expects exactly the sign-in
        // screen in its result.
        started()
        shadowOf(main).clickMenuItem(R.id.item_badilisha_akaunti)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(listOf(LoginActivity::class.java.name), started())
        assertTrue(main.isFinishing)
    }

    @Test
    fun feedbackOpensTheStorePageOrElseTheBrowser() {
        val main = mainScreen()
        val page = Uri.parse("https://play.google.com/store/apps/details?id=ba.maktaba.piktus")
        shadowOf(main).clickMenuItem(R.id.item_maoni_au_ushauri_kuhusu_app)
        val store = shadowOf(app).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals(page, store.data)

        // no store app: the browser opens the same page
        shadowOf(app).checkActivities(true)
        val browserApp = ComponentName("browser", "browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browserApp)
        // The fake browser declares ACTION_VIEW on https with the default category, which an
        // implicit startActivity needs to resolve to it.
        shadowOf(app.packageManager).addIntentFilterForActivity(browserApp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        shadowOf(main).clickMenuItem(R.id.item_maoni_au_ushauri_kuhusu_app)
        val browser = shadowOf(app).nextStartedActivity
        // No package is set, so the second intent is implicit and goes to whatever handles the
        // page.
        assertNull(browser.`package`)
        assertEquals(page, browser.data)
    }

    @Test
    fun customerSupportOpensTheWhatsAppChat() {
        val main = mainScreen()
        shadowOf(main).clickMenuItem(R.id.action_customer_support)
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // Only the action and host are checked, not the chat number or text in the link.
        assertEquals("api.whatsapp.com", chat.data!!.host)
    }
}
