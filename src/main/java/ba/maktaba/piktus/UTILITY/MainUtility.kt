/*
 * Keeps a device-side copy of the signed-in user's subscription state and offers helpers for
 * connectivity, help contact, dialogs and locating or opening stored books.
 * checkIfUserAccountIsActive queries Firestore for hosting entries whose end_date is later than
 * this instance's timestamp, then looks up the user's document by uid. If that document is absent,
 * it creates one and checks again. It writes the expiry, ids and token into the "MY_SUBSCRIPTION"
 * preferences, which thisUserAccountHasExpiredAlready later reads without any network call. Book
 * helpers build paths under filesDir, and openEpubBook extracts an .epub archive once into a
 * same-named folder that it hands to the reader activity.
 */
package ba.maktaba.piktus.UTILITY

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.widget.Toast

import ba.maktaba.piktus.EPUB.READER.EpubReaderActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import java.io.File

import kotlinx.coroutines.tasks.await

import net.lingala.zip4j.ZipFile

class MainUtility {
    private val mAuth: FirebaseAuth
    private val db: FirebaseFirestore
    private lateinit var mySubscriptionSharedPreference : SharedPreferences
    /**
     * Captured once when the instance is created, so every expiry comparison in this class uses
     * this same instant, and a long-lived instance compares against an ever older time.
     */
    private val currentTimestamp = System.currentTimeMillis()
    val FIRESTORE_USERS_COLLECTION_NAME = "maktaba-users"

    init {
        db = Firebase.firestore
        mAuth = FirebaseAuth.getInstance()
    }

    /**
     * Both the online check, which writes, and the offline expiry check, which reads, go through
     * this one private store.
     */
    @SuppressLint("CommitPrefEdits")
    fun getMySubscriptionSharedPreference(context : Context): SharedPreferences {
       return context.getSharedPreferences("MY_SUBSCRIPTION", Context.MODE_PRIVATE)
    }

    //check for account expire date
    suspend fun checkIfUserAccountIsActive(uid: String, context: Context): Boolean {
        // Any failure in the queries, the casts or the exceptions thrown below lands in the catch,
        // which returns false, so callers see only "inactive", never the reason.
        try {
            mySubscriptionSharedPreference = getMySubscriptionSharedPreference(context)
            val myEditor = mySubscriptionSharedPreference.edit()
            //first of all list all services that are using this database
            val listServicesUsingThisDatabase = db.collection("maktaba-hosting")
                .whereGreaterThan("end_date", currentTimestamp).get()
                .await()
            //check if there are some services using this database is this not empty
            if (!listServicesUsingThisDatabase.isEmpty) {
                //now check the account of a user which is currently logged in on the device
                val checkingIfUserCurrentlyAuthenticatedExistsInDatabase =
                    db.collection(FIRESTORE_USERS_COLLECTION_NAME)
                        .whereEqualTo("uid", uid).get().await()
                //check if user accunt exist
                if (!checkingIfUserCurrentlyAuthenticatedExistsInDatabase.isEmpty) {
                    //grab the access token of the first active service
                    val mToken: String =
                        listServicesUsingThisDatabase.map { it.data }[0]["google_cloud_access_token"] as String
                    // Only the first matching user document is used if several share the same uid.
                    val accountData =
                        checkingIfUserCurrentlyAuthenticatedExistsInDatabase.map { it.data }[0]
                    val userDocumentId =
                        checkingIfUserCurrentlyAuthenticatedExistsInDatabase.map { it.id }[0]
                    //get user expire date
                    val userAccountExpireDate = accountData["account_ends_on"] as Long
                    // The four values are staged on one editor and written together by the apply()
                    // at the end of this chain, without waiting for the write to reach disk.
                    myEditor.putLong(
                        "expire_date",
                        userAccountExpireDate
                    )
                    myEditor.putString(
                        "my_authentication_uid",
                        mAuth.currentUser?.uid
                    )
                    myEditor.putString(
                        "my_firestore_document_id",
                        userDocumentId
                    )
                    myEditor.putString(
                        "google_cloud_access_token",
                        mToken
                    ).apply()
                    // Example: account_ends_on 1_700_000_100_000 against a currentTimestamp of
                    // 1_700_000_000_000 returns true; equal values return false.
                    return userAccountExpireDate > currentTimestamp
                } else {
                    //get the currently authenticated account
                    val currentAccount =
                        mAuth.currentUser ?: throw Exception("Tafadhali jaribu tena")
                    //register this account in our firestore, already expired
                    val userCreateAccount = hashMapOf(
                        "uid" to currentAccount.uid,
                        "name" to currentAccount.displayName,
                        "email" to currentAccount.email,
                        "profile_picture" to currentAccount.photoUrl,
                        "account_ends_on" to currentTimestamp
                    )
                    //await throws if the account could not be added
                    db.collection(FIRESTORE_USERS_COLLECTION_NAME).add(userCreateAccount).await()
                    // The new document's end date equals the timestamp, so a new user always
                    // starts inactive; checking again stores its preferences as for an existing account.
                    return checkIfUserAccountIsActive(uid, context)
                }

            } else {
                //there are no services using this engine stop here
                myEditor.putLong("expire_date", 0)
                // Storing 0 makes thisUserAccountHasExpiredAlready report the account as expired
                // on later offline checks. The exception that follows is caught below and turned
                // into false.
                myEditor.apply()
                throw Exception("Huduma katika app hii imepata hitilafu")
            }
        } catch (e: Exception) {
            //something went wrong
            return false
        }
    }

