/*
 * Drives MainActivity under Robolectric to check four things: the bottom navigation between the
 * home and dashboard screens, the account check that registers a signed-in user in maktaba-users
 * and copies its fields into the MY_SUBSCRIPTION preferences, the FCM token write, and the
 * feedback dialog. Each test builds its state through the shared helpers mainScreen, signIn and
 * start, then reads it back through userDocument and subscriptionPrefs. Several tests start
 * MainActivity a second time to see what a later launch does with what the first one stored.
 */
package ba.maktaba.piktus

import android.app.AlertDialog
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import ba.maktaba.piktus.ui.dashboard.DashboardFragment
import ba.maktaba.piktus.ui.home.HomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Finds the NavHostFragment in the main layout and returns the fragment its child manager
     * marks as primary, which is the screen the graph currently shows; the !! fails the test if
     * none is set.
     */
    private fun shownScreen(main: MainActivity): Fragment =
        (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    @Test
    fun bottomNavigationSwitchesBetweenTheBookScreens() {
        val main = mainScreen()
        // The first screen shown after start must be HomeFragment.
        assertTrue(shownScreen(main) is HomeFragment)
        val navigation = main.findViewById<BottomNavigationView>(R.id.nav_view)
        navigation.selectedItemId = R.id.navigation_dashboard
        // Setting selectedItemId only posts the navigation, so idle runs it on the main looper
        // before the shown screen is read.
        idle()
        assertTrue(shownScreen(main) is DashboardFragment)
        navigation.selectedItemId = R.id.navigation_home
        idle()
        assertTrue(shownScreen(main) is HomeFragment)
    }

    @Test
    fun theAccountCheckRegistersANewUserAndStoresItsAccountAtOnce() {
        // mainScreen adds a hosting record and signs in before starting, so the account check has
        // both a user and a hosting record to work with.
        mainScreen()
        // registered, already expired, and stored as a known account is
        val registered = userDocument()
        // A new user's end date is at most now, so the account starts out expired until a
        // purchase.
        assertTrue(registered.data["account_ends_on"] as Long <= System.currentTimeMillis())
        assertEquals("msomaji@example.com", registered.data["email"])
        // The preference copy must equal the document's value exactly, so that a later expiry
        // check reading only the preferences sees the same date.
        assertEquals(registered.data["account_ends_on"], subscriptionPrefs.getLong("expire_date", -1))
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, subscriptionPrefs.getString("my_authentication_uid", null))
        assertEquals(registered.id, subscriptionPrefs.getString("my_firestore_document_id", null))
        // ACCESS_TOKEN is the token addHosting writes into the hosting record, so this shows the
        // check copies it from there into the preferences.
        assertEquals(ACCESS_TOKEN, subscriptionPrefs.getString("google_cloud_access_token", null))

        // the next start finds the account and registers no other
        start<MainActivity>()
        // userDocument calls single(), so it throws if the second launch created another document
        // with the same uid.
        assertEquals(registered.id, userDocument().id)
    }

    @Test
    fun withoutHostingTheAccountCheckStoresZero() {
        // Signs in without addHosting, so no hosting record exists for the check to find.
        signIn()
        // A future expiry is planted first, so the later zero can only come from the check
        // overwriting it.
        subscriptionPrefs.edit().putLong("expire_date", System.currentTimeMillis() + DAY).apply()
        start<MainActivity>()
        assertEquals(0, subscriptionPrefs.getLong("expire_date", -1))
    }

    @Test
    fun theFcmTokenIsWrittenToTheUsersDocumentOnceItsIdIsSaved() {
        mainScreen()
        // After the first launch the document exists but holds no token yet.
        assertFalse(userDocument().data.containsKey("fcmtoken"))
        // The second launch finds the document id saved by the first and writes the token into
        // that document.
        start<MainActivity>()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, userDocument().data["fcmtoken"])
        assertEquals(true, userDocument().data["fcmtokenexists"])
        assertEquals(token, subscriptionPrefs.getString("my_fcm_token", null))
    }

    @Test
    fun onceABookWasOpenedTheFeedbackDialogShowsUntilItsButtonIsUsed() {
        // The opened flag in BOOK_HAS_BEEN_OPENED is what makes the feedback dialog show on start.
        val opened = app.getSharedPreferences("BOOK_HAS_BEEN_OPENED", Context.MODE_PRIVATE)
        opened.edit().putBoolean("opened", true).apply()
        mainScreen()
        // Only androidx AlertDialogs are counted, so other dialogs shown at start do not affect
        // the count.
        val feedback = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>()
        assertEquals(1, feedback.size)
        // The positive button stores user_already_rated_app in the same preferences file.
        feedback.last().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(opened.getBoolean("user_already_rated_app", false))
        start<MainActivity>()
        // getShownDialogs keeps every dialog shown during the test, so a count still at one means
        // the second launch showed no new feedback dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().size)
    }
}
