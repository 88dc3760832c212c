/*
 * Shows an extracted EPUB book one chapter at a time in a swipeable WebView. onCreate first checks
 * account expiry, then sets up the WebView and reads per-book preferences. It then calls
 * loadChaptersFromOPF, which builds the spine-ordered chapter list and hands off through
 * openEpubBook to displayBookToUser. Swipes, menu actions and link taps all move through the
 * shared _CURRENT_CHAPTER_USER_IS_VIEWING and the per-book "last_chapter" preference.
 * _sharedPreference must be assigned before anything calls displayBookToUser, because that
 * method's default argument reads it.
 */
package ba.maktaba.piktus.EPUB.READER

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import ba.maktaba.piktus.MainActivity
import ba.maktaba.piktus.R
import ba.maktaba.piktus.UTILITY.MainUtility
import java.io.File
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Needs the Intent extras "book_name" and "extracted_book_location"; the non-null assertions in
 * onCreate throw if either is missing.
 */
class EpubReaderActivity : AppCompatActivity() {

    /**
     * Its _onSwipeLeft and _onSwipeRight callbacks are set in onCreate to step through
     * _ALL_BOOK_CHAPTERS.
     */
    private lateinit var _webView: SwipeWebView
    /**
     * Root of the extracted book; chapter files are resolved against it and must resolve to a path
     * inside it.
     */
    private lateinit var _bookDestinationDirectory: String
    private lateinit var _bookName: String
    /**
     * A preferences file named after the book, so the last chapter, font size and dark-mode flag
     * are kept separately for each book.
     */
    private lateinit var _sharedPreference: SharedPreferences
    /** Empty until the OPF is read, so a book that fails to load swipes to the end-of-book message. */
    private var _ALL_BOOK_CHAPTERS: MutableList<String> = mutableListOf()
    /**
     * Holds a chapter href as written in the OPF, not a full path; swipes find it in
     * _ALL_BOOK_CHAPTERS by exact string match.
     */
    private var _CURRENT_CHAPTER_USER_IS_VIEWING = "0_cover.xhtml"
    private val _mainUtilityClass = MainUtility()

    override fun onCreateOptionsMenu(menu_: Menu): Boolean {
        menuInflater.inflate(R.menu.epub_reader_toolbar, menu_)
        return true
    }

    /**
     * The hint shows the stored size, or "15" when none has been saved yet; the new size is
     * applied at once and also reused on the next onCreate.
     */
    private fun changeBookFontSize(context: Context){
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle("Jaza namba yoyote kukuza ukubwa wa maandishi")
        val editor = _sharedPreference.edit()
        val inputEditText = EditText(context)
        inputEditText.inputType = InputType.TYPE_CLASS_NUMBER
        inputEditText.hint = _sharedPreference.getString("zoom_size","15")
        dialog.setView(inputEditText)
        dialog.setPositiveButton("Ok") { _, _ ->
            // Only a whole number that fits an Int is stored; anything else leaves the size as it is.
            if (inputEditText.text.toString().toIntOrNull() != null){
                val newSize = inputEditText.text.toString()
                // Stored as a string and parsed back in onCreate.
                editor.putString("zoom_size", newSize).apply()
                _webView.settings.defaultFontSize = Integer.parseInt(newSize)
            }
        }

        dialog.show()

    }

    override fun onOptionsItemSelected(item_: MenuItem): Boolean {
        return when (item_.itemId) {
            R.id.action_toggle_dark_mode -> {
                // The flag is read before being flipped, so the night mode chosen below matches
                // the newly stored value.
                val isDarkModeOn = _sharedPreference.getBoolean("dark_mode", false)
                _sharedPreference.edit().putBoolean("dark_mode", !isDarkModeOn).apply()
                if (!isDarkModeOn){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }else{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                // Recreating reruns onCreate, which rereads "dark_mode" into the WebViewClient
                // that injects the dark CSS.
                recreate()
                true
            }
            R.id.action_home->{
                // Prefers OEBPS/toc.xhtml; otherwise falls back to the third spine entry, or the
                // first when the spine is shorter, and stays put when the spine is empty.
                val tocFileName = if (File(_bookDestinationDirectory + "/OEBPS/toc.xhtml").exists()) "toc.xhtml" else _ALL_BOOK_CHAPTERS.getOrNull(2) ?: _ALL_BOOK_CHAPTERS.firstOrNull()
                if (tocFileName != null) displayBookToUser(tocFileName)
                true
            }
            R.id.action_change_font_size->{
                changeBookFontSize(this)
                true
            }
            else -> super.onOptionsItemSelected(item_)
        }
    }


    /**
     * The expiry check runs before any lateinit field is set and returns early, so nothing below
     * runs for an expired account.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epub_reader)

        // REDIRECT USER IF ACCOUNT HAS EXPIRED
        if (_mainUtilityClass.thisUserAccountHasExpiredAlready(this)){
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // Prevent screenshot and screen recording
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        //** IMPORTANT **////////////////////////////////////////////
        //  THE SHARED PREFERENCES BELOW WILL TELL US WHETHER
        //  USER HAS PREVIOUSLY OPENED A DOWNLOADED BOOK OR NOT
        val bookHasPreviouslyBeenOpened = this.getSharedPreferences(
            "BOOK_HAS_BEEN_OPENED",
            Context.MODE_PRIVATE
        )
        // Marks, in a separate app-wide preferences file, that some book has been opened; the flag
        // is not tied to this book.
        bookHasPreviouslyBeenOpened.edit().apply{
            putBoolean("opened", true)
        }.apply()
        ///////////////////////////////////////////////////////////

        _webView = findViewById(R.id.book_web_view)
        // Enable necessary settings
        _webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            allowFileAccess = true
        }
        // Disable long click interactions
        _webView.setOnLongClickListener { true }
        _webView.isLongClickable = false