    /**
     * The system resolves a view intent for the web link to whatever app handles it. If no
     * activity can take it, startActivity throws and a toast is shown instead.
     */
    fun openWhatsAppChatForHelp(context: Context) {
        val url = "http://api.whatsapp.com/send?phone=+255700000000&text=Tatizo kutoka maktaba app"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "WhatsApp not installed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A dialog needs a live Activity window, so a plain context or a finishing activity only logs.
     * The dialog's single button opens the help chat.
     */
    fun quickAlertDialog(message:String,context: Context){
        // Check if the context is valid before showing the dialog
        if (context is Activity && !context.isFinishing) {
            AlertDialog.Builder(context).setTitle("Taarifa").setMessage(message).setPositiveButton("Tuma ujumbe") { _, _ ->
                openWhatsAppChatForHelp(context)}.create().show()
        } else {
            Log.e("AlertDialog", "Context is not valid or activity is finishing")
        }
    }

    fun logMyCustomErrors(message: String){
        Log.e("MY_CUSTOM_ERRORS", message)
    }


    @SuppressLint("ObsoleteSdkInt")
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val activeNetwork = connectivityManager.getNetworkCapabilities(network);
        if (activeNetwork != null) {
            // connected to the internet
            if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                return true
            } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                return true
            } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                return true
            }
        }
        return false
    }

    /**
     * Builds the path only and does not check that the file exists; a title of "Kitabu" gives
     * filesDir/epub/Kitabu.epub.
     */
    fun epubFileLocationOnDevice(bookTitle:String, context: Context): String {
      return  "${context.filesDir}/epub/${bookTitle}.epub"
    }

    /**
     * mkdir creates just this last folder level. It relies on filesDir already existing and
     * ignores the result.
     */
    fun locationForAllEpubFiles(context: Context): String {
        val path = "${context.filesDir}/epub"
        val dir = File(path)
        if (!dir.exists()){
            dir.mkdir()
        }
     return  dir.absolutePath
    }

    /**
     * The cover sits in a per-title folder. audioBooksMainPath ends with a slash, so the title is
     * joined directly.
     */
    fun locationForAudioBookCoverPhoto(bookTitle:String, context: Context): String  {
        return  audioBooksMainPath(context) + bookTitle + "/cover.jpg"
    }

    fun audioBooksMainPath(context: Context): String {
        return "${context.filesDir}/audiobooks/"
    }

    /**
     * The extracted folder sits beside the archive under the same title. Extraction runs only when
     * that folder is absent, so later opens of the same book skip unzipping.
     */
    fun openEpubBook(context: Context, bookTitle: String){
        try {
            Toast.makeText(context,"Tafadhali subiri..",Toast.LENGTH_SHORT).show()
            val bookFile = epubFileLocationOnDevice(bookTitle,context)
            val extractedBookLocation = "${context.filesDir}/epub/${bookTitle}"
            if (!File(extractedBookLocation).exists()) {
                val zipFile = ZipFile(bookFile)
                zipFile.extractAll(extractedBookLocation)
            }
            val readerIntent = Intent(context, EpubReaderActivity::class.java)
            readerIntent.putExtra("book_name",bookTitle)
            readerIntent.putExtra("extracted_book_location",extractedBookLocation)
            context.startActivity(readerIntent)
        }catch (e:Exception){
            // Exceptions without a message end here with no feedback to the user.
            if (e.message != null){
                Toast.makeText(context, e.message,Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * Works offline from the cached expire_date. The account counts as active only if the value is
     * at least 1 and not earlier than currentTimestamp. A missing value reads as 0, so a device
     * that was never checked counts as expired. Example: stored 1_700_000_100_000 against a
     * timestamp of 1_700_000_000_000 returns false.
     */
    fun thisUserAccountHasExpiredAlready(context: Context): Boolean {
       return try {
            mySubscriptionSharedPreference = getMySubscriptionSharedPreference(context)
            val accountExpiredDate = mySubscriptionSharedPreference.getLong("expire_date",0)
          !(accountExpiredDate >= currentTimestamp && accountExpiredDate >= 1)
        }catch (e:Exception){
            true
        }
    }
}
