/*
 * Lists one audio book's chapters and drives playback of them through a bound AudioService.
 * onCreate ensures the notification channel exists and checks account expiry, then
 * loadChaptersToView reads the intent extras, binds the service and turns the local data.json into
 * a chapter list for CustomAdapter. Once the service connects, the updateSeekBar runnable polls it
 * every 200 ms on the main thread to keep the seek bar, time labels, chapter title and buttons in
 * step. Play, offline-play and download requests arrive as EventBus events while the activity is
 * started. The two play handlers build an ordered list of chapter URLs or file paths from a
 * starting chapter and pass it to startPlayer only when bound.
 */
package ba.maktaba.piktus.ALL_AUDIO_CHAPTERS

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import ba.maktaba.piktus.MainActivity
import ba.maktaba.piktus.R
import ba.maktaba.piktus.SERVICES.AUDIO_PLAYER.AudioService
import ba.maktaba.piktus.SERVICES.AUDIO_PLAYER.AudioServicePlayerCallback
import ba.maktaba.piktus.UTILITY.MainUtility
import ba.maktaba.piktus.UTILITY.ucwords

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage
import com.google.gson.Gson

import java.io.File
import java.io.FileReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements AudioServicePlayerCallback so the service can push the track duration back through
 * onDurationChanged once this activity is registered as its _playerCallback.
 */
class AllAudioChapters : AppCompatActivity() , AudioServicePlayerCallback {
    /**
     * Set true in onServiceConnected and false on disconnect or destroy; it gates both startPlayer
     * calls and the unbindService call.
     */
    private var _isBound = false
    private var _audioService: AudioService? = null
    /**
     * Last media URL seen by the poll; starting empty means the first non-empty URL always
     * triggers a title update.
     */
    private var _currentRunningSongUrl = ""
    /**
     * Refreshed from exoPlayer.isPlaying on every poll tick and read by btnAndSeekBarConfig to
     * pick which buttons show.
     */
    private var _songIsCurrentlyPlaying = false
    private val _mainUtilityClass = MainUtility()
    /**
     * Bound to the main looper so the polling runnable may touch views directly.
     */
    private val _handler = Handler(Looper.getMainLooper())
    private lateinit var textViewJinaLaKitabu: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var btnPlay : Button
    private lateinit var btnPause : Button
    private lateinit var btnPrev : Button
    private lateinit var btnNext : Button
    private lateinit var currentTimeTextView: TextView
    private lateinit var totalTimeTextView: TextView
    /**
     * Replaced in loadChaptersToView by the "bookname" extra, or by an empty string when that
     * extra is absent.
     */
    private var bookName : String = "Kitabu"

