/*
 * Covers the e-book side under Robolectric. Books added with rising timestamps are listed newest
 * first, ten at a time, and pull-to-refresh restarts the paging. A search lists only titles that
 * start with the query. Tapping a book downloads its epub into files/epub and later opens it in
 * EpubReaderActivity, and saved epubs are listed offline or from the menu to open or delete.
 * Storage reads go to a per-test temporary folder named by a system property set before each test.
 */
package ba.maktaba.piktus

import android.app.AlertDialog
import ba.maktaba.piktus.EPUB.READER.EpubReaderActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EbookTest {
    @get:Rule
    val storage = TemporaryFolder()

    @Before
    fun serveStorage() {
        System.setProperty("firebase.storage.dir", storage.root.path)
    }

    /**
     * Saved epubs and their unpacked folders live here.
     */
    private fun epubFolder() = File(app.filesDir, "epub")

    @Test
    fun theCataloguePagesFromTheNewestTenToOlderOnes() {
        for (i in 1..12) addBook("kitabu %02d".format(i), i * 1000L)
        val main = mainScreen()
        val list = bookList(main)
        // Titles are stored in lowercase but shown with each word capitalised.
        assertEquals((12 downTo 3).map { "Kitabu %02d".format(it) }, titles(list))

        scrollToEnd(list)
        // Trace: 12 books give a first page of 12 to 3 and a second page of 2 and 1; a third
        // scroll finds nothing more, shows a toast and leaves 12 items.
        assertEquals((12 downTo 1).map { "Kitabu %02d".format(it) }, titles(list))
        scrollToEnd(list)
        assertEquals("Hakuna vitabu zaidi vilivopatikana", lastToast())
        assertEquals(12, list.adapter!!.itemCount)
    }

    @Test
    fun pullToRefreshStartsAgainFromTheNewest() {
        for (i in 1..12) addBook("kitabu %02d".format(i), i * 1000L)
        val main = mainScreen()
        scrollToEnd(bookList(main))
        addBook("kitabu kipya", 20_000)
        pullToRefresh(main)
        // The new book at 20000 is now newest, so the refreshed first page is it plus 12 down to
        // 4, still ten items.
        assertEquals(listOf("Kitabu Kipya") + (12 downTo 4).map { "Kitabu %02d".format(it) }, titles(bookList(main)))
        // the refresh left one pager, so the end of the list loads the next page once
        scrollToEnd(bookList(main))
        assertEquals(listOf("Kitabu Kipya") + (12 downTo 1).map { "Kitabu %02d".format(it) }, titles(bookList(main)))
        assertNull(lastToast())
    }

    @Test
    fun aSearchListsTheTitlesStartingWithIt() {
        addBook("safari ya bahari", 1000)
        addBook("maisha", 2000)
        addBook("safari ndefu", 3000)
        addBook("bahari", 500)
        val main = mainScreen()
        search(main, "Safari")
        // "bahari" and "maisha" do not start with the query; the two matches come newest first
        // (3000 before 1000), and the capitalised query still finds the lowercase titles.
        assertEquals(listOf("Safari Ndefu", "Safari Ya Bahari"), titles(bookList(main)))
        // the matches are all listed: nothing older is paged in below them
        scrollToEnd(bookList(main))
        assertEquals(listOf("Safari Ndefu", "Safari Ya Bahari"), titles(bookList(main)))

        search(main, "hakuna")
        // With no match, the message comes in an alert dialog, not a toast.
        assertEquals("Hakuna vitabu vilivopatikana", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun aBookIsDownloadedThenOpenedInTheReader() {
        upload("maktaba/epub/safari.epub", epub(listOf("sura1", "sura2", "sura3")))
        addBook("safari", 1000, "gs://other-projects-67917.appspot.com/maktaba/epub/safari.epub")
        val main = mainScreen()
        subscribe()
        tapBook(main, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog title is the book title in upper case, with "PAKUA" on the button before
        // download and "SOMA" after it.
        assertEquals("SAFARI", shadowOf(dialog).title)
        assertEquals("Kuhusu Safari", shadowOf(dialog).message)
        assertEquals("PAKUA", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Kitabu kimepakuliwa kikamilifu", lastToast())
        // The file is saved under the shown, capitalised title plus .epub.
        assertTrue(File(epubFolder(), "Safari.epub").isFile)

        started()
        tapBook(main, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).let {
            assertEquals("SOMA", it.text)
            it.performClick()
        }
        idle()
        val reader = shadowOf(app).nextStartedActivity
        assertEquals(EpubReaderActivity::class.java.name, reader.component!!.className)
        assertEquals("Safari", reader.getStringExtra("book_name"))
        // The reader gets a folder holding the unpacked epub, so the book is extracted before the
        // reader starts.
        assertTrue(File(reader.getStringExtra("extracted_book_location")!!, "OEBPS/content.opf").isFile)
    }

    @Test
    fun aBookMissingFromStorageSaysWhy() {
        addBook("safari", 1000, "gs://other-projects-67917.appspot.com/maktaba/epub/safari.epub")
        val main = mainScreen()
        subscribe()
        tapBook(main, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The storage error's own message becomes the toast, and no partial file is left behind.
        assertEquals("Object does not exist at location.", lastToast())
        assertFalse(File(epubFolder(), "Safari.epub").exists())
    }

    @Test
    fun savedBooksAreListedOfflineToOpenOrDelete() {
        epubFolder().mkdirs()
        File(epubFolder(), "Maisha.epub").writeBytes(epub(listOf("sura1")))
        File(epubFolder(), "Safari.epub").writeBytes(epub(listOf("sura1")))
        // Safari also has an unpacked folder; it is not listed as a separate book, and deleting
        // Safari removes both the .epub and this folder.
        File(epubFolder(), "Safari/OEBPS").mkdirs()
        setOffline()
        val main = mainScreen()
        assertEquals(listOf("Maisha", "Safari"), titles(bookList(main)))

        tapBook(main, 1)
        // Item 1 deletes the book; item 0, used below, opens it in the reader.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        idle()
        assertFalse(File(epubFolder(), "Safari.epub").exists())
        assertFalse(File(epubFolder(), "Safari").exists())
        assertEquals(listOf("Maisha"), titles(bookList(main)))

        started()
        tapBook(main, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(EpubReaderActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theMenuListsSavedBooksWhileOnline() {
        epubFolder().mkdirs()
        File(epubFolder(), "Maisha.epub").writeBytes(epub(listOf("sura1")))
        val main = mainScreen()
        shadowOf(main).clickMenuItem(R.id.item_offline_books)
        // The menu item lists the saved books even though the device is online.
        assertEquals(listOf("Maisha"), titles(bookList(main)))
    }

    @Test
    fun withoutABooksFolderTheUserIsAskedToDownloadFirst() {
        // a file where the folder should be: there is no folder to list
        epubFolder().writeText("")
        setOffline()
        mainScreen()
        // When the path is a file rather than a folder, there is nothing to list and the user is
        // asked to download books first.
        assertEquals("Tafadhali pakua kwanza vitabu", lastToast())
    }
}