        // Scrollbar overlays the content outside the padding
        _webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        _webView.isScrollbarFadingEnabled = true // Makes scrollbar fade out when not in use



        // Moves to the next spine entry. With a spine of [a, b, c]: on b, index 1 is less than 2,
        // so c is shown; on c, index 2 is not, so the end toast appears. A current chapter missing
        // from the list gives -1, which also shows the toast.
        _webView._onSwipeLeft = {
                val currentPosition: Int = this@EpubReaderActivity._ALL_BOOK_CHAPTERS.indexOf(this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING) // -1 means the chapter is not in the chapter list
                if (currentPosition >= 0 && currentPosition < this@EpubReaderActivity._ALL_BOOK_CHAPTERS.size - 1) {
                    this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING = this@EpubReaderActivity._ALL_BOOK_CHAPTERS[currentPosition + 1]
                    displayBookToUser(this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING)
                } else {
                    Toast.makeText(this@EpubReaderActivity._webView.context, "Umefika mwisho wa kitabu", Toast.LENGTH_LONG).show()
                }
        }
        // Moves to the previous entry; index 0 (first chapter) and -1 (chapter not in the spine)
        // both show the start-of-book toast.
        _webView._onSwipeRight = {
            val currentPosition: Int = this@EpubReaderActivity._ALL_BOOK_CHAPTERS.indexOf(this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING) // -1 means the chapter is not in the chapter list
            if (currentPosition > 0) {
                this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING = this@EpubReaderActivity._ALL_BOOK_CHAPTERS[currentPosition - 1]
                displayBookToUser(this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING)
            } else {
                Toast.makeText(this@EpubReaderActivity._webView.context, "Upo mwanzo wa kitabu", Toast.LENGTH_LONG).show()
            }
        }


        // get book_name variable from Intent used to start the above activity
         _bookName = intent.getStringExtra("book_name")!!
        // get book_extracted_location variable from the above Intent
         _bookDestinationDirectory = intent.getStringExtra("extracted_book_location")!!
        // Prepare SharedPreferences
         _sharedPreference = getSharedPreferences(_bookName,MODE_PRIVATE)
        // change book zoom size
        val defaultFontSize = _sharedPreference.getString("zoom_size", "15")?.toIntOrNull()
        if (defaultFontSize != null && defaultFontSize > 0) {
            _webView.settings.defaultFontSize = defaultFontSize
        }



