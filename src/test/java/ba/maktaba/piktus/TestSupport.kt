package ba.maktaba.piktus

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ba.maktaba.piktus.UTILITY.MainUtility
import com.android.billingclient.api.PlayDeveloperApiServer
import com.android.billingclient.api.PlayStoreStandIn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

const val ACCESS_TOKEN = "operator-access-token"
const val DAY = 24 * 60 * 60 * 1000L

val app: Application
    get() = RuntimeEnvironment.getApplication()

val db: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

val subscriptionPrefs: SharedPreferences
    get() = app.getSharedPreferences("MY_SUBSCRIPTION", Context.MODE_PRIVATE)

/** Runs what the main looper has due now. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, for work that other threads finish (10 s at most). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}

/** Answers the activity's last permission request as a user who taps "Allow" (or "Don't allow") on each. */
fun grantRequestedPermissions(activity: Activity, allow: Boolean = true) {
    idle()
    val request = shadowOf(activity).lastRequestedPermission ?: return
    // the system's permission dialog is not one of the app's screens
    shadowOf(activity).nextStartedActivityForResult
    shadowOf(app).clearNextStartedActivities()
    if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    idle()
}

/** The operator's record that the service is hosted, as the operator adds it. */
fun addHosting() = db.collection("maktaba-hosting")
    .add(mapOf("end_date" to System.currentTimeMillis() + DAY, "google_cloud_access_token" to ACCESS_TOKEN))

/** The account picker's answer to the sign-in intent: the chosen account, or none when cancelled. */
fun pickedAccount(email: String? = "msomaji@example.com") = Intent().putExtra("email", email).putExtra("name", "Msomaji")

/** A Google account signed in to Firebase, as LoginActivity leaves it. */
fun signIn() = FirebaseAuth.getInstance()
    .signInWithCredential(GoogleAuthProvider.getCredential(GoogleSignIn.getSignedInAccountFromIntent(pickedAccount()).result.idToken, null))

fun setOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()

inline fun <reified T : Activity> start(intent: Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent).setup().get().also { idle() }

/** A signed-in user with the service hosted, on the main screen, as on the first start after sign-up. */
fun mainScreen(): MainActivity {
    addHosting()
    signIn()
    return start<MainActivity>()
}

/**
 * Subscribes through the app's own flow: the test's purchase reaches the app through billing, the
 * app checks it with the Play Developer API stand-in and the account check stores the new expiry.
 */
fun subscribe(sku: String = "mwezi_1_bk") {
    PlayDeveloperApiServer(ACCESS_TOKEN).use { api ->
        System.setProperty("androidpublisher.url", api.url)
        PlayStoreStandIn.purchase(sku)
        waitUntil { !MainUtility().thisUserAccountHasExpiredAlready(app) }
    }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** The activities started since the last call, by class name (or action, for another app's). */
fun started(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
    .map { it.component?.className ?: it.action!! }.toList().reversed()

/** The texts that [root] shows, in order. */
fun shownTexts(root: View): List<String> = when {
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString())
    root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else -> emptyList()
}

/** A storage object as the operator uploads it, below the folder the Storage stand-in serves. */
fun upload(path: String, bytes: ByteArray, title: String? = null) {
    val file = File(System.getProperty("firebase.storage.dir"), "other-projects-67917.appspot.com/$path")
    file.parentFile!!.mkdirs()
    file.writeBytes(bytes)
    title?.let { File(file.path + ".metadata").writeText("title=$it\n") }
}

/** An e-book of the catalogue, as the operator adds it. */
fun addBook(title: String, dateInserted: Long, downloadUrl: String = "") = db.collection("maktaba-books").add(mapOf(
    "title" to title, "author" to "mwandishi", "description" to "kuhusu $title", "book_cover_image_url" to "",
    "book_download_url" to downloadUrl, "is_this_book_free" to false, "dateinserted" to dateInserted))

/** The book list of the screen that the main activity shows. */
fun bookList(main: MainActivity): androidx.recyclerview.widget.RecyclerView = main.findViewById(R.id.recylerView)

/** Pulls the shown book list down to refresh it. */
fun pullToRefresh(main: MainActivity) {
    val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
    SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(refresh).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
    idle()
}

/** Submits [query] in the app bar's search. */
fun search(main: MainActivity, query: String) {
    val item = main.findViewById<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.action_search)
    item.expandActionView()
    (item.actionView as androidx.appcompat.widget.SearchView).setQuery(query, true)
    idle()
}

/** The signed-in user's document in maktaba-users. */
fun userDocument() = db.collection("maktaba-users")
    .whereEqualTo("uid", FirebaseAuth.getInstance().currentUser!!.uid).get().result.single()

fun tapBook(main: MainActivity, position: Int) {
    bookList(main).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
}

/** An EPUB with a content.opf (manifest and spine) and one xhtml file per chapter, in spine order. */
fun epub(chapters: List<String>, toc: Boolean = false): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    java.util.zip.ZipOutputStream(out).use { zip ->
        fun put(name: String, text: String) {
            zip.putNextEntry(java.util.zip.ZipEntry(name))
            zip.write(text.toByteArray())
        }
        put("mimetype", "application/epub+zip")
        put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf"><manifest>""" +
            chapters.joinToString("") { """<item id="$it" href="$it.xhtml" media-type="application/xhtml+xml"/>""" } +
            "</manifest><spine>" + chapters.joinToString("") { """<itemref idref="$it"/>""" } + "</spine></package>")
        chapters.forEach { put("OEBPS/$it.xhtml", "<html><body><p>Sura $it</p></body></html>") }
        if (toc) put("OEBPS/toc.xhtml", "<html><body><p>Yaliyomo</p></body></html>")
    }
    return out.toByteArray()
}

/** Flings [list] to its end and lets it come to rest, as a reader does. */
fun scrollToEnd(list: androidx.recyclerview.widget.RecyclerView) {
    // the frame that lays the list out first
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    list.fling(0, 20_000)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
    // the next page is fetched from a background dispatcher, which hands back to the main thread
    repeat(50) {
        Thread.sleep(10)
        idle()
    }
}

/** The titles that [list]'s rows show, in order. */
fun titles(list: androidx.recyclerview.widget.RecyclerView): List<String> {
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
    return (0 until adapter.itemCount).map { position ->
        val row = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(row, position)
        (row.itemView.findViewById<TextView>(R.id.book_name) ?: row.itemView as TextView).text.toString()
    }
}

/** [seconds] of silent MP3 (MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono: 417-byte frames of 1152 samples). */
fun mp3(seconds: Int): ByteArray {
    val frame = ByteArray(417).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC4.toByte()
    }
    val frames = seconds * 44_100 / 1152 + 1
    return ByteArray(frames * frame.size) { frame[it % frame.size] }
}

/** An audio book of the catalogue, as the operator adds it. */
fun addAudioBook(title: String, chapters: Long, dateInserted: Long = 1000) = db.collection("maktaba-sauti-books").add(mapOf(
    "title" to title, "author" to "msimulizi", "description" to "kuhusu $title", "book_cover_image_url" to "",
    "latest_uploaded_chapter" to chapters, "dateinserted" to dateInserted))
