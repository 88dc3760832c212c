package ba.maktaba.piktus

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import ba.maktaba.piktus.UTILITY.MainUtility
import ba.maktaba.piktus.databinding.ActivityMainBinding
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Hosts the bottom navigation, refreshes the stored FCM token on each start and may ask a reader
 * for a Play review.
 */
class MainActivity : AppCompatActivity()
{

    private lateinit var _binding: ActivityMainBinding

    private val _db = Firebase.firestore

    private val _mAuth = FirebaseAuth.getInstance()

    private  val _mainUtilityClass = MainUtility()


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        //check if a fcm token does exist
        checkForFcmToken()

        //check if user has an active subscription ONLY if user is available(is non-null)
        GlobalScope.launch(Dispatchers.Main) {
            // Dispatchers.Main posts this block, so it runs after onCreate returns; signed-out
            // users skip the account check.
            val currentUser = _mAuth.currentUser
            if (currentUser != null)
                _mainUtilityClass.checkIfUserAccountIsActive(currentUser.uid, this@MainActivity)
        }

        //variables
        _binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(_binding.root)

        val navView: BottomNavigationView = _binding.navView

        // Must come after setContentView, since the nav host fragment is looked up in the inflated
        // layout.
        val navController = findNavController(R.id.nav_host_fragment_activity_main)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home, R.id.navigation_dashboard
            )
        )

        // Home and dashboard are top-level, so the action bar shows no Up arrow on them.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)


        //request google play review/google play rating system
        //do it here once when this activity starts
        val bookHasBeenOpenedSharedPreference = getSharedPreferences("BOOK_HAS_BEEN_OPENED", Context.MODE_PRIVATE) //hold info
        // Shown on every start once a book has been opened, until the rated flag is set;
        // dismissing the dialog leaves the flag unset, so it appears again next launch.
        if (bookHasBeenOpenedSharedPreference.getBoolean("opened", false) && !bookHasBeenOpenedSharedPreference.getBoolean("user_already_rated_app" , false))
        {
            AlertDialog.Builder(this).setTitle("Maoni & Ushauri").setMessage("Tafadhali tumia dakika moja kutoa maoni au ushauri kuhusu app yetu")
                .setPositiveButton("Andika maoni"){_,_ -> openGooglePlayReviewDialog(bookHasBeenOpenedSharedPreference)}//rate/review app via google play
                .create().show()
        }

    }


    /**
     * The flag is set before the request, so a failed or unshown review flow never brings the
     * prompt back.
     */
    private fun openGooglePlayReviewDialog(bookHasBeenOpenedSharedPreference: SharedPreferences)
    {
        //mark the app as rated before requesting the review
        bookHasBeenOpenedSharedPreference.edit().putBoolean("user_already_rated_app", true).apply()

        //setup google play app review stuffs
        val manager = ReviewManagerFactory.create(this)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(this,reviewInfo).addOnCompleteListener {}//result ignored
            }
        }

    }

    //check for fcm token everytime app opens here on this main activity
    private fun checkForFcmToken()
    {
        // Runs on every start; Firestore is written only when the token changed and a user
        // document id is saved.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->

                if (!task.isSuccessful) {//if task fails, just return
                    return@OnCompleteListener
                }

                //get the new fcmtoken here, M8
                val fcmNewToken = task.result


                val mySubscriptionSharedPreference = MainUtility().getMySubscriptionSharedPreference(this)
                val mySavedFcmToken = mySubscriptionSharedPreference.getString("my_fcm_token", null)

                //check here if fcm token differs from the one saved in shared preference
                if (fcmNewToken != mySavedFcmToken && fcmNewToken != null)
                {

                    // With no document id, the token is not saved locally either, so the next
                    // start compares and tries again.
                    val myFirestoreDocumentId = mySubscriptionSharedPreference.getString("my_firestore_document_id", null)
                    if (myFirestoreDocumentId != null){

                        //only update firestore if our firestore document exists
                        val fcmTokenPathInfo = mapOf(//create map here
                            "fcmtokenexists" to true,
                            "fcmtoken" to fcmNewToken
                        )
                        _db.collection(_mainUtilityClass.FIRESTORE_USERS_COLLECTION_NAME)
                            .document(myFirestoreDocumentId)
                            .update(fcmTokenPathInfo)

                        //by updating the firestoredatabase -> update the sharedpreference too
                        mySubscriptionSharedPreference.edit().putString("my_fcm_token" , fcmNewToken).apply()

                    }

                }

            })
    }


}
