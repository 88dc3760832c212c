/*
 * Opens EPUB books in EpubReaderActivity and checks paging by swipe, the home menu item, the
 * remembered chapter, the font size, dark mode, and the refusal of broken books or expired
 * accounts. saveBook starts the main screen, optionally subscribes, and writes a generated EPUB to
 * filesDir/epub/Safari.epub. openBook then asks MainUtility to open it and builds the reader from
 * the intent the main activity started. What the reader shows is read from the last HTML handed to
 * its WebView, and swipes are fed to the page view as raw touch events.
 */
package ba.maktaba.piktus

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import ba.maktaba.piktus.EPUB.READER.EpubReaderActivity
import ba.maktaba.piktus.EPUB.READER.SwipeWebView
import ba.maktaba.piktus.UTILITY.MainUtility
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * Night mode is a process-wide default, so it is reset after every test to keep dark mode from
     * reaching later tests.
     */
    @After
    fun dayMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)

    /**
     * Set by saveBook and used by openBook as the activity that opens the book, so saveBook must
     * run first.
     */
    private lateinit var main: MainActivity

    /** A reader's book (subscribed unless said otherwise), saved as the e-book screen saves it. */
    private fun saveBook(chapters: List<String> = listOf("sura1", "sura2", "sura3", "sura4"), toc: Boolean = false, subscribed: Boolean = true) {
        main = mainScreen()
        if (subscribed) subscribe()
        File(app.filesDir, "epub").mkdirs()
        File(app.filesDir, "epub/Safari.epub").writeBytes(epub(chapters, toc))
    }

    private fun openBook(): EpubReaderActivity {
        // Drains the recorded activity starts, so that nextStartedActivity afterwards is the
        // reader intent openEpubBook fires and not an earlier one.
        started()
        MainUtility().openEpubBook(main, "Safari")
        // setup() runs create, start and resume, so the chapter has been loaded by the time the
        // reader is returned.
        return Robolectric.buildActivity(EpubReaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun EpubReaderActivity.page(): SwipeWebView = findViewById(R.id.book_web_view)

    /**
     * Null until the page has received data through loadDataWithBaseURL; the refusal tests rely on
     * this to see that nothing was shown.
     */
    private fun EpubReaderActivity.shown() = shadowOf(page()).lastLoadDataWithBaseURL?.data

    /** A horizontal fling across the page, right to left when [leftwards]. */
    private fun EpubReaderActivity.swipe(leftwards: Boolean) {
        // A leftward swipe moves x from 300 down to 20, a 280-pixel stroke at a fixed y of 200.
        val (from, to) = if (leftwards) 300f to 20f else 20f to 300f
        // All three events share one down time, and the 20 ms steps give the gesture a speed: 280
        // px in 40 ms.
        val t = SystemClock.uptimeMillis()
        page().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200f, 0))
        page().onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200f, 0))
        page().onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 200f, 0))
        // Lets any posted page load or toast run before the caller checks.
        idle()
    }

    @Test
    fun theReaderOpensTheFirstChapterAndSwipesThroughTheBook() {
        saveBook(listOf("sura1", "sura2"))
        val reader = openBook()
        // FLAG_SECURE keeps the reader's window out of screenshots and screen recordings.
        assertTrue(reader.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The title is the book's name in upper case: Safari becomes SAFARI.
        assertEquals("SAFARI", reader.supportActionBar!!.title)
        assertTrue(reader.shown()!!.contains("Sura sura1"))
        // A rightward swipe on the first chapter shows a toast instead of turning the page.
        reader.swipe(leftwards = false)
        assertEquals("Upo mwanzo wa kitabu", lastToast())
        reader.swipe(leftwards = true)
        assertTrue(reader.shown()!!.contains("Sura sura2"))
        reader.swipe(leftwards = true)
        // A leftward swipe on the last chapter likewise shows a toast and keeps the chapter.
        assertEquals("Umefika mwisho wa kitabu", lastToast())
        reader.swipe(leftwards = false)
        assertTrue(reader.shown()!!.contains("Sura sura1"))
        // with no table of contents and under three chapters, home is the first chapter
        reader.swipe(leftwards = true)
        shadowOf(reader).clickMenuItem(R.id.action_home)
        assertTrue(reader.shown()!!.contains("Sura sura1"))
    }

    @Test
    fun theLastChapterReadIsOpenedAgain() {
        saveBook()
        // Moves the first reader to sura2, so a fresh reader opening at sura2 shows that the
        // position was stored.
        openBook().swipe(leftwards = true)
        assertTrue(openBook().shown()!!.contains("Sura sura2"))
    }

    @Test
    fun homeShowsTheTableOfContentsElseTheThirdChapter() {
        saveBook(toc = true)
        val reader = openBook()
        shadowOf(reader).clickMenuItem(R.id.action_home)
        assertTrue(reader.shown()!!.contains("Yaliyomo"))

        // Deleting the unpacked toc.xhtml makes home fall back; with four chapters it goes to the
        // third.
        File(app.filesDir, "epub/Safari/OEBPS/toc.xhtml").delete()
        shadowOf(reader).clickMenuItem(R.id.action_home)
        assertTrue(reader.shown()!!.contains("Sura sura3"))
    }

    @Test
    fun aFollowedTableOfContentsLinkIsWhereTheReaderGoesOnFrom() {
        saveBook(listOf("sura1", "sura2", "sura3", "sura4", "sura5"), toc = true)
        val reader = openBook()
        shadowOf(reader).clickMenuItem(R.id.action_home)
        // the engine hands the client the link that the reader taps
        val link = Uri.parse("file://${app.filesDir}/epub/Safari/OEBPS/sura3.xhtml")
        // Calls the client's shouldOverrideUrlLoading directly with a hand-built request, so the
        // client handles the link as it would a real tap.
        reader.page().webViewClient.shouldOverrideUrlLoading(reader.page(), object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The chapter after the followed sura3 link is sura4, which shows the link set the current
        // chapter.
        reader.swipe(leftwards = true)
        assertTrue(reader.shown()!!.contains("Sura sura4"))
    }

    @Test
    fun theFontSizeIsStoredForTheBookAndApplied() {
        saveBook()
        val reader = openBook()
        fun enter(size: String) {
            shadowOf(reader).clickMenuItem(R.id.action_change_font_size)
            // The font size dialog is the latest one shown, and its EditText is found by walking
            // the dialog's view tree.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (findEditText(dialog.window!!.decorView) as EditText).setText(size)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        enter("22")
        // The size is saved as a string under zoom_size, in preferences named after the book.
        assertEquals("22", app.getSharedPreferences("Safari", Context.MODE_PRIVATE).getString("zoom_size", null))
        assertEquals(22, reader.page().settings.defaultFontSize)
        // An empty entry leaves both the applied size and the stored value unchanged.
        enter("")
        assertEquals(22, reader.page().settings.defaultFontSize)
        // A number too large for an Int is rejected as well, so the size stays 22.
        enter("99999999999")
        assertEquals(22, reader.page().settings.defaultFontSize)
        assertEquals("22", app.getSharedPreferences("Safari", Context.MODE_PRIVATE).getString("zoom_size", null))
        // A new reader reads zoom_size back and applies 22 again.
        assertEquals(22, openBook().page().settings.defaultFontSize)
    }

    /**
     * Depth-first search for the first EditText under view, returning null if there is none.
     */
    private fun findEditText(view: android.view.View): android.view.View? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun darkModeFlipsNightModeAndStylesEveryPage() {
        // the screens that earlier tests left open in this JVM would follow the night mode too
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        saveBook()
        val reader = openBook()
        shadowOf(reader).clickMenuItem(R.id.action_toggle_dark_mode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The night mode is checked on a freshly opened reader.
        val dark = openBook()
        dark.swipe(leftwards = true)
        // onPageFinished is called by hand, so the client runs its page-finished work and hands
        // the page a style script, which is read back as the last evaluated JavaScript.
        dark.page().webViewClient.onPageFinished(dark.page(), "file:///sura2.xhtml")
        assertTrue(shadowOf(dark.page()).lastEvaluatedJavascript.contains("background-color: #121212"))

        shadowOf(dark).clickMenuItem(R.id.action_toggle_dark_mode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun aBrokenBookIsRefused() {
        saveBook()
        // a remembered chapter outside the book's folder
        app.getSharedPreferences("Safari", Context.MODE_PRIVATE).edit().putString("last_chapter", "../../../shared_prefs/MY_SUBSCRIPTION.xml").apply()
        assertNull(openBook().shown())
        assertEquals("Tafadhali futa hiki kitabu na rudia kupakia upya", lastToast())

        // no content.opf
        File(app.filesDir, "epub/Safari/OEBPS/content.opf").delete()
        val broken = openBook()
        assertNull(broken.shown())
        // This toast's text differs from the one above, so the two refusals can be told apart.
        assertEquals("Tafadhali futa hiki kitabu na rudia kupakia", lastToast())
        // it has no chapters to turn to
        broken.swipe(leftwards = true)
        // With no chapters, a leftward swipe takes the end-of-book branch.
        assertEquals("Umefika mwisho wa kitabu", lastToast())
        shadowOf(broken).clickMenuItem(R.id.action_home)
        assertNull(broken.shown())
    }

    @Test
    fun anExpiredAccountIsSentToTheMainScreen() {
        // subscribed = false leaves the account expired, as the account check registers it.
        saveBook(listOf("sura1"), subscribed = false)
        val reader = openBook()
        // The reader starts MainActivity and finishes itself without loading a chapter.
        assertEquals(MainActivity::class.java.name, shadowOf(reader).nextStartedActivity.component!!.className)
        assertTrue(reader.isFinishing)
        assertNull(reader.shown())
    }
}
