/*
 * Keeps a foreground service alive while the page plays audio, and mirrors the stored track values
 * into a MediaSession and a media-style notification. The state lives in the companion object:
 * update writes each non-null field and calls refresh at once if a service instance exists, and
 * otherwise the next onStartCommand shows it. Play and pause reach the activity as a down/up media
 * key pair through sendMediaKey, whether they come from the notification's action or from the
 * session callbacks. The refresh inside onStartCommand calls startForeground, which is required
 * after startForegroundService in start.
 */
package com.misabex.musicplayer

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference

/**
 * Service de premier plan qui garde la lecture audio de la WebView en vie en arrière-plan :
 * notification média (titre, artiste, lecture/pause) et MediaSession (métadonnées, position, état).
 * Lecture/pause depuis la notification ou la session : touche média envoyée à l'Activity.
 */
class AudioKeeperService : Service() {

    private lateinit var session: MediaSession

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26, and below that the builder takes no
        // channel id. IMPORTANCE_LOW keeps the repeated updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The session's transport controls go through the same media-key path as the notification
        // button, so the page receives one kind of input.
        session = MediaSession(this, "BLCMusic").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
                override fun onPause() = sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
            })
            isActive = true
        }
        // Set only after the session is built, so a refresh triggered by update finds it
        // initialised.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents sent by start carry no action and only refresh. PLAY and PAUSE come from the
        // notification's PendingIntent.
        when (intent?.action) {
            ACTION_PLAY -> sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
            ACTION_PAUSE -> sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        }
        // Runs on every start command, including the first one, which is where startForeground
        // follows startForegroundService.
        refresh()
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so a concurrent update stops refreshing a session that is about to be
        // released.
        instance = null
        // Passing true removes the notification along with the foreground state.
        @Suppress("DEPRECATION")
        stopForeground(true)
        session.release()
        super.onDestroy()
    }

    /** Affiche les valeurs gardées : session (métadonnées, état) et notification de premier plan. */
    private fun refresh() {
        // Metadata is rebuilt from all stored values on each call, so an update that changed only
        // one field still republishes the rest.
        session.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ART_URI, thumbnail)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                .build()
        )
        // The position is a snapshot taken now. With speed 1 while playing, session readers
        // extrapolate it: 12000 ms reads as about 17000 ms five seconds later. With speed 0 it
        // stays fixed while paused.
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE)
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, positionMs, if (playing) 1f else 0f)
                .build()
        )
        // Calling startForeground again with the same id replaces the posted notification, which
        // is how play/pause changes reach it. From API 29 the media-playback type is passed
        // explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
    }

    private fun buildNotification(): Notification {
        // The single button offers the opposite of the current state: PAUSE while playing, PLAY
        // while paused.
        val action = if (playing) ACTION_PAUSE else ACTION_PLAY
        val intent = Intent(this, AudioKeeperService::class.java).setAction(action)
        // The PendingIntent restarts this service with that action. A mutability flag is mandatory
        // from API 31, and FLAG_IMMUTABLE is the one chosen.
        val pending = PendingIntent.getService(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
            else Notification.Builder(this)
        // The notification can be swiped away only while paused. Compact view index 0 is the one
        // action added, and the app name stands in when there is no title.
        @Suppress("DEPRECATION")
        return builder
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title ?: getString(R.string.app_name))
            .setContentText(artist)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .addAction(
                Notification.Action.Builder(
                    if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (playing) "Pause" else "Lecture",
                    pending
                ).build()
            )
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0))
            .build()
    }

    /**
     * Turns a play or pause request into a full key press delivered to the activity's window.
     */
    private fun sendMediaKey(keyCode: Int) {
        // The activity is held weakly, so the service does not keep it alive. If the activity is
        // gone, the key is dropped without error.
        val act = activityRef?.get() ?: return
        // dispatchKeyEvent must run on the activity's thread. Sending ACTION_DOWN and then
        // ACTION_UP forms one complete press.
        act.runOnUiThread {
            act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
    }

    companion object {
        private const val CHANNEL_ID = "blc_audio"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_PLAY = "com.misabex.musicplayer.PLAY"
        private const val ACTION_PAUSE = "com.misabex.musicplayer.PAUSE"

        /**
         * A weak reference, so an activity destroyed while the service lives on can still be
         * collected.
         */
        private var activityRef: WeakReference<Activity>? = null
        /**
         * Non-null only between onCreate and onDestroy. update uses it to decide whether a refresh
         * can happen now.
         */
        @Volatile private var instance: AudioKeeperService? = null

        // Valeurs gardées, affichées par le service en cours (ou dès son démarrage)
        @Volatile private var title: String? = null
        @Volatile private var artist: String? = null
        @Volatile private var thumbnail: String? = null
        /**
         * Both values are in milliseconds and stay 0 until an update carries them.
         */
        @Volatile private var durationMs = 0L
        @Volatile private var positionMs = 0L
        @Volatile private var playing = false

        fun setActivityRef(ref: WeakReference<Activity>) {
            activityRef = ref
        }

        /**
         * On API 26 and up this starts a foreground service, which must call startForeground soon.
         * The refresh in onStartCommand does so.
         */
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, AudioKeeperService::class.java))
        }

        /**
         * onDestroy then clears the instance, removes the notification and releases the session.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AudioKeeperService::class.java))
        }

        /** Chaque valeur non nulle remplace celle gardée ; le service en cours l'affiche. */
        fun update(
            @Suppress("UNUSED_PARAMETER") ctx: Context,
            title: String?, artist: String?, thumbnail: String?,
            durationMs: Long?, positionMs: Long?, playing: Boolean?
        ) {
            // Example: update(ctx, null, null, null, null, 20000L, false) keeps the title, artist,
            // thumbnail and duration, and sets the position to 20000 and the state to paused.
            title?.let { this.title = it }
            artist?.let { this.artist = it }
            thumbnail?.let { this.thumbnail = it }
            durationMs?.let { this.durationMs = it }
            positionMs?.let { this.positionMs = it }
            playing?.let { this.playing = it }
            // With no running service nothing is shown yet. The stored values appear at the
            // service's first onStartCommand.
            instance?.refresh()
        }
    }
}
