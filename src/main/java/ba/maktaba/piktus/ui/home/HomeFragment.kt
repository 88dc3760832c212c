/*
 * Shows a book catalogue from a Firestore collection in a paged two-column grid or, when offline,
 * a list of epub files already saved on the device. Online pages come from a query that takes
 * books older than a stored insert-date cursor, newest first, ten at a time. Parsing each book
 * moves that cursor, and a scroll listener asks for the next page when the list reaches its
 * bottom. Tapping an online book opens a dialog to read a saved copy or download it from Firebase
 * Storage, but only while the subscription has not expired. The options menu adds title search,
 * the offline list, logout, subscription status, store feedback and support.
 */
package ba.maktaba.piktus.ui.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ba.maktaba.piktus.R
import ba.maktaba.piktus.LOGIN.LoginActivity
import ba.maktaba.piktus.UTILITY.MainUtility
import ba.maktaba.piktus.UTILITY.ucwords
import ba.maktaba.piktus.databinding.FragmentHomeBinding
import ba.maktaba.piktus.ui.dashboard.SharedFragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.storage.FirebaseStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeFragment : Fragment() {

    /**
     * View binding that exists only between onCreateView and onDestroyView; it is nulled
     * afterwards so the fragment does not keep the old view tree.
     */
    private var _binding: FragmentHomeBinding? = null

    /**
     * Non-null view of _binding; reading it outside the view lifecycle throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    //adapter for the online books list
    lateinit var BOOK_LIST_ADAPTER: BookAdapter


    //utility class
    val mainUtilityClass = MainUtility()

    //firebase database
    val db = Firebase.firestore
    /**
     * Paging cursor in epoch milliseconds. Queries fetch only books whose dateinserted is strictly
     * below it, and addDataToBookObject moves it to each parsed book's date.
     */
    private var FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE: Long = System.currentTimeMillis()
    /**
     * Kept above FIRESTORE_CURRENT_RUNNING_QUERY because Kotlin initialises properties in order,
     * and that initialiser reads db, this value and the cursor.
     */
    private var BOOK_CATEGORY_TO_FETCH: Int = 0 //0 == load all, 1 == load free


    //query for fetching books
    var FIRESTORE_CURRENT_RUNNING_QUERY = loadNextBooksFromRecyclerViewLazyLoading()

    /**
     * Firebase session that is signed out together with the Google client on logout.
     */
    private val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Built in onCreateView from the project's web client id; it requests an ID token and the
     * email address.
     */
    private lateinit var gso: GoogleSignInOptions

    //recylerview
    private lateinit var recyclerView: RecyclerView
    /**
     * Its spinner doubles as the loading indicator for every network load, and a pull on it
     * reloads everything from the newest book.
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mGoogleSignInClient: GoogleSignInClient


    /**
     * Attaches the infinite-scroll pager. Each time the list settles at its bottom it fetches the
     * next ten books older than the cursor and appends them to the current adapter.
     */
    private fun recyclerViewScrolledToBottomLoadNewBooks() {
        // One paging listener at a time, however often the list is reloaded.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // canScrollVertically(1) is false only when nothing is left below. Checking for
                // the idle state as well means one load per stop rather than one per scroll frame.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) {
                            try {
                                swipeRefreshLayout.isRefreshing = true
                                // The query is rebuilt here, so it uses the cursor left by the
                                // last parsed book. If a page ended at date 500, this fetches
                                // books dated below 500.
                                val nextPageBooks = loadNextBooksFromRecyclerViewLazyLoading().get().await()
                                // An empty page means the oldest book has been reached, so the
                                // user gets a toast instead of new rows.
                                if (!nextPageBooks.isEmpty) {
                                    nextPageBooks.forEach { book ->
                                        val bookData = book.data
                                        //add new books to this adapter
                                        BOOK_LIST_ADAPTER.insertNewBook(addDataToBookObject(bookData))
                                    }
                                } else {
                                    Toast.makeText(
                                        context,
                                        "Hakuna vitabu zaidi vilivopatikana",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                swipeRefreshLayout.isRefreshing = false

                            } catch (e: Exception) {
                                // Clears the spinner on failure too, so a failed page does not
                                // leave it running.
                                swipeRefreshLayout.isRefreshing = false
                                withContext(Dispatchers.Main) {
                                    context?.let { Toast.makeText(it, e.message, Toast.LENGTH_LONG).show() }

                                }

                            }

                        }
                    }


                }

            }
        })
    }











    //parse book data into a Book





    internal fun addDataToBookObject(bookData: Map<String, Any?>): Book {
        // Missing or wrongly typed fields fall back to Swahili placeholder text, so a partial
        // document still shows a card.
        val title = bookData["title"] as? String ?: "kitabu"
        val author = bookData["author"] as? String ?: "mwandishi"
        val description = bookData["description"] as? String ?: "maelezo zaidi ya kitabu"
        val book_cover_image_url = bookData["book_cover_image_url"] as? String
            ?: "https://i.pinimg.com/originals/b8/bd/3f/b8bd3f935d3c7270a454da6903096706.jpg"
        // An empty download URL means the book dialog offers no download button.
        val book_download_url = bookData["book_download_url"] as? String ?: ""
        val is_this_book_free = bookData["is_this_book_free"] as? Boolean ?: false

        // Unlike the other fields this cast has no fallback. A document without a Long
        // dateinserted throws, and the exception goes to the caller's catch, which stops parsing
        // that page.
        FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE = bookData["dateinserted"] as Long

        // Title, author and description are passed through ucwords for display; the URLs are
        // passed through unchanged.
        return Book(
            title.ucwords(),
            author.ucwords(),
            description.ucwords(),
            book_cover_image_url,
            book_download_url,
            is_this_book_free
        )


    }










    //show data to user
    private suspend fun showBooksToUser() {
        // Runs FIRESTORE_CURRENT_RUNNING_QUERY once and replaces the adapter with the results. It
        // serves both the first page after a reload and the search results.
        try {

            swipeRefreshLayout.isRefreshing = true

            val querySnapshot = FIRESTORE_CURRENT_RUNNING_QUERY.get().await()

            if(!querySnapshot.isEmpty){
                val booksList = mutableListOf<Book>()

                querySnapshot.forEach { document ->
                    //parse books data
                    val bookData = document.data
                    // Each parse also moves the paging cursor, so after this loop the cursor holds
                    // the oldest date in the result.
                    val newBook = addDataToBookObject(bookData)
                    booksList.add(newBook)
                }

                // A new adapter is built on every call, and the scroll pager later appends to
                // whichever adapter this field holds.
                BOOK_LIST_ADAPTER = booksList.let {
                    BookAdapter(it) { epubBook ->

                        if(!mainUtilityClass.thisUserAccountHasExpiredAlready(requireContext())){
                            // The dialog shows the book's upper-cased title and its description.
                            // Its positive button depends on whether a local copy exists.
                            val alertDialogBuilder = AlertDialog.Builder(context)
                            val dialogTitle = epubBook.title.uppercase(Locale.ROOT)

                            alertDialogBuilder.setTitle(dialogTitle)
                            alertDialogBuilder.setMessage(epubBook.description)

                            //DETECT IF YOU HAVE FILE SAVED ON DEVICE OR
                            //YOU NEED TO DOWNLOAD FIRST
                            val epubBookCompleteFileLocation =
                                context?.let {
                                    // The expected local path is derived from the book title
                                    // alone, so a book is matched to its saved file only by title.
                                    mainUtilityClass.epubFileLocationOnDevice(
                                        epubBook.title,
                                        it
                                    )
                                }

                            //detect if this epub book is saved on device or not
                            val epubFile = epubBookCompleteFileLocation?.let { File(it) }
                            // A null path means there was no context. The dialog then still shows,
                            // but with no action button.
                            if (epubFile != null) {
                                // A saved copy gets a read button. Otherwise a download button
                                // appears only when a download URL is present, and if neither
                                // applies the dialog only shows information.
                                if (epubFile.exists()) {
                                    //this book is saved on device
                                    alertDialogBuilder.setPositiveButton("SOMA") { dialog, _ ->
                                        //read the epub book
                                        context?.let {
                                            mainUtilityClass.openEpubBook(
                                                it,
                                                epubBook.title
                                            )
                                        }
                                    }
                                } else if (epubBook.book_download_url != "") {
                                    //this epub does not exists on device, download it
                                    alertDialogBuilder.setPositiveButton("PAKUA") { dialog, _ ->
                                        CoroutineScope(Dispatchers.Main).launch {
                                            // Runs on the main dispatcher because the download
                                            // updates a progress dialog and toasts; the storage
                                            // call itself is awaited, so it suspends without
                                            // blocking the thread.
                                            downloadBookWithFirebaseStorage(
                                                epubBook.book_download_url,
                                                epubBook.title
                                            )
                                        }

                                    }

                                }

                            }

                            // Create and show the alert dialog
                            val alertDialog = alertDialogBuilder.create()
                            alertDialog.show()

                        }else{
                            // An expired account gets the subscription purchase dialog from the
                            // shared model instead of the book dialog.
                            sharedFragment.showSubscriptionDialog().show()
                        }





                    }

                }

                // Swapping the adapter drops the old list, so a reload or a search starts fresh
                // rather than appending.
                recyclerView.adapter = BOOK_LIST_ADAPTER


            }else{
                // An empty result, from a search or from the first page, is reported in a dialog;
                // the old adapter stays on screen.
                context?.let {
                    mainUtilityClass.quickAlertDialog("Hakuna vitabu vilivopatikana",
                        it)
                }
            }

            swipeRefreshLayout.isRefreshing = false


        }catch (e : Exception){
            // Firestore failures, including the missing-date cast, are shown in a dialog with the
            // exception message.
            swipeRefreshLayout.isRefreshing = false
            context?.let {
                mainUtilityClass.quickAlertDialog(e.message.toString(),
                    it)
            }


        }



    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////







    //set the recylerview list data using FIRESTORE_CURRENT_RUNNING_QUERY
    internal fun displayRecylerViewData() {

        // The spinner is turned on right away, before the coroutine is dispatched, so it shows at
        // once.
        swipeRefreshLayout.isRefreshing = true
        GlobalScope.launch(Dispatchers.Main) {
            //task that needs to  be performed from this coroutine scope
            showBooksToUser()

        }

    }



    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    internal fun loadNextBooksFromRecyclerViewLazyLoading(): Query {
        // Builds the page query from the current cursor and category. Category 1 adds a filter for
        // free books only.
        return if (BOOK_CATEGORY_TO_FETCH == 1) {
            // Equality on is_this_book_free combined with a range and order on dateinserted is a
            // composite query, so Firestore needs a matching composite index for this branch.
            db.collection("maktaba-books")
                            .whereLessThan("dateinserted", FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE)
                            .whereEqualTo("is_this_book_free", true)
                            .orderBy("dateinserted", Query.Direction.DESCENDING)
                            .limit(10L)

        } else {
            // Both branches sort newest first and cap each page at ten documents.
            db.collection("maktaba-books")
                .whereLessThan("dateinserted", FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE)
                .orderBy("dateinserted", Query.Direction.DESCENDING)
                .limit(10L)

        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private fun loadBooksFromCustomConfig() {
        // Resetting the cursor to the current time makes the first page start from the newest
        // book, whatever paging or searching happened before.
        FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE = System.currentTimeMillis()
        FIRESTORE_CURRENT_RUNNING_QUERY = loadNextBooksFromRecyclerViewLazyLoading()
        displayRecylerViewData()

    }

    /**
     * Activity-scoped model, shared with other fragments of the same activity, that handles
     * billing and the subscription dialog.
     */
    lateinit var sharedFragment: SharedFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Scoping the provider to requireActivity() means every fragment that asks for this class
        // gets the same instance.
        sharedFragment = ViewModelProvider(requireActivity()).get(SharedFragment::class.java)

        context?.let { act ->
            activity?.let {
                //fetch all subscriptions available
                sharedFragment.setupBillingClient(act, it)
            }

        }
        // The Google client is built here because only logout uses it, and it needs an activity.
        activity?.run {
            gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        }

        recyclerView = binding.recylerView
        recyclerView.setHasFixedSize(true)

        swipeRefreshLayout = binding.swipeToRefresh
        // A pull-to-refresh resets the category to all books and reloads, which also resets the
        // cursor when online.
        swipeRefreshLayout.setOnRefreshListener {

            this.BOOK_CATEGORY_TO_FETCH = 0
            loadBooksAccordingToOnlineOrOfflineState()
        }

        //LOAD THE BOOKS UPON QUERY CONFIG
        loadBooksAccordingToOnlineOrOfflineState()

        //show the options menu
        setHasOptionsMenu(true)


        return root
    }

    /**
     * Picks the online grid or the offline list. A null context gives a null isOnline, which is
     * treated as offline.
     */
    private fun loadBooksAccordingToOnlineOrOfflineState() {
        val isOnline = context?.let { mainUtilityClass.isOnline(it) }

        if (isOnline == true) {
            // The grid replaces the linear layout that the offline list sets.
            recyclerView.layoutManager = context?.let { GridLayoutManager(it, 2) }
            // Removes the divider that the offline list adds at index 0, so it does not appear
            // between grid cells.
            if (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
            loadBooksFromCustomConfig()
            // Attaches the pager after the first load is started. The load runs in a coroutine, so
            // the listener is in place before the results arrive.
            recyclerViewScrolledToBottomLoadNewBooks()
        } else {
            //load offline books
            loadBooksSavedOnDevice()

        }
    }

    /**
     * Lists the .epub files in the app's epub folder and shows them in the offline list.
     */
    private fun loadBooksSavedOnDevice() {

        val downloadedBooksPath =
            context?.let { mainUtilityClass.locationForAllEpubFiles(it) }
        val file = File(downloadedBooksPath)

        // listFiles returns null when the path is not a readable directory, for example before any
        // download; an empty folder gives an empty array instead.
        val downloadedBooks = file.listFiles { _, name ->
            name.endsWith(".epub")
        }

        if (downloadedBooks != null) {

            loadBooksWhenOffline(downloadedBooks)

        } else {
            Toast.makeText(
                context,
                "Tafadhali pakua kwanza vitabu",
                Toast.LENGTH_LONG
            ).show()

        }

    }


    /**
     * Downloads a Storage object to the epub folder, naming it after the book title plus the
     * remote file's extension, while a modal progress dialog is shown.
     */
    suspend fun downloadBookWithFirebaseStorage(
        firebaseBookFullUrl: String,
        customFileNameWithoutExtension: String
    ) {
        val progressDialog = ProgressDialog(context)

        try {

            val downloadedBooksPath =
                context?.let { mainUtilityClass.locationForAllEpubFiles(it) }

            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.getReferenceFromUrl(firebaseBookFullUrl)
            val fileNameOnline = storageRef.name

            // The extension is whatever follows the last dot of the remote name, or empty if there
            // is no dot. For book.epub this gives epub.
            val extension =
                fileNameOnline.substringAfterLast(".", "") //should return epub

            val customFileNameWithExtension = "$customFileNameWithoutExtension.$extension"
            // Adding and then removing the extension gives back the title, upper-cased: "kitabu"
            // with "epub" becomes "kitabu.epub", then "KITABU".
            val epubBookFileName =
                customFileNameWithExtension.removeSuffix(".$extension").uppercase(Locale.ROOT)


            progressDialog.setTitle(epubBookFileName)
            progressDialog.setMessage("Downloading...")
            // Not cancellable, so the user cannot leave the dialog while getFile is awaited; it is
            // dismissed on both success and failure.
            progressDialog.setCancelable(false)
            progressDialog.show()


            // The local name must match what epubFileLocationOnDevice later derives from the
            // title, or the book dialog will keep offering the download.
            val localFile = File("$downloadedBooksPath/$customFileNameWithExtension")
            storageRef.getFile(localFile).await()


            Toast.makeText(
                context,
                "Kitabu kimepakuliwa kikamilifu",
                Toast.LENGTH_LONG
            ).show()

            progressDialog.dismiss()

        } catch (e: Exception) {

            progressDialog.dismiss()
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Turns saved epub files into a name-sorted list with an Open or Delete dialog per row, and
     * switches the RecyclerView to a linear layout with dividers.
     */
    private fun loadBooksWhenOffline(downloadedBooks: Array<File>) {

        // The display name is the file name minus .epub, the same title that openEpubBook is given
        // later.
        val offlineBooksLocations = downloadedBooks.map {
            BookAndPath(
                it.name.removeSuffix(".epub"),
                it.absolutePath,
            )
        }.sortedBy { it.name } //sort books by name

        val bookAndPathArray = offlineBooksLocations.toTypedArray()

        val options = arrayOf<CharSequence>(
            "Open", "Delete"
        )


        val offlineBooksAdapter =
            OfflineBooksAdapter(bookAndPathArray) { book_ ->


                val builder = AlertDialog.Builder(requireContext())
                    .setTitle("Choose an option")

                // The chosen item is mapped back to its label through the options array, so the
                // labels and the comparisons below must stay in step.
                builder.setItems(options) { dialog, which ->
                    // which -> index of the button the user has clicked starting from 0
                    val buttonClicked = options[which].toString()

                    if (buttonClicked == "Open") {
                        context?.let {
                            mainUtilityClass
                                .openEpubBook(it, book_.name)
                        }

                    } else if (buttonClicked == "Delete") {

                        try {
                            // Deletion is built from filesDir/epub and the book name: it removes
                            // both <name>.epub and a same-named folder with all its contents.
                            val bookLocationOnDevice: String =
                                (context?.filesDir).toString() + "/epub/" + book_.name

                            val epubCompleteBookFile = File("$bookLocationOnDevice.epub")
                            val epubBookImageFolderAndJSONFile = File(bookLocationOnDevice)

                            epubCompleteBookFile.delete()
                            epubBookImageFolderAndJSONFile.deleteRecursively()
                            // Reloads from disk so the deleted book disappears from the list.
                            loadBooksSavedOnDevice()


                        } catch (e: Exception) {
                            e.message?.let {
                                Toast.makeText(
                                    context,
                                    it,
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                        }


                    }


                }
                builder.show()
            }


        recyclerView.adapter = offlineBooksAdapter
        // Added only when none exists, since repeated offline loads would otherwise stack
        // dividers.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.layoutManager = LinearLayoutManager(context)

    }


    /**
     * Drops the binding but keeps the RecyclerView and refresh layout fields, so they still point
     * at the old views until onCreateView runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    //add search button and logout
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.app_bar_menu_options_epub, menu)
        // The search field is the action view of the search menu item.
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            //search books by title
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Search runs only when online; offline, the submit is ignored.
                context?.let {
                    if (mainUtilityClass.isOnline(it)) {
                        // The search lists every match at once, so the date paging stops until
                        // the next full load.
                        recyclerView.clearOnScrollListeners()
                        GlobalScope.launch(Dispatchers.Main) {
                            //task that needs to  be performed from this coroutine scope

                            val bookTitleSetLowerCase = query?.lowercase(Locale.ROOT)
                            // Prefix search on title: the range runs from the lower-cased query to
                            // the query plus U+F8FF, a code point that sorts after most
                            // characters. So "ki" matches "kitabu" but not "Kitabu", since stored
                            // case is kept.
                            FIRESTORE_CURRENT_RUNNING_QUERY = db.collection("maktaba-books")
                                .orderBy("title")
                                .startAt(bookTitleSetLowerCase)
                                .endAt(bookTitleSetLowerCase + "\uf8ff")
                            // Reuses the normal display path. The results replace the list, and
                            // parsing them also moves the paging cursor.
                            displayRecylerViewData()

                        }


                        // Returning false lets the SearchView also perform its default submit
                        // action.
                        return false
                    }

                }

                return false
            }

            // Typing does nothing; only submitting searches.
            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }


        })


    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    private fun logoutGoogleAccount() {
        // Signs out of both Firebase and the Google client, then opens the login screen and
        // finishes this activity so back does not return here.
        mAuth.signOut()
        mGoogleSignInClient.signOut()
        startActivity(Intent(activity, LoginActivity::class.java))
        activity?.finish()
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Each handled item ends at return true; the support item returns early, and unknown items
        // go to the superclass.
        when (item.itemId) {
            R.id.item_offline_books -> {
                loadBooksSavedOnDevice()
            }
            R.id.item_badilisha_akaunti -> {
                logoutGoogleAccount()

            }
            R.id.item_my_subscription_status -> {
                val utility = MainUtility()
                // Expiry time in epoch milliseconds from the subscription preferences, defaulting
                // to 0.
                val subsDate = utility.getMySubscriptionSharedPreference(
                    requireContext())
                    .getLong("expire_date",
                        0L)

                if(!utility.thisUserAccountHasExpiredAlready(requireContext())){
                    // Formatted in the default locale as day-month-year with 24-hour time, so an
                    // expiry of 0 would read as the 1970 epoch adjusted to the local zone.
                    val message = "Mwisho wa subscription yako ni : " + SimpleDateFormat("dd-MM-yyyy HH:mm:ss",
                        Locale.getDefault()).format(Date(subsDate))
                    utility.quickAlertDialog(message, requireContext())
                }else{
                    val message = "Hauna subscription yoyote"
                    utility.quickAlertDialog(message, requireContext())
                }


            }

            R.id.item_maoni_au_ushauri_kuhusu_app -> {
                val uri =
                    Uri.parse("https://play.google.com/store/apps/details?id=ba.maktaba.piktus")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // Targets the store app directly; if it is not installed, startActivity throws
                // ActivityNotFoundException and the catch opens the same page in any handler of
                // the link.
                goToMarket.setPackage("com.android.vending")

                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=ba.maktaba.piktus")
                        )
                    )
                }
            }

            R.id.action_customer_support -> {
                //open whatsapp chat for help
                mainUtilityClass.openWhatsAppChatForHelp(requireContext())
                // Returns at once, so the shared return true below is not reached for this item.
                return true
            }

            else -> return super.onOptionsItemSelected(item)

        }
        return true

    }


}
