/*
 * Lets the user into MainActivity only after Google sign-in through Firebase Auth, followed by a
 * Firestore check for active hosting. onCreate wires the sign-in button, builds the sign-in
 * options, installs App Check, asks Play for an immediate update and requests permissions. Once
 * the permission request is answered, allowUserToSignIn goes straight to goToHomePage for an
 * existing Firebase user, or shows the button. A button press runs signIn, whose result comes back
 * through onActivityResult to firebaseAuthWithGoogle and then to goToHomePage. At each step the
 * progress bar and sign-in button are switched as a pair, one shown and the other hidden.
 */
package ba.maktaba.piktus.LOGIN

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import ba.maktaba.piktus.MainActivity
import ba.maktaba.piktus.R
import ba.maktaba.piktus.UTILITY.MainUtility

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.permissionx.guolindev.PermissionX

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class LoginActivity : AppCompatActivity() {
    private lateinit var _progressBar: ProgressBar
    private lateinit var _signInButton: SignInButton
    private lateinit var _gso: GoogleSignInOptions
    private lateinit var _mGoogleSignInClient: GoogleSignInClient

    private val _analytics: FirebaseAnalytics = Firebase.analytics

    private val _mAuth = FirebaseAuth.getInstance()
    /**
     * This is taken once when the activity is built, so the hosting check compares against
     * creation time, not query time.
     */
    private val _currentTimestamp: Long = System.currentTimeMillis()
    private val _db: FirebaseFirestore = Firebase.firestore
    @Suppress("DEPRECATION")
    private fun checkForAppUpdate() {
        try {
            val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo

            // Update info arrives asynchronously. The immediate update flow starts only when an
            // update is available and the immediate type is allowed.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                val isUpdateAvailable = (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                val isUpdateAllowed = (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                if (isUpdateAvailable && isUpdateAllowed) {
                    //Request an immediate update
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE, this, 123)
                }
            }
        } catch (e : Exception) {
            // Only errors thrown while creating the manager or requesting the info reach this
            // toast.
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun initializeAppCheck() {
        // Initializes Firebase for this context, then sets Play Integrity as the App Check
        // provider.
        FirebaseApp.initializeApp(/*context=*/this)
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        _progressBar = findViewById(R.id.progressBar)
        _signInButton = findViewById(R.id.signInButton)
        // The listener reads _gso only on click, after onCreate has assigned it below, so the
        // lateinit is set by then.
        _signInButton.setOnClickListener { signIn(_gso) }

        // Requesting an ID token with the web client id is what gives the account the idToken that
        // firebaseAuthWithGoogle needs.
        _gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        _mGoogleSignInClient = GoogleSignIn.getClient(this, _gso)

        initializeAppCheck()

        checkForAppUpdate()

        val pX = PermissionX.init(this)
        val permissionsList = mutableListOf<String>()
        // FOREGROUND_SERVICE is added from API 28 and POST_NOTIFICATIONS from API 33. For example,
        // on API 30 only the first is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) permissionsList.add(Manifest.permission.FOREGROUND_SERVICE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissionsList.add(Manifest.permission.POST_NOTIFICATIONS)

        // Below API P the list is empty, so sign-in is offered at once. Otherwise it is offered
        // once the user has answered, whether the permissions are granted or denied.
        if (permissionsList.isNotEmpty())
            pX
                .permissions(permissionsList)
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(
                        deniedList,
                        "For the best app performance these permissions are " +
                                "strongly required",
                        "OK",
                        "Cancel"
                    )
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(
                        deniedList,
                        "You need to allow necessary permissions in Settings manually",
                        "OK",
                        "Cancel"
                    )
                }
                .request { allGranted, grantedList, deniedList ->
                    allowUserToSignIn()
                }
        else allowUserToSignIn()
    }

    private fun allowUserToSignIn() {
        val currentUser = _mAuth.currentUser
        // An existing Firebase session skips the button and goes straight to the hosting check.
        if (currentUser?.uid != null) {
            _progressBar.visibility = View.VISIBLE
            _signInButton.visibility = View.GONE
            goToHomePage()
        } else _signInButton.visibility = View.VISIBLE
    }

    private fun signIn(gso_: GoogleSignInOptions) {
        _progressBar.visibility = View.VISIBLE
        _signInButton.visibility = View.GONE
        // Builds a new client from the passed options instead of reusing _mGoogleSignInClient.
        val signInClient = GoogleSignIn.getClient(this, gso_)
        val signInIntent = signInClient.signInIntent
        // The result comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the user cancels or sign-in fails, and the
                // catch brings the button back. The !! expects the ID token that the
                // requestIdToken option asks for.
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account.idToken!!)
            } catch (e: ApiException) {
                _progressBar.visibility = View.GONE
                _signInButton.visibility = View.VISIBLE
            }
        }
    }

    private fun firebaseAuthWithGoogle(idToken_: String) {
        // Only the Google ID token is used, so the access token is null.
        val credential = GoogleAuthProvider.getCredential(idToken_, null)
        _mAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) {
                if (it.isSuccessful) goToHomePage()
                else {
                    _progressBar.visibility = View.GONE
                    _signInButton.visibility = View.VISIBLE
                }
            }
    }

    private fun goToHomePage() {
        val mainUtility = MainUtility()
        // When offline, the hosting check is skipped and MainActivity opens directly.
        if (mainUtility.isOnline(this)) {
            // Running on Dispatchers.Main lets await suspend without blocking the UI, while the
            // views are still updated on the main thread. GlobalScope ties the coroutine to no
            // lifecycle, so it is not cancelled with the activity.
            GlobalScope.launch(Dispatchers.Main) {
                // Service counts as active only if some "maktaba-hosting" document has an end_date
                // later than _currentTimestamp. If none does, both the Google and the Firebase
                // sessions are signed out, and MainActivity is not opened.
                // A failed query counts as no answer: the user is told why and may sign in again.
                val documents = try {
                    _db.collection("maktaba-hosting")
                        .whereGreaterThan("end_date", _currentTimestamp).get().await()
                } catch (e: Exception) {
                    _progressBar.visibility = View.GONE
                    _signInButton.visibility = View.VISIBLE
                    Toast.makeText(this@LoginActivity, e.message, Toast.LENGTH_LONG).show()
                    return@launch
                }

                // The button is restored before the branch, so if hosting is inactive the user can
                // try again.
                _progressBar.visibility = View.GONE
                _signInButton.visibility = View.VISIBLE

                if (documents.isEmpty) {
                    Toast.makeText(this@LoginActivity, "Huduma katika app hii imepata hitilafu", Toast.LENGTH_LONG).show()
                    // Signing out of both sessions means the next allowUserToSignIn shows the
                    // button instead of repeating the automatic entry.
                    _mGoogleSignInClient.signOut()
                    _mAuth.signOut()
                } else {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // finish takes the login screen off the back stack, so Back from MainActivity
                    // does not return here.
                    finish()
                }
            }
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * The same code is used to start the sign-in intent and to recognise its result.
         */
        private const val RC_SIGN_IN = 9001
    }
}
