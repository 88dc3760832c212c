/*
 * Drives LoginActivity through its permission request, Google account picking and Firebase
 * sign-in, then checks which activities start and whether the sign-in button comes back. Each test
 * adds hosting with addHosting only where it needs it. started() lists the activity starts in
 * order: the picker, by action, comes first, and MainActivity follows when sign-in succeeds.
 */
package ba.maktaba.piktus

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import ba.maktaba.piktus.LOGIN.LoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Starts LoginActivity and answers its permission request with allow at once, so the sign-in
     * button is offered.
     */
    private fun login() = start<LoginActivity>().also { grantRequestedPermissions(it) }

    /** Taps the sign-in button and answers the account picker with [picked]. */
    private fun signInWith(login: LoginActivity, picked: android.content.Intent) {
        // The click goes to the SignInButton's first child, which is the view that takes it.
        login.findViewById<ViewGroup>(R.id.signInButton).getChildAt(0).performClick()
        val picker = shadowOf(login).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, picker.intent.action)
        // Delivers picked as the picker's result with RESULT_OK; GoogleSignIn reads the account
        // from its extras.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        idle()
    }

    /**
     * The state after permissions are answered or an attempt fails or is cancelled: button
     * visible, progress bar hidden.
     */
    private fun assertSignInOffered(login: LoginActivity) {
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.signInButton).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun signingInWhileHostedOpensTheMainScreen() {
        addHosting()
        val login = start<LoginActivity>()
        // the button shows once the permissions are granted
        assertEquals(View.GONE, login.findViewById<View>(R.id.signInButton).visibility)
        grantRequestedPermissions(login)
        assertSignInOffered(login)
        signInWith(login, pickedAccount())
        assertEquals("msomaji@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        // The picker and then MainActivity, so the main screen opens after a successful sign-in.
        assertEquals(listOf(GoogleSignIn.ACTION_SIGN_IN, MainActivity::class.java.name), started())
        assertTrue(login.isFinishing)
    }

    @Test
    fun declinedPermissionsStillLetTheUserSignIn() {
        val login = start<LoginActivity>()
        grantRequestedPermissions(login, allow = false)
        // PermissionX offers the settings, and the user cancels
        latestDialog().findViewById<View>(com.permissionx.guolindev.R.id.negativeBtn).performClick()
        idle()
        assertSignInOffered(login)
    }

    @Test
    fun withoutHostingBothSessionsEndAndTheUserIsTold() {
        val login = login()
        signInWith(login, pickedAccount())
        // Without a hosting record, the Firebase session is ended again and this toast is shown.
        assertEquals("Huduma katika app hii imepata hitilafu", lastToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Only the picker was started; MainActivity never opened.
        assertEquals(listOf(GoogleSignIn.ACTION_SIGN_IN), started())
        assertSignInOffered(login)
    }

    @Test
    fun aCancelledPickerBringsTheButtonBack() {
        addHosting()
        val login = login()
        // A null email makes pickedAccount return no account, which the app treats as a cancelled
        // picker.
        signInWith(login, pickedAccount(email = null))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertSignInOffered(login)
    }

    @Test
    fun aSignedInUserSkipsThePicker() {
        addHosting()
        signIn()
        // With a Firebase user already signed in, login() starts MainActivity without opening the
        // picker.
        login()
        assertEquals(listOf(MainActivity::class.java.name), started())
    }

    @Test
    fun offlineTheMainScreenOpensAtOnce() {
        signIn()
        // No hosting record is added here, yet offline the main screen still opens.
        setOffline()
        login()
        assertEquals(listOf(MainActivity::class.java.name), started())
    }
}