        // Captured once per activity instance; the dark-mode menu toggle recreates the activity so
        // this value is refreshed.
        val isDarkModeOn = _sharedPreference.getBoolean("dark_mode", false)
        // Hook into the "url" variable to get current_chapter user is viewing
        _webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url: String = request?.url.toString()
                this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING = url.substringAfterLast("/") // Extract current_chapter
                this@EpubReaderActivity._sharedPreference.edit().apply {       // We'll use current_chapter to .seek() user back to his last opened chapter when user re-opens book
                    putString("last_chapter", this@EpubReaderActivity._CURRENT_CHAPTER_USER_IS_VIEWING)

                }.apply()
                return false // Allow WebView to load the URL
            }
            // Runs after every load because loadDataWithBaseURL replaces the whole document,
            // dropping any style injected earlier.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (isDarkModeOn) injectDarkModeCSS()
            }
        }
        // set title of the activity
        supportActionBar?.title = _bookName.uppercase()




        // Must follow the _sharedPreference assignment, since a successful load ends in
        // displayBookToUser, which reads it.
        loadChaptersFromOPF()     //  open epub file




    }






    /**
     * Checks only that the book's root directory exists; individual chapter files are checked in
     * displayBookToUser.
     */
    private fun openEpubBook() {
        if (!File(_bookDestinationDirectory).exists()) {
            Toast.makeText(
                this,
                "Tafadhali futa hiki kitabu na rudia kupakia upya",
                Toast.LENGTH_LONG
            ).show()
        } else {
            displayBookToUser()
        }
    }


    /**
     * By default resumes the saved "last_chapter", falling back to the current chapter, which is
     * the first spine entry after the OPF loads. The name is tried under OEBPS first, then
     * directly under the root. The chosen file must resolve inside the book directory before
     * anything is saved or shown.
     */
    private fun displayBookToUser(chapterName: String? = _sharedPreference.getString("last_chapter", _CURRENT_CHAPTER_USER_IS_VIEWING) ) {
        val OEBPS = File(_bookDestinationDirectory + "/OEBPS/" + chapterName)
        val xhtmlOutDirectory = File(_bookDestinationDirectory + "/" + chapterName)
        val candidate = if (OEBPS.exists()) OEBPS else xhtmlOutDirectory
        if (!isInsideBookDirectory(candidate)) {
            Toast.makeText(
                this,
                "Tafadhali futa hiki kitabu na rudia kupakia upya",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        _sharedPreference.edit().apply {
            putString("last_chapter", chapterName)
        }.apply()
        _CURRENT_CHAPTER_USER_IS_VIEWING = chapterName.toString()
        // The whole chapter is read into memory. An I/O failure here is caught only on the first
        // display, when the call comes through loadChaptersFromOPF's try block.
        val htmlContentOfFile = candidate.readText()
        // The base URL is the chapter's own folder, so relative image and stylesheet links in the
        // chapter resolve next to it.
        val baseUrl = "file://" + (candidate.parentFile?.absolutePath ?: "") + "/";
        _webView.loadDataWithBaseURL(baseUrl,htmlContentOfFile,"text/html","UTF-8",null)
    }





    /**
     * Canonical paths resolve ".." and symbolic links before comparing. With base /b/book,
     * "../other/x" becomes /b/other/x and is rejected. The trailing separator stops /b/book2 from
     * matching /b/book.
     */
    private fun isInsideBookDirectory(file: File): Boolean {
        val basePath = File(_bookDestinationDirectory).canonicalPath
        val targetPath = file.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath == basePath || targetPath.startsWith(prefix)
    }





    /**
     * Adds a style element to the page head that forces a dark background, light text and link
     * colour, and inverts images.
     */
    internal fun injectDarkModeCSS() {
        val css = """
        (function() {
            var style = document.createElement('style');
            style.innerHTML = `
                body {
                    background-color: #121212 !important;
                    color: #ffffff !important;
                }
                a { color: #bb86fc !important; }
                img { filter: invert(1); } /* Invert images for dark mode */
            `;
            document.head.appendChild(style);
        })();
    """.trimIndent()

        // The null callback means the script's result is ignored.
        _webView.evaluateJavascript(css, null)
    }








    /**
     * Searches depth-first and returns the first file named exactly content.opf, in whatever order
     * listFiles yields. A directory that cannot be listed returns null from listFiles and is
     * skipped.
     */
    private fun findOPFFile(directory: File): File? {
        directory.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                // Recursively search in subfolders
                val foundFile = findOPFFile(file)
                if (foundFile != null) return foundFile
            } else if (file.name == "content.opf") {
                return file // Return the first found content.opf
            }
        }
        return null // Return null if not found
    }



    /**
     * Returns true once the book is parsed and display has started. It returns false, after
     * showing a toast, when no OPF is found or any exception is thrown, including errors raised
     * later during the first display.
     */
    private fun loadChaptersFromOPF(): Boolean {
        try {
            val spineChapters = mutableListOf<String>()
            val itemMap = mutableMapOf<String, String>() // Maps id -> href
            val opfFile = findOPFFile(File(_bookDestinationDirectory))
            if (opfFile != null) {
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                // Read whole, so the file is closed before parsing starts.
                parser.setInput(opfFile.readText().reader())
                var eventType = parser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            val tagName = parser.name

                            // Populate itemMap from <manifest>
                            if (tagName == "item") {
                                // A manifest item without id or href throws here; the outer catch
                                // shows the error and the chapter list is not built.
                                val id = parser.getAttributeValue(null, "id")!!
                                val href = parser.getAttributeValue(null, "href")!!
                                // A repeated id keeps the href of its last occurrence.
                                itemMap[id] = href
                            }
                            // Extract spine order from <spine>
                            else if (tagName == "itemref") {
                                val idref = parser.getAttributeValue(null, "idref")!!
                                // Spine order is kept as idrefs and mapped to file names only
                                // after the whole document is read, so manifest and spine may come
                                // in either order.
                                spineChapters.add(idref)
                            }
                        }
                    }
                    eventType = parser.next()
                }

                // Map spine (id) to actual chapter file names (href)
                _ALL_BOOK_CHAPTERS = spineChapters.mapNotNull { itemMap[it] }.toMutableList()
                // An empty spine throws IndexOutOfBoundsException here and is caught below,
                // leaving the chapter list empty.
                _CURRENT_CHAPTER_USER_IS_VIEWING = _ALL_BOOK_CHAPTERS[0]
                // Opening shows the saved last chapter if there is one, so reopening a book
                // resumes where the reader left off.
                openEpubBook()
            } else {
                Toast.makeText(
                    this,
                    "Tafadhali futa hiki kitabu na rudia kupakia",
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
            return true

        } catch (e: Exception) {
            Toast.makeText(
                this,
                e.message,
                Toast.LENGTH_LONG
            ).show()
            return false
        }
    }




}