    // This class is used to keep track of the binding
    // between the AudioService and this Activity
    private val _connection = object : ServiceConnection {

        // The cast to LocalBinder works because this is a local bind; after storing the service,
        // this activity becomes its callback and the poll is started.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as AudioService.LocalBinder
            _audioService = binder.service
            _audioService?.setBookTitle(bookName)
            _audioService?._playerCallback = this@AllAudioChapters
            _isBound = true

            // start updating seek bar
            _handler.post(updateSeekBar)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            _isBound = false
            // Stops the poll so it no longer reads a service that has gone away.
            _handler.removeCallbacks(updateSeekBar)
        }
    }

    /**
     * Reposts itself every 200 ms even while _audioService is null, so polling runs until
     * removeCallbacks in onServiceDisconnected or onDestroy.
     */
    private val updateSeekBar = object:Runnable {
        override fun run() {
            if(_audioService != null){
                val currentMediaItem = _audioService!!._exoPlayer.currentMediaItem // Get the current media item
                // Empty when no item is loaded, which makes the chapter-title check below fail.
                val currentUrl = currentMediaItem?.localConfiguration?.uri?.toString() ?: "" // Get the URL from the URI


                // Update the seek bar position
                val currentDuration = _audioService!!.getCurrentPosition()
                seekBar.progress = currentDuration
                _songIsCurrentlyPlaying = _audioService!!._exoPlayer.isPlaying

                // Time labels change only while playing, so they keep their last values when
                // paused.
                if(_songIsCurrentlyPlaying){
                    currentTimeTextView.text = _audioService!!.getCurrentTimeYaAudioAsItsPlaying()
                    totalTimeTextView.text = _audioService!!.getFullTimeYaKitabuMpakaKinaisha()
                }

                // When the player has moved on to another track,
                // show the new chapter in the title
                if(currentUrl != _currentRunningSongUrl &&  currentUrl != ""){
                    _currentRunningSongUrl = currentUrl
                    // Example: a path ending in "/audio/7.mp3" gives "7", so the title becomes
                    // "<bookName> - Sura ya 7"; Uri.getPath decodes percent escapes, so an encoded
                    // storage URL still splits on its last slash.
                    val chapterNumber = getFileNameFromFirebaseStorageUrlOrLocalFile(currentUrl).removeSuffix(".mp3")
                    val bookTitleInPlayableFormat = "$bookName - Sura ya $chapterNumber"
                    _audioService?.setBookTitle(bookTitleInPlayableFormat)
                    textViewJinaLaKitabu.text = bookTitleInPlayableFormat
                }
                // Runs on every tick, so click listeners and button visibility are reassigned
                // every 200 ms.
                btnAndSeekBarConfig()
            }
            _handler.postDelayed(this, 200)
        }
    }

    /**
     * Returns the last path segment, e.g. "/x/audio/3.mp3" gives "3.mp3"; it returns an empty
     * string when the URL has no path.
     */
    private fun getFileNameFromFirebaseStorageUrlOrLocalFile(url: String): String {
        // Extract the path from the URL
        val urlPath = Uri.parse(url).path

        // Check if the path is null
        if (urlPath != null) {
            // Extract the file name with extension
            return urlPath.substringAfterLast('/')
        }

        return ""
    }

    /**
     * Every lateinit view the poll uses is assigned before bindService below, because connecting
     * starts the poll, which reads those views.
     */
    private fun loadChaptersToView() {
        // Initialize play, pause, skipPrev, skipNext buttons
        btnPlay = findViewById(R.id.btnPlay)
        btnPause = findViewById(R.id.btnPause)
        btnPrev = findViewById(R.id.btnPrev)
        btnNext = findViewById(R.id.btnNext)
        currentTimeTextView = findViewById(R.id.currentTimeTextView)
        totalTimeTextView = findViewById(R.id.totalTimeTextView)

        bookName = intent.getStringExtra("bookname") ?: ""

        // The folder name uses underscores for spaces, e.g. "a b" becomes "a_b".
        val formattedBookName = bookName.replace(" ", "_")
        textViewJinaLaKitabu = findViewById(R.id.textViewJinaLaKitabu)

        textViewJinaLaKitabu.text = bookName.ucwords()

        val DATA_JSON_PATH = MainUtility().audioBooksMainPath(
            this
        ) + "/$formattedBookName/data.json"
        seekBar = findViewById(R.id.seekBar)

        seekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // The fromUser check keeps the poll's own progress updates from being sent back as
                // seeks.
                if (fromUser) {
                    _audioService?.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        Intent(this, AudioService::class.java).also { intent ->
            intent.putExtra("title", bookName)
            bindService(intent, _connection, Context.BIND_AUTO_CREATE)
        }

        // Now let's parse the data.json to a BookData class
        val gson = Gson()
        // A missing or unreadable data.json throws here, and nothing in this method catches it.
        val jsonData = FileReader(DATA_JSON_PATH).use { it.readText() }
        val bookData: BookData = gson.fromJson(jsonData, BookData::class.java)

        val numbers = mutableListOf<String>()
        // With latest_uploaded_chapter equal to 3 the list is "1", "2", "3"; a value of zero or
        // less gives an empty list.
        for (i in 1..bookData.latest_uploaded_chapter.toInt()) {
            numbers.add(i.toString())
        }

        displayListItemsOnListView(numbers, bookData)
    }

    private fun displayListItemsOnListView(its: MutableList<String>, bookData : BookData) {
        val ourListView = findViewById<ListView>(R.id.offlineBooksListView)
        // The offline flag is passed through so the adapter can decide how each chapter is opened.
        val bookIsOpenedOffline = intent.getBooleanExtra("openbookoffline", false)
        ourListView.adapter = CustomAdapter(this, its, bookData, bookIsOpenedOffline)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_audio_chapters)

        //  ################## A notification channel is required in API level 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            val channel = notificationManager.getNotificationChannel("AUDIO_CHANNEL")
            // The channel is created only once; later launches find it already registered.
            if (channel == null) {
                val serviceChannel = NotificationChannel(
                    "AUDIO_CHANNEL",
                    "Audio player service",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Book Player Notification"
                }
                notificationManager.createNotificationChannel(serviceChannel)
            }
        }

        // ### Send the user back to MainActivity if the account has expired
        if (_mainUtilityClass.thisUserAccountHasExpiredAlready(this)) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        window.statusBarColor = Color.parseColor("#FF000000")
        loadChaptersToView()
    }

    /**
     * Control buttons send actions with startService rather than calling the bound service. Pause
     * also shows Play at once, and the next poll tick then sets the final state.
     */
    private fun btnAndSeekBarConfig(){
        // Player controls are sent to the service as actions through startService
        btnPlay.setOnClickListener {
            startService(Intent(this, AudioService::class.java).setAction("action_play"))
        }
        btnPause.setOnClickListener {
            startService(Intent(this, AudioService::class.java).setAction("action_pause"))
            btnPlay.isEnabled = true
            btnPlay.visibility = View.VISIBLE
        }
        btnPrev.setOnClickListener {
            startService(Intent(this, AudioService::class.java).setAction("action_prev"))
        }
        btnNext.setOnClickListener {
            startService(Intent(this, AudioService::class.java).setAction("action_next"))
        }

        // Play is hidden with GONE, which collapses its space, while the hidden Pause, Prev and
        // Next use INVISIBLE, which keeps theirs.
        if(_songIsCurrentlyPlaying) {
            btnPlay.visibility       = View.GONE
            btnPause.visibility      = View.VISIBLE
            // ### Prev and next are shown while playing
            btnPrev.visibility       = View.VISIBLE
            btnNext.visibility       = View.VISIBLE
        } else {
            btnPlay.visibility      = View.VISIBLE
            btnPause.visibility     = View.INVISIBLE
            btnPrev.visibility      = View.INVISIBLE
            btnNext.visibility      = View.INVISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The poll is removed before unbinding so it cannot run against a destroyed activity.
        _handler.removeCallbacks(updateSeekBar)
        if (_isBound) {
            unbindService(_connection)
            _isBound = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Tying registration to onStart and onStop means events are handled only while the
        // activity is started; each start also binds the service again.
        EventBus.getDefault().register(this);
        // bind to Service
        Intent(this, AudioService::class.java).also { intent ->
            bindService(intent, _connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this);
    }

    fun saveSettingsThatUserHasPlayedAnAudioBook(){
        // SharedPreferences
        val sharePrefOfClass = this.getSharedPreferences (
            "BOOK_HAS_BEEN_OPENED",
            Context.MODE_PRIVATE
        )

        // Stores opened=true in the "BOOK_HAS_BEEN_OPENED" preferences; apply writes in the
        // background.
        val editor = sharePrefOfClass.edit()
        editor.putBoolean("opened", true)
        editor.apply()
    }

    // This method will be called when a Message Event is received
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: playAudioOnline) {
        // event.message carries the starting chapter as text; a non-numeric value makes toLong
        // throw inside the try, and that error is shown in an alert.
        saveSettingsThatUserHasPlayedAnAudioBook()

        // Launched on Main so the dialog is shown on the UI thread, while the awaits inside
        // getFirebaseUrls suspend without blocking it.
        GlobalScope.launch (Dispatchers.Main) {
            val chapterNumber = event.message
            var dialog = ProgressDialog(this@AllAudioChapters)

            var firebaseUrls: List<String> = listOf()

            // Reference the folder in Firebase Storage asynchronously
            try {
                dialog.setTitle(bookName.uppercase())
                dialog.setMessage("Tafadhali subiri...")
                dialog.setCancelable(false) // Not cancelable
                dialog.show()

                firebaseUrls = getFirebaseUrls(bookName, chapterNumber.toLong())

                // When the service is not bound, the fetched URLs are discarded and only the
                // dialog is dismissed.
                if(_isBound){
                    _audioService?.startPlayer(firebaseUrls)
                }

                dialog.dismiss()
            } catch (e: Exception) {
                dialog.dismiss()
                _mainUtilityClass.quickAlertDialog(e.message.toString(), this@AllAudioChapters)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: playAudioFromOffline) {
        val folderPath = event.audioLocation
        val folder = File(folderPath)

        saveSettingsThatUserHasPlayedAnAudioBook()

        // Keeps only .mp3 files numbered at or above the start and sorts them as numbers, e.g. 1,
        // 2 and 10 with start 2 give 2.mp3 then 10.mp3; an .mp3 whose name is not a number throws
        // from toInt.
        val mp3Files = folder.listFiles()
            ?.filter { it.isFile && it.extension == "mp3" && (it.nameWithoutExtension.toInt() >= event.startChapterNumber) }
            ?.sortedBy { it.nameWithoutExtension.toInt() }
            ?.map { "$folderPath/${it.name}" }

        // listFiles returns null when the folder is missing or is not a directory, and then
        // nothing is played.
        if (mp3Files != null) {
            if(_isBound){
                _audioService?.startPlayer(mp3Files)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: downloadChapterFromServer) {
        // Download the chapter audio from server
        GlobalScope.launch(Dispatchers.Main) {
            // The dialog is not cancelable, so the user waits until the download either finishes
            // or fails.
            var dialog = ProgressDialog(this@AllAudioChapters)

            try {
                dialog.setTitle(bookName.uppercase())
                dialog.setMessage("Tafadhali subiri...")
                dialog.setCancelable(false) // Not cancelable
                dialog.show()

                // Create a reference from a Google Cloud Storage URI
                val storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(
                    "gs://other-projects-67917.appspot.com/maktaba/sauti-app/${bookName}/audio/${event.chapterNumber}.mp3"
                )

                // Parse bookTitle
                val formattedBookName = bookName.replace(" ", "_")

                // Where the audio is saved after download
                val TARGET_DOWNLOAD_PLACE = File(_mainUtilityClass.audioBooksMainPath(this@AllAudioChapters) + formattedBookName
                        + "/" + event.chapterNumber +".mp3")

                // await suspends until the file is written to the target path; any storage failure
                // lands in the catch and appears as a toast.
                storageRef.getFile(TARGET_DOWNLOAD_PLACE).await()

                dialog.dismiss()

                Toast.makeText(
                    applicationContext,
                    "Kitabu kimepakuliwa kikamilifu",
                    Toast.LENGTH_LONG
                ).show()

            } catch (e: Exception) {
                dialog.dismiss()
                Toast.makeText(
                    this@AllAudioChapters,
                    e.message,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Lists the book's audio folder, keeps files whose numeric name is at or above
     * startChapterNumber, sorts them, then fetches each download URL. Example: 1.mp3, 2.mp3,
     * 12.mp3 and cover.jpg with start 2 give the URLs for 2.mp3 and then 12.mp3; cover.jpg is
     * dropped because toIntOrNull returns null.
     */
    private suspend fun getFirebaseUrls(bookName : String, startChapterNumber: Long): List<String> = coroutineScope {
        val storage = Firebase.storage
        val storageRef = storage.reference
        val folderRef = storageRef.child("maktaba/sauti-app/$bookName/audio")
        val filteredFiles = mutableListOf<String>()
        var firebaseUrls = mutableListOf<String>()

        // Reference the folder in Firebase Storage asynchronously
        val folderListResult = folderRef.listAll().await()

        // Filter files and create a list of valid filenames
        folderListResult.items.forEach { fileRef ->
            val fileName = fileRef.name
            val chapterNumber = fileName.removeSuffix(".mp3").toIntOrNull()
            if (chapterNumber != null && chapterNumber >= startChapterNumber) {
                filteredFiles.add(fileName)
            }
        }

        // Sort the filtered (and only the new) files if necessary
        if (filteredFiles.size > 1) {
            // Numeric sort puts 12.mp3 after 2.mp3, where a plain string sort would put it first.
            val sortedFiles = filteredFiles.sortedBy { fileName -> fileName.removeSuffix(".mp3").toInt() }
            filteredFiles.clear()
            filteredFiles.addAll(sortedFiles)
        }

        // Request the download URL of each filtered file in turn and add it to the firebaseUrls list
        for (fileName in filteredFiles) {
            val fileRef = folderRef.child(fileName)
            // Each async is awaited at once, so the URLs are fetched one at a time and the result
            // keeps the sorted chapter order.
            val url = async { fileRef.downloadUrl.await().toString() }.await()
            firebaseUrls.add(url)
        }

        // An empty list is returned when no chapter reaches the start number.
        firebaseUrls
    }

    override fun onDurationChanged(duration: Int) {
        // Sets the range that the poll's progress and the user's seekTo values are measured
        // against.
        seekBar.max = duration
    }

    // ### Eventssss
    data class playAudioOnline(val message: String)
    /**
     * startChapterNumber is a Long, compared against the Int parsed from each file name.
     */
    data class playAudioFromOffline(val audioLocation: String, val startChapterNumber: Long)
    data class downloadChapterFromServer(val bookTitle: String, val chapterNumber: String)
}
