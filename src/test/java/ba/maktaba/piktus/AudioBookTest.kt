/*
 * Drives the audio-book side of the app under Robolectric. Books and chapter files are uploaded
 * into a per-test folder named by a system property. The dashboard tab lists the books, and
 * tapping through opens AllAudioChapters with a hand-made AudioService bound to it. The tests
 * check the saved data.json and cover, catalogue paging and search, saved books offline, chapter
 * download and delete, the player queue, the service notification and its buttons, and an expired
 * account. Time only moves when a test idles the main looper, so idle() and play() pace each step,
 * and an @After hook tears down any chapters screen still open.
 */
package ba.maktaba.piktus

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import ba.maktaba.piktus.ALL_AUDIO_CHAPTERS.AllAudioChapters
import ba.maktaba.piktus.ALL_AUDIO_CHAPTERS.BookData
import ba.maktaba.piktus.SERVICES.AUDIO_PLAYER.AudioService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AudioBookTest {
    /**
     * A fresh folder per test, so objects uploaded in one test are gone in the next.
     */
    @get:Rule
    val storage = TemporaryFolder()

    private lateinit var main: MainActivity
    private lateinit var service: AudioService
    /**
     * The tests expect the book titled "hadithi njema" to be saved under hadithi_njema; the
     * assertions after listen() read data.json and cover.jpg from here.
     */
    private val bookFolder get() = File(app.filesDir, "audiobooks/hadithi_njema")

    @Before
    fun serveStorage() {
        // The property is set before each test builds any screen.
        System.setProperty("firebase.storage.dir", storage.root.path)
    }

    private fun upload(chapters: List<Int>) {
        // The chapter count is the highest chapter number, not how many files are uploaded:
        // listOf(1, 2, 10) declares 10 chapters but uploads only three files, and chapters 3 to 9
        // do not exist.
        addAudioBook("hadithi njema", chapters.max().toLong())
        upload("maktaba/sauti-app/hadithi njema/kava/cover.jpg", ByteArray(100))
        for (n in chapters) upload("maktaba/sauti-app/hadithi njema/audio/$n.mp3", mp3(2), "Sehemu $n")
    }

    /** The book's data.json, as "Sikiliza" saves it. */
    private fun saveBookData(json: String) = File(bookFolder, "data.json").apply { parentFile!!.mkdirs() }.writeText(json)

    /**
     * This is the form the tests write as a saved data.json for offline cases; only the chapter
     * count varies.
     */
    private fun bookData(chapters: Long) = Gson().toJson(BookData("msimulizi", "", "kuhusu", chapters, "hadithi njema"))

    /**
     * Subscribing happens after the main screen exists and before the tab switch, so the dashboard
     * loads with the account's final state.
     */
    private fun audioScreen(subscribed: Boolean = true) {
        main = mainScreen()
        if (subscribed) subscribe()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        idle()
        started()
    }

    /** Taps "Sikiliza" on the first audio book; the intent that the app starts. */
    private fun listen(): android.content.Intent {
        tapBook(main, 0)
        // The first tap shows the book dialog; its positive button is the one that saves the book
        // and starts the chapters screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * lateinit because only some tests open the chapters screen; closeChapters checks
     * isInitialized for the rest.
     */
    private lateinit var chaptersScreen: ActivityController<AllAudioChapters>

    @After
    fun closeChapters() {
        // a screen left open would take the next test's events, and its service would play them
        if (::chaptersScreen.isInitialized && !chaptersScreen.get().isDestroyed) chaptersScreen.pause().stop().destroy()
    }

    /** Starts the chapters screen as Android does, AudioService bound to it. */
    private fun chapters(intent: android.content.Intent): AllAudioChapters {
        // The service is created by hand and registered as the binder returned for AudioService,
        // so the screen's bindService reaches this same object the test inspects.
        service = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(null))
        chaptersScreen = Robolectric.buildActivity(AllAudioChapters::class.java, intent)
        // setup() runs the activity through create, start and resume, and idle() then lets the
        // work it posted finish.
        return chaptersScreen.setup().get().also { idle() }
    }

    private fun row(screen: AllAudioChapters, chapter: Int): View {
        val list = screen.findViewById<ListView>(R.id.offlineBooksListView)
        // Builds a fresh row view for a 1-based chapter (position chapter - 1) straight from the
        // adapter, so each call shows the current state; for example, after the delete below, row
        // 2 shows its download button again.
        return list.adapter.getView(chapter - 1, null, list).also { idle() }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Lets the player run for [millis] of the app's time. */
    private fun play(millis: Long) {
        // Advances in 100 ms looper steps, so play(1500) makes 15 steps and anything under 100
        // makes none; the short real sleep lets other threads run between steps.
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** Hands the service what the app started it with, as Android does. */
    private fun deliverToService() {
        // The intents are reversed so the service gets them oldest first, each with its own start
        // id taken from its index.
        generateSequence { shadowOf(app).nextStartedService }.toList().reversed()
            .forEachIndexed { i, intent -> service.onStartCommand(intent, 0, i) }
        idle()
    }

    @Test
    fun sikilizaSavesTheBookAndOpensItsChapters() {
        upload(listOf(1, 2, 3))
        audioScreen()
        assertEquals(listOf("hadithi njema"), titles(bookList(main)))
        val intent = listen()
        assertEquals(AllAudioChapters::class.java.name, intent.component!!.className)
        assertEquals("hadithi njema", intent.getStringExtra("bookname"))
        // The default is true, so this proves the extra was set to false.
        assertFalse(intent.getBooleanExtra("openbookoffline", true))
        val saved = Gson().fromJson(File(bookFolder, "data.json").readText(), BookData::class.java)
        // The chapter count saved is 3, the highest chapter uploaded.
        assertEquals(BookData("Msimulizi", "", "Kuhusu Hadithi Njema", 3, "hadithi njema"), saved)
        // 100 bytes is the size of the uploaded cover.
        assertEquals(100, File(bookFolder, "cover.jpg").length())

        // the cover is downloaded once
        File(storage.root, "other-projects-67917.appspot.com/maktaba/sauti-app/hadithi njema/kava/cover.jpg").delete()
        // The cover is gone from storage, yet the second listen still opens the chapters, which
        // needs the saved cover to be reused.
        assertEquals(AllAudioChapters::class.java.name, listen().component!!.className)
    }

    @Test
    fun theAudioCataloguePagesAndSearches() {
        // Each book is added with a later timestamp, so book 12 is newest and the first page shows
        // the ten newest, 12 down to 3.
        for (i in 1..12) addAudioBook("hadithi %02d".format(i), 1, i * 1000L)
        audioScreen(subscribed = false)
        assertEquals((12 downTo 3).map { "hadithi %02d".format(it) }, titles(bookList(main)))
        // after a refresh the end of the list still loads the next page once
        pullToRefresh(main)
        scrollToEnd(bookList(main))
        // 12 items means the next page, books 2 and 1, was appended just once.
        assertEquals(12, bookList(main).adapter!!.itemCount)
        assertNull(lastToast())

        search(main, "Hadithi 1")
        // Trace: "hadithi 01" to "hadithi 09" start with "hadithi 0", so only 10, 11 and 12 match.
        // The capital H in the query still finds the lowercase titles, and the matches come in
        // ascending order, not newest first.
        assertEquals(listOf("hadithi 10", "hadithi 11", "hadithi 12"), titles(bookList(main)))
        scrollToEnd(bookList(main))
        assertEquals(listOf("hadithi 10", "hadithi 11", "hadithi 12"), titles(bookList(main)))

        // an expired account is offered the subscriptions
        tapBook(main, 0)
        // Without a subscription the tap shows a four-item list dialog instead of the book's
        // details.
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.size)
    }

    @Test
    fun savedAudioBooksAreListedToOpenOrDelete() {
        // A folder with a bare data.json and a folder with none are both listed by their titles.
        saveBookData("{}")
        File(app.filesDir, "audiobooks/safari").mkdirs()
        setOffline()
        audioScreen(subscribed = false)
        assertEquals(listOf("hadithi njema", "safari"), titles(bookList(main)))

        tapBook(main, 0)
        // Item 0 opens the book offline; item 1, used below, deletes its folder and drops it from
        // the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val open = shadowOf(app).nextStartedActivity
        assertEquals("hadithi njema", open.getStringExtra("bookname"))
        assertTrue(open.getBooleanExtra("openbookoffline", false))

        tapBook(main, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        idle()
        assertFalse(bookFolder.exists())
        assertEquals(listOf("safari"), titles(bookList(main)))
    }

    @Test
    fun chaptersShowTheirSizesAndAreDownloadedOrDeleted() {
        upload(listOf(1, 2, 3))
        audioScreen()
        val screen = chapters(listen())
        // The local chapter 2 file is written from different mp3 data than the uploaded chapters,
        // so its row's size differs from row 1's remote size and is marked as downloaded.
        File(bookFolder, "2.mp3").writeBytes(mp3(1))
        assertEquals("1 - Sehemu 1", row(screen, 1).text(R.id.textViewBookName))
        assertEquals("31.4KB", row(screen, 1).text(R.id.textViewBookSize))
        assertEquals("15.9KB - (Downloaded)", row(screen, 2).text(R.id.textViewBookSize))

        row(screen, 3).findViewById<View>(R.id.imageViewAsBtnDownload).performClick()
        idle()
        assertEquals("Kitabu kimepakuliwa kikamilifu", lastToast())
        // The downloaded file has the exact length of the uploaded chapter.
        assertEquals(mp3(2).size.toLong(), File(bookFolder, "3.mp3").length())

        row(screen, 2).findViewById<View>(R.id.imageViewAsBtnDelete).performClick()
        // The delete confirmation is an AppCompat dialog, which ShadowAlertDialog does not track,
        // so it is fetched through ShadowDialog.
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Una uhakika unataka kuondoa sura ya 2?", confirm.findViewById<TextView>(android.R.id.message)!!.text)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(bookFolder, "2.mp3").exists())
        assertEquals(View.VISIBLE, row(screen, 2).findViewById<View>(R.id.imageViewAsBtnDownload).visibility)
    }

    @Test
    fun playingOnlineQueuesTheChapterAndTheLaterOnesInOrder() {
        upload(listOf(1, 2, 10))
        audioScreen()
        val screen = chapters(listen())
        // Tapping chapter 2 queues only chapters that exist from 2 onward: 2 and 10, skipping the
        // missing 3 to 9.
        row(screen, 2).findViewById<View>(R.id.imageViewAsBtnPlay).performClick()
        idle()
        val player = service._exoPlayer
        assertEquals(listOf("2.mp3", "10.mp3"), (0 until player.mediaItemCount).map {
            player.getMediaItemAt(it).localConfiguration!!.uri.lastPathSegment })
        play(500)
        assertTrue(player.isPlaying)
        assertEquals("hadithi njema - Sura ya 2", screen.findViewById<TextView>(R.id.textViewJinaLaKitabu).text)
        val seekBar = screen.findViewById<SeekBar>(R.id.seekBar)
        // The bar's maximum is the track duration in milliseconds.
        assertEquals(player.duration.toInt(), seekBar.max)

        // dragging the bar seeks
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 1500, true)
        play(100)
        assertTrue(player.currentPosition >= 1500)

        // the buttons reach the service
        screen.findViewById<Button>(R.id.btnNext).performClick()
        deliverToService()
        play(300)
        assertEquals("hadithi njema - Sura ya 10", screen.findViewById<TextView>(R.id.textViewJinaLaKitabu).text)
        screen.findViewById<Button>(R.id.btnPause).performClick()
        deliverToService()
        assertFalse(player.isPlaying)
        play(300)
        // After pausing, the screen shows its play button again.
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.btnPlay).visibility)
        screen.findViewById<Button>(R.id.btnPlay).performClick()
        deliverToService()
        play(300)
        assertTrue(player.isPlaying)
    }

    @Test
    fun playingOfflineQueuesTheSavedChaptersFromTheOneChosen() {
        saveBookData(bookData(3))
        // Chapter 2 of the 3 declared chapters has no file.
        for (n in listOf(1, 3)) File(bookFolder, "$n.mp3").writeBytes(mp3(2))
        setOffline()
        audioScreen()
        val screen = chapters(android.content.Intent(app, AllAudioChapters::class.java)
            .putExtra("bookname", "hadithi njema").putExtra("openbookoffline", true))
        row(screen, 2).findViewById<View>(R.id.imageViewAsBtnPlay).performClick()
        // A chapter that is not saved is refused with a toast, and nothing is queued.
        assertEquals("Pakua kwanza sura hii", lastToast())

        row(screen, 1).findViewById<View>(R.id.imageViewAsBtnPlay).performClick()
        idle()
        val player = service._exoPlayer
        // Starting from chapter 1 queues the saved chapters 1 and 3, skipping the missing 2.
        assertEquals(listOf("1.mp3", "3.mp3"), (0 until player.mediaItemCount).map {
            player.getMediaItemAt(it).localConfiguration!!.uri.lastPathSegment })
        waitUntil { player.isPlaying }

        // closing the screen unbinds the service, which nothing started: Android destroys it
        chaptersScreen.pause().stop().destroy()
        // The test owns the service object, so it calls onDestroy itself, as Android would for an
        // unbound service.
        service.onDestroy()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Clearing first means a notification found afterwards would have been posted again after
        // destruction.
        notifications.cancelAll()
        play(1500)
        assertFalse(player.isPlaying)
        assertNull(shadowOf(notifications).getNotification(1))
    }

    @Test
    fun leavingTheAppWhileTheAudioTabLoadsIsSafe() {
        // what would end the app on a device
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Uncaught exceptions are recorded instead of ending the run, and the old handler is
        // restored before asserting.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        addHosting()
        signIn()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        screen.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        // Running pending transactions makes sure the tab's fragment exists and has started
        // loading before the activity is destroyed.
        screen.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.executePendingTransactions()
        // the user leaves before the (empty) audio catalogue has answered; its answer then fails nothing
        screen.pause().stop().destroy()
        // Idling after destroy lets the late catalogue answer arrive at the destroyed screen.
        idle()
        thread.uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun thePlayerServiceShowsItsNotificationAndMovesOnlyWhilePlaying() {
        upload(listOf(1, 2))
        audioScreen()
        val screen = chapters(listen())
        row(screen, 1).findViewById<View>(R.id.imageViewAsBtnPlay).performClick()
        idle()
        play(1500)
        // The service posts its notification under id 1.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("AUDIO_CHANNEL", notification.channelId)
        assertEquals("Hadithi Njema - Sura Ya 1", notification.extras.getString(Notification.EXTRA_TITLE))
        // The elapsed time may read 00:00 or 00:01 because looper time and playback are not in
        // lockstep; the total is 00:02.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.matches(Regex("00:0[01] / 00:02")))
        assertEquals(listOf("Previous", "Play", "Pause", "Next", "Stop"), notification.actions.map { it.title.toString() })

        // the notification's buttons reach the service through onStartCommand
        fun tap(action: String) {
            service.onStartCommand(Intent(app, AudioService::class.java).setAction(action), 0, 1)
            play(200)
        }
        // Trace: on the first of two chapters, prev only shows a toast, next moves to index 1,
        // next again shows the end message, and prev while paused leaves the index at 1.
        tap("action_prev")
        assertEquals("Upo mwanzo wa kitabu.", lastToast())
        tap("action_next")
        assertEquals(1, service._exoPlayer.currentMediaItemIndex)
        tap("action_next")
        assertEquals("Umefika mwisho wa kitabu.", lastToast())
        tap("action_pause")
        tap("action_prev")
        assertEquals(1, service._exoPlayer.currentMediaItemIndex)
        tap("action_stop")
        // Stop both stops the service itself and takes it out of the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun anExpiredAccountIsSentToTheMainScreen() {
        upload(listOf(1))
        audioScreen(subscribed = false)
        // The book data is saved only after the tab has loaded, just before the chapters screen is
        // created.
        saveBookData(bookData(1))
        // a screen that finishes in onCreate is not started further, as on Android
        val screen = Robolectric.buildActivity(AllAudioChapters::class.java,
            android.content.Intent(app, AllAudioChapters::class.java).putExtra("bookname", "hadithi njema")).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        // The list never gets an adapter, so no chapter was loaded for the expired account.
        assertNull(screen.findViewById<ListView>(R.id.offlineBooksListView).adapter)
    }
}
