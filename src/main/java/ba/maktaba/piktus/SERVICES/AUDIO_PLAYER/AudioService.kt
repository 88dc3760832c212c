/*
 * Runs an ExoPlayer inside a foreground service that plays a queue of audio files for one book and
 * keeps a media notification in step with it. A client binds through LocalBinder to get this
 * instance, sets the title and callback, then calls startPlayer, which queues the paths, starts
 * playback and starts a main-looper runnable that rebuilds the notification every second. The
 * notification's buttons send PendingIntents back to this service, and onStartCommand maps each
 * action to play, pause, stop, next or previous, also starting or cancelling the refresh loop. The
 * player is built in onCreate and released in onDestroy, so every player call must fall between
 * them.
 */
package ba.maktaba.piktus.SERVICES.AUDIO_PLAYER

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import ba.maktaba.piktus.R
import ba.maktaba.piktus.UTILITY.ucwords

import java.util.concurrent.TimeUnit

class AudioService : Service() {
    /**
     * onBind always returns this binder; it only exposes the service instance, so clients in the
     * same process call its methods directly.
     */
    private val _iBinder = LocalBinder()
    /**
     * Uses the main looper, the same thread the player is built on in onCreate, so the refresh
     * runs can call the player and post notifications without switching threads.
     */
    private val _handler = Handler(Looper.getMainLooper())
    private val _updateInterval: Long = 1000 // Update the notification every 1 second
    /**
     * Becomes the notification title after ucwords; it stays at this default until setBookTitle is
     * called.
     */
    var _bookTitle = "Book title"
    /**
     * Set by a bound client; it gets the current item's length in milliseconds, truncated to Int,
     * each time playback switches on.
     */
    var _playerCallback: AudioServicePlayerCallback? = null
    /** The listener that the last startPlayer added; the next one replaces it. */
    private var _playerListener: Player.Listener? = null

    /**
     * Re-posts itself every _updateInterval on the main looper, so the time shown keeps refreshing
     * until removeCallbacks is called on pause, stop or destroy.
     */
    private val _updateNotificationRunnable = object : Runnable {
        override fun run() {
            val notification = buildNotification()
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Id 1 is the same id startForeground uses, so each refresh replaces the foreground
            // notification instead of adding a new one.
            notificationManager.notify(1, notification)
            // Schedule the next update
            _handler.postDelayed(this, _updateInterval)
        }
    }

    /**
     * Reading this before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var _exoPlayer: ExoPlayer

    inner class LocalBinder : Binder() {
        val service: AudioService
            get() = this@AudioService
    }

    /**
     * Replaces the whole queue with the given paths, each parsed as a URI, and plays from the
     * first one. With an empty list nothing is queued, but the notification loop still starts.
     */
    fun startPlayer(audioPaths_: List<String>) {
        if (_exoPlayer.isPlaying) _exoPlayer.stop()
        _exoPlayer.clearMediaItems()
        // Queue the given audio files as media items
        val mediaItems = audioPaths_.map { MediaItem.fromUri(it) }
        for (i in mediaItems) _exoPlayer.addMediaItem(i)

        _exoPlayer.prepare()
        _exoPlayer.play()
        // Set a listener for playback errors and playing state changes
        _playerListener?.let { _exoPlayer.removeListener(it) }
        // Only one listener stays attached, because the previous one was removed just above, so
        // repeated startPlayer calls don't stack toasts or duration reports.
        _playerListener = object : Player.Listener {

            override fun onPlayerError(error_: PlaybackException) {
                super.onPlayerError(error_)
                // Errors are only shown as a long toast; the queue and the refresh loop are left
                // running.
                Toast.makeText(this@AudioService, error_.message, Toast.LENGTH_LONG).show()
            }

            /**
             * Reports the duration of the book to the callback once playback starts.
             */
            override fun onIsPlayingChanged(isPlaying_: Boolean) {
                // duration is the current item's length, so after next or previous the callback
                // gets the new item's value, and it fires again on every resume.
                if (isPlaying_)  _playerCallback?.onDurationChanged(_exoPlayer.duration.toInt())
            }
        }
        _exoPlayer.addListener(_playerListener!!)
        // Post the initial notification update
        _handler.post(_updateNotificationRunnable)

        // Show the notification for the first time
        val notification = buildNotification()
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(1, notification)
    }

    fun setBookTitle(title_: String) {
        _bookTitle = title_
    }

    override fun onCreate() {
        super.onCreate()
        _exoPlayer = ExoPlayer.Builder(this).build()
    }

    override fun onBind(intent: Intent?): IBinder {
        return _iBinder
    }

