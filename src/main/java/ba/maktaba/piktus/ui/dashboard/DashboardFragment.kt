/*
 * Shows audiobooks from the "maktaba-sauti-books" Firestore collection when the device is online,
 * in a two-column grid that pages in older books. When offline it lists the book folders on the
 * device in a one-column list instead. An online load runs from onCreateView through
 * loadBooksAccordingToOnlineOrOfflineState and loadBooksFromCustomConfig into showBooksToUser,
 * which builds a fresh BookAdapter, and a scroll listener then appends further pages.
 * FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE is the paging cursor: addDataToBookObject moves it for
 * every document read, and loadNextBooksFromRecyclerViewLazyLoading reads it. Tapping an online
 * book saves its JSON, fetches its cover if needed and opens AllAudioChapters, while the search
 * box swaps the running query for a title-prefix query.
 */
package ba.maktaba.piktus.ui.dashboard

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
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
import ba.maktaba.piktus.ALL_AUDIO_CHAPTERS.AllAudioChapters
import ba.maktaba.piktus.ALL_AUDIO_CHAPTERS.BookData as Book
import ba.maktaba.piktus.R
import ba.maktaba.piktus.UTILITY.MainUtility
import ba.maktaba.piktus.UTILITY.ucwords
import ba.maktaba.piktus.databinding.FragmentDashboardBinding
import ba.maktaba.piktus.ui.home.BookAndPath
import ba.maktaba.piktus.ui.home.OfflineBooksAdapter
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * The list switches between online and offline modes by swapping the adapter, layout manager and
 * divider decoration on the same RecyclerView.
 */
class DashboardFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentDashboardBinding? = null

    lateinit var swipeRefreshLayout : SwipeRefreshLayout
    private lateinit var recyclerView : RecyclerView

    val mainUtilityClass = MainUtility()

    lateinit var sharedFragment : SharedFragment

    /**
     * Read by showBooksToUser. It must be assigned by loadBooksFromCustomConfig or by the search
     * listener before a full load starts.
     */
    lateinit var FIRESTORE_CURRENT_RUNNING_QUERY : Query
    // 0 = all books, 1 = free books only
    private var BOOK_CATEGORY_TO_FETCH : Int = 0
    /**
     * Paging cursor holding the dateinserted of the last document read. Each page asks only for
     * strictly older books: if a page ends with a book dated 1000, the next page asks for
     * dateinserted < 1000.
     */
    private var FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE:Long = System.currentTimeMillis()
    /**
     * Root folder under which every book gets its own subfolder, named from its title with spaces
     * turned into underscores.
     */
    private lateinit var audioBookMainFilePath : String

    /**
     * Rebuilt on every full load. The scroll listener appends pages into whichever adapter was
     * built last.
     */
    lateinit var BOOK_LIST_ADAPTER : BookAdapter

    val db = Firebase.firestore

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        _binding = FragmentDashboardBinding.inflate(inflater, container, false)

        val root: View = binding.root

        // Scoped to the activity, so fragments of the same activity get the same SharedFragment
        // instance.
        sharedFragment = ViewModelProvider(requireActivity()).get(SharedFragment::class.java)
        activity?.let { context?.let { it1 -> sharedFragment.setupBillingClient(it1,it) } }

        recyclerView = binding.recylerView
        recyclerView.setHasFixedSize(true)

        swipeRefreshLayout = binding.swipeToRefresh

        // Pull-to-refresh goes back to all books and repeats the online/offline choice. When
        // online, this also resets the paging cursor.
        swipeRefreshLayout.setOnRefreshListener{
            BOOK_CATEGORY_TO_FETCH = 0
            loadBooksAccordingToOnlineOrOfflineState()
        }

        audioBookMainFilePath = context?.let { mainUtilityClass.audioBooksMainPath(it) }.toString()

        loadBooksAccordingToOnlineOrOfflineState()
        
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)

        return root
    }

    /*
        Load more books when the end of recycler view is reached
    */
    fun loadNextBooksFromRecyclerViewLazyLoading(): Query {

        // Builds the next page: books older than the cursor, newest first, ten at a time. Category
        // 1 adds a filter for free books only. The descending order keeps the cursor moving
        // backwards in time.
        return if (BOOK_CATEGORY_TO_FETCH == 1){
            db.collection("maktaba-sauti-books")
                .whereLessThan("dateinserted",FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE)
                .whereEqualTo("is_this_book_free",true)
                .orderBy("dateinserted", Query.Direction.DESCENDING)
                .limit(10)

        }else{

            db.collection("maktaba-sauti-books")
                .whereLessThan("dateinserted",FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE)
                .orderBy("dateinserted", Query.Direction.DESCENDING)
                .limit(10)
        }
    }

    /**
     * Turns the spinner on at once. The coroutine runs on the main dispatcher, so the await in
     * showBooksToUser suspends without blocking the UI, and that method turns the spinner off.
     */
    fun displayRecylerViewData(){
        swipeRefreshLayout.isRefreshing = true
        GlobalScope.launch(Dispatchers.Main) {
            showBooksToUser()
        }
    }

    /*
        Function below
            - resets the paging date and loads the first page of books
    */
    private fun loadBooksFromCustomConfig() {

        // Resetting the cursor to now makes the first page the newest books. Without this, a
        // reload would carry on from wherever the previous paging stopped.
        FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE = System.currentTimeMillis()
        // Must come before displayRecylerViewData, because showBooksToUser reads this property.
        FIRESTORE_CURRENT_RUNNING_QUERY = loadNextBooksFromRecyclerViewLazyLoading()
        displayRecylerViewData()
    }

    /*
        This function
            - Builds a Book from a firestore document's data
            - Remembers its insert date for paging
    */
    fun addDataToBookObject(
            bookData : Map<String, Any>
    ): Book? {
        // Each field falls back to a fixed default when it is missing or has the wrong type,
        // because the as? cast yields null.
        val bookTitle = bookData["title"] as? String ?: "kitabu"
        val bookAuthor =  bookData["author"] as? String ?: "mwandishi"
        val bookDescription = bookData["description"] as? String ?: "maelezo zaidi ya kitabu"
        val bookCoverImageUrl = bookData["book_cover_image_url"] as? String ?: "https://i.pinimg.com/originals/b8/bd/3f/b8bd3f935d3c7270a454da6903096706.jpg"
        val bookLatestChapter = bookData["latest_uploaded_chapter"] as? Long ?: 0L

        // Side effect that drives paging. Documents arrive newest first, so after a page with
        // dates 900, 800 and 700 the cursor holds 700, and the next query starts below it.
        FIRESTORE_ORDER_QUERY_BOOK_INSERT_DATE = bookData["dateinserted"] as Long

        // Only author and description pass through ucwords. The title is kept unchanged, and later
        // code builds folder names and storage paths from it.
        return Book(title = bookTitle,
                author = bookAuthor.ucwords(),
                description = bookDescription.ucwords(),
                book_cover_image_url = bookCoverImageUrl,
                latest_uploaded_chapter = bookLatestChapter)

    }

    fun saveBookJsonData(book_:Book){
        val bookJsonData = Gson().toJson(book_)

        // A book titled "Kitabu Kipya" gives Kitabu_Kipya/data.json. The file is written only
        // once, and an existing one is never overwritten. This call also creates the book folder
        // that the cover download later writes into.
        File("${audioBookMainFilePath}/${book_.title.replace(" ", "_")}/", "data.json").apply {
            if (!exists()) {
                parentFile?.mkdirs()
                FileOutputStream(this).use { fileOut ->
                    fileOut.write(bookJsonData.toByteArray())
                }
            }
        }
    }

    private suspend fun showBooksToUser(){
        try {
            swipeRefreshLayout.isRefreshing = true
            var booksListQuerySnapshot = FIRESTORE_CURRENT_RUNNING_QUERY.get().await()
            var bookList = ArrayList<Book>()
            // An empty result only shows a toast and leaves the current adapter and list as they
            // were.
            if (!booksListQuerySnapshot.isEmpty) {
                for (document in booksListQuerySnapshot) {
                    val bookData = document.data

                    //Get Book Data
                    var book = addDataToBookObject(bookData)

                    if (book != null){
                        bookList.add(book)
                    }
                }

                // A new adapter replaces the whole list, so earlier pages are dropped on each full
                // load.
                BOOK_LIST_ADAPTER = BookAdapter(bookList) { book ->
                    //Open item if only if user account is not expired
                    var thisAccountHasExpered = mainUtilityClass.thisUserAccountHasExpiredAlready(
                            requireContext()
                    )
                    if (! thisAccountHasExpered){
                        // Cover path is built from the underscored title, matching the folder that
                        // saveBookJsonData and downloadFilesFromFirebaseStorage use.
                        val  coverPhotoFileLocation = context?.let {
                            mainUtilityClass.locationForAudioBookCoverPhoto(
                                    book.title.replace(" ","_"), it
                            )
                        }

                        AlertDialog.Builder(context)
                            .setTitle(book.title.toUpperCase(Locale.ROOT))
                            .setMessage(book.description)
                            .setPositiveButton("Sikiliza"){ _:DialogInterface, _:Int ->

                                saveBookJsonData(book)

                                //Download cover page, if does not exists
                                if(!File(coverPhotoFileLocation!!).exists()){
                                    // The activity opens only after the cover has downloaded. On
                                    // failure the download function has already shown a toast, and
                                    // nothing opens.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        val cover_downloaded = downloadFilesFromFirebaseStorage(
                                            book.title,
                                            "cover.jpg",
                                            "/kava/cover.jpg",
                                            true)
                                        if(cover_downloaded){
                                            // Passes the title with its spaces and
                                            // openbookoffline=false; the offline list passes the
                                            // same key with true.
                                            val startOfflineBookActivity_ = Intent(context, AllAudioChapters::class.java)
                                            startOfflineBookActivity_.putExtra("bookname",book.title)
                                            startOfflineBookActivity_.putExtra("openbookoffline",false)
                                            startActivity(startOfflineBookActivity_)
                                        }

                                    }

                                }else{
                                    val startOfflineBookActivity_ = Intent(context, AllAudioChapters::class.java)
                                    startOfflineBookActivity_.putExtra("bookname",book.title)
                                    startOfflineBookActivity_.putExtra("openbookoffline",false)
                                    startActivity(startOfflineBookActivity_)
                                }


                            }.create().show()
                    }else{
                        sharedFragment.showSubscriptionDialog().show()
                    }

                }

                recyclerView.adapter = BOOK_LIST_ADAPTER

            } else{
                Toast.makeText(context, "Hakuna vitabu zaidi vilivopatikana", Toast.LENGTH_SHORT).show()
            }
            swipeRefreshLayout.isRefreshing = false

        }catch (ex:Exception){
            swipeRefreshLayout.isRefreshing = false
            // The coroutine already runs on the main dispatcher. The context check guards against
            // the fragment having been detached while the query was pending.
            withContext(Dispatchers.Main){
                // The fragment may have left its activity while the books were loading.
                context?.let { Toast.makeText(it,ex.message,Toast.LENGTH_LONG).show() }
                swipeRefreshLayout.isRefreshing = false
            }
        }

    }

    /**
     * Called after each online full load, so the listener from the previous load is dropped before
     * a new one is added.
     */
    private fun recyclerViewScrolledToBottomLoadNewBooks() {
        // One paging listener at a time, however often the list is reloaded.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                //Check whether the list can still scroll down
                val recyclerViewCanScrollDown = recyclerView.canScrollVertically(1)

                // Fires only once scrolling has settled with the list unable to move further down,
                // so each time the user reaches the end at rest asks for one more page.
                if (!recyclerViewCanScrollDown && newState == RecyclerView.SCROLL_STATE_IDLE){

                    CoroutineScope(Dispatchers.IO).launch {
                        // Switches straight back to main, because the spinner, toasts and adapter
                        // inserts touch views.
                        withContext(Dispatchers.Main){

                            swipeRefreshLayout.isRefreshing = true
                            try {
                                // Uses the cursor left by the last document of the previous page,
                                // so pages follow on without overlap.
                                val booksListQuerySnapshot = loadNextBooksFromRecyclerViewLazyLoading().get().await()
                                if (!booksListQuerySnapshot.isEmpty) {

                                    for (document in booksListQuerySnapshot) {
                                        val bookData = document.data

                                        //Get Book Data
                                        var book = addDataToBookObject(bookData)
                                        // Appends each book to the existing adapter, unlike a full
                                        // load, which replaces it.
                                        BOOK_LIST_ADAPTER.insertNewBook(book)
                                    }

                                } else{
                                    Toast.makeText(context, "Hakuna vitabu zaidi vilivopatikana", Toast.LENGTH_LONG).show()
                                }
                                swipeRefreshLayout.isRefreshing = false

                            }catch (ex:Exception){
                                swipeRefreshLayout.isRefreshing = false
                                withContext(Dispatchers.Main){
                                    context?.let { Toast.makeText(it, ex.message, Toast.LENGTH_LONG).show() }
                                }
                            }

                        }
                    }

                }
            }
        })
    }

    private fun loadBooksAccordingToOnlineOrOfflineState() {
        // Online mode uses a two-column grid. It removes the divider that offline mode adds at
        // index 0, so dividers don't show up in the grid.
        if (context?.let { mainUtilityClass.isOnline(it) } == true){
            recyclerView.layoutManager = GridLayoutManager(context, 2)
            if (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
            loadBooksFromCustomConfig()
            // The paging listener is attached right after the first page starts loading.
            recyclerViewScrolledToBottomLoadNewBooks()
        }else{
            loadBooksSavedOnDevice()
        }
    }

    /**
     * Shows an optional non-cancelable progress dialog, fetches the file under the book's storage
     * folder and saves it into the book's local folder. It returns true on success, and on any
     * failure it toasts the message and returns false. The storage path uses the title as given,
     * while the local path uses underscores.
     */
    protected suspend fun downloadFilesFromFirebaseStorage(
            bookName:String,
            nameAndExtensionAfterFileDownload:String,
            firebaseStorageLocationEndPoint:String,
            showLoading: Boolean = true
    ): Boolean {
        // Created even when showLoading is false. Dismissing a dialog that was never shown does
        // nothing.
        val pDialog = ProgressDialog(context)
        try {
            if(showLoading){
                pDialog.setTitle(bookName.uppercase())
                pDialog.setMessage("Tafadhali subiri...")
                pDialog.setCancelable(false)
                pDialog.show()
            }

            val storage = FirebaseStorage.getInstance()
            val gsReference = storage.getReferenceFromUrl("gs://other-projects-67917.appspot.com/maktaba/sauti-app/${bookName}/${firebaseStorageLocationEndPoint}")
            // Writes into the book folder, which must already exist. In the tap flow,
            // saveBookJsonData creates it first.
            gsReference.getFile(File("${audioBookMainFilePath}/${bookName.replace(" ","_")}/${nameAndExtensionAfterFileDownload}")).await()
        }catch (ex:Exception){
            pDialog.dismiss()
            Toast.makeText(context,ex.message,Toast.LENGTH_LONG).show()
            return false
        }
        pDialog.dismiss()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold the destroyed view hierarchy.
        _binding = null
    }

    /*
       Load items saved on phone
   */
    private fun loadBooksSavedOnDevice(){

        // Every entry in the root folder becomes one item, with underscores turned back into
        // spaces and items sorted by name. If listFiles returns null, the adapter is set to null
        // and the list shows nothing.
        var  internalStorageDir =  File("${audioBookMainFilePath}/")
        var filesInItemArray = internalStorageDir.listFiles()?.map {
            BookAndPath(
                it.name.replace("_"," "),
                it.absolutePath
            )
        }?.sortedBy { it.name }?.toTypedArray()

        val openItemOptions = arrayOf("Open","Delete")
        //Display items using recyclerview
        recyclerView.adapter = filesInItemArray?.let { pathsArray->
            OfflineBooksAdapter(pathsArray) { book ->

                AlertDialog.Builder(requireContext())
                    .setTitle("Choose an option")
                    .setItems(openItemOptions) { dialog, which ->
                        when(openItemOptions[which]){
                            "Open"-> {
                                val startOfflineBookActivity = Intent(context,AllAudioChapters::class.java)
                                startOfflineBookActivity.putExtra("bookname",book.name)
                                startOfflineBookActivity.putExtra("openbookoffline",true)
                                startActivity(startOfflineBookActivity)
                            }

                            "Delete"->{
                                try {
                                    // Deletes the whole book folder, including data.json and the
                                    // cover, and then rebuilds the list so the removed book
                                    // disappears.
                                    File("${audioBookMainFilePath}/${book.name.replace(" ", "_")}")
                                        .deleteRecursively()
                                    //Re-Query Audio Books
                                    loadBooksSavedOnDevice()
                                }catch (e:Exception){
                                    e.message?.let { message ->
                                        Toast.makeText(
                                            context,
                                            message,
                                             Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }

                    }
                    .show()
            }
        }

        // The divider is added only when none is present, so repeated offline reloads don't stack
        // dividers.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId){
            R.id.item_offline_books -> {
                // Switches to the on-device list without checking whether the device is online.
                loadBooksSavedOnDevice()
                true
            }else -> {
            return super.onOptionsItemSelected(item)
        }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.app_bar_menu_options_sauti,menu)
        // Submitting text runs the search. Typing alone does nothing.
        val search = menu.findItem(R.id.action_search).actionView as SearchView
        search.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (context?.let { mainUtilityClass.isOnline(it) } == true){
                    // The search lists every match at once, so the date paging stops until the
                    // next full load.
                    recyclerView.clearOnScrollListeners()
                    GlobalScope.launch(Dispatchers.Main) {
                        // Prefix search on title, started at the lowercased query and ended at the
                        // query plus a very high code point. For example, "ki" matches "kitabu"
                        // and "kijana" but not "Kitabu", because the match is case-sensitive.
                        FIRESTORE_CURRENT_RUNNING_QUERY = db.collection("maktaba-sauti-books")
                            .orderBy("title")
                            .startAt(query?.lowercase())
                            .endAt(query?.lowercase() + "\uf8ff")
                        // This query has no limit, so all matches load in one page, and
                        // addDataToBookObject still moves the paging cursor as it reads them.
                        displayRecylerViewData()

                    }
                }

                // Returning false lets SearchView also carry out its own default submit action.
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }

        })
    }
}