    override fun onStartCommand(intent_: Intent?, flags_: Int, startId_: Int): Int {
        val notification = buildNotification()
        // Runs on every command, before the action is handled, so even a stop first promotes the
        // service to foreground with notification id 1.
        startForeground(1, notification)
        // Handle the notification action here
        when (intent_?.action) {

            "action_play" -> {
                // The loop is only reposted when the player was paused, so a second tap on Play
                // doesn't start a second refresh chain.
                if(!_exoPlayer.isPlaying) {
                    _exoPlayer.play()
                    _handler.post(_updateNotificationRunnable)
                }
            }
            "action_pause" -> {
                if(_exoPlayer.isPlaying) {
                    _exoPlayer.pause()
                    _handler.removeCallbacks(_updateNotificationRunnable)
                }
            }
            "action_stop" -> {
                // Stop cancels the loop whatever the state, then removes the notification and ends
                // the service, which leads on to onDestroy.
                if(_exoPlayer.isPlaying) _exoPlayer.stop()
                _handler.removeCallbacks(_updateNotificationRunnable)
                stopAudioService()
            }
            "action_next" -> {
                // Next and previous do nothing while paused; while playing they move one item
                // through the queue or toast that an end of the queue is reached.
                if(_exoPlayer.isPlaying){
                    if (_exoPlayer.hasNext()){
                             Toast.makeText(this,"Sura ya mbele..",Toast.LENGTH_SHORT).show()
                             _exoPlayer.next()
                    }
                    else Toast.makeText(this,"Umefika mwisho wa kitabu.",Toast.LENGTH_SHORT).show()
                }
            }
            "action_prev" -> {
                if(_exoPlayer.isPlaying){
                    if (_exoPlayer.hasPrevious()) {
                        Toast.makeText(this,"Sura ya nyuma..",Toast.LENGTH_SHORT).show()
                        _exoPlayer.previous()
                    }
                    else Toast.makeText(this,"Upo mwanzo wa kitabu.",Toast.LENGTH_SHORT).show()
                }
            }
        }
        return super.onStartCommand(intent_, flags_, startId_)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The loop is cancelled before release so no later run reads a released player.
        _handler.removeCallbacks(_updateNotificationRunnable)
        _exoPlayer.release()
    }

    /**
     * Formats the position within the current item as minutes:seconds, and minutes don't wrap into
     * hours: 3725000 ms gives 62 minutes and 3725 % 60 = 5 seconds, so "62:05".
     */
    fun getCurrentTimeYaAudioAsItsPlaying():String{
        return String.format("%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(_exoPlayer.currentPosition),
            TimeUnit.MILLISECONDS.toSeconds(_exoPlayer.currentPosition) % 60)
    }

    fun getFullTimeYaKitabuMpakaKinaisha():String{
        // The duration is unknown (a negative sentinel) until the media is prepared; 00:00 then.
        val duration = _exoPlayer.duration.coerceAtLeast(0)
        return String.format("%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration),
            TimeUnit.MILLISECONDS.toSeconds(duration) % 60)
    }

    /**
     * Seek the player to a certain position
     */
    fun seekTo(position_: Int) {
        // The position is in milliseconds within the current media item.
        _exoPlayer.seekTo(position_.toLong())
    }
    fun getCurrentPosition() = _exoPlayer.currentPosition.toInt()

    /**
     * Build the media player notification.
     */
    fun buildNotification(): Notification {
        // Create a pending intent for the play button
        val playIntent = PendingIntent.getService(
            this,
            0,
            Intent(
                this,
                AudioService::class.java
            ).setAction("action_play"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // All five PendingIntents share request code 0 but carry different actions, so
        // Intent.filterEquals keeps them apart and FLAG_UPDATE_CURRENT refreshes each one in
        // place.
        val pauseIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, AudioService::class.java).setAction("action_pause"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val nextIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, AudioService::class.java).setAction("action_next"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val prevIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, AudioService::class.java).setAction("action_prev"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, AudioService::class.java).setAction("action_stop"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        //Get the time to put in notification
        val curTime = getCurrentTimeYaAudioAsItsPlaying()

        //Get the total time ya ya kitabu to put in notification
        val kitabuCompletelyLasts = getFullTimeYaKitabuMpakaKinaisha()

        // The compact view shows action indices 0 and 1, which are Previous and Play in the order
        // they are added; Pause, Next and Stop appear only in the expanded notification.
        val notification = NotificationCompat.Builder(this, "AUDIO_CHANNEL")
            .setContentTitle(_bookTitle.ucwords())
            .setContentText("$curTime / $kitabuCompletelyLasts")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .addAction(R.drawable.icon_prev, "Previous", prevIntent)
            .addAction(R.drawable.icon_play, "Play", playIntent)
            .addAction(R.drawable.icon_pause, "Pause", pauseIntent)
            .addAction(R.drawable.icon_next, "Next", nextIntent)
            .addAction(R.drawable.icon_stop, "Stop", stopIntent)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1)
            )
            .build()

        return notification
    }

    /**
     * Stop the audio service
     */
    fun stopAudioService() {
        // stopForeground(true) removes the notification as well before stopSelf ends the service.
        stopForeground(true)
        stopSelf()
    }
}
