/*
 * Drives the audio service through the page's AndroidAudio bridge and checks what reaches the
 * notification and the MediaSession. Robolectric records service starts without running them, so
 * startedService builds the service from the recorded intent. A shadow session keeps the last
 * metadata and playback state set on it. The second test taps the notification's action and
 * expects a pause media key to reach a focused view.
 */
package com.misabex.musicplayer

import android.app.Notification
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSession

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioKeeperServiceTest.RecordingMediaSession::class])
class AudioKeeperServiceTest {
    /**
     * Built but not launched. The lazy activity launches it on first use, so each test starts the
     * activity the moment it first touches it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { controller.setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview)!! }
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Runs the service that the bridge started, as the system would. */
    private fun startedService(): AudioKeeperService {
        // nextStartedService takes the oldest recorded start, so each call consumes one start.
        val intent = application.nextStartedService
        assertEquals(AudioKeeperService::class.java.name, intent.component!!.className)
        // create and then startCommand run onCreate and onStartCommand, whose refresh posts the
        // foreground notification that notification reads.
        return Robolectric.buildService(AudioKeeperService::class.java, intent).create().startCommand(0, 1).get()
    }

    private val AudioKeeperService.notification: Notification get() = shadowOf(this).lastForegroundNotification

    private val AudioKeeperService.session: RecordingMediaSession
        get() = Shadow.extract(AudioKeeperService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(this))

    @Test
    fun bridgeShowsThePlayingSongInTheNotificationAndTheSession() {
        // These calls happen before the service exists, so their values are only stored and appear
        // at its first refresh. The expected 180_500 and 12_000 show seconds from the page
        // arriving as milliseconds.
        webView.callBridge("AndroidAudio", "start")
        webView.callBridge("AndroidAudio", "setMetadata", "Song", "Band", "https://app.example/a.jpg", 180.5)
        webView.callBridge("AndroidAudio", "setPlayState", true, 12.0)
        val service = startedService()
        val playing = service.notification
        assertEquals("Song", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Band", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val session = service.session
        assertEquals(PlaybackState.STATE_PLAYING, session.shownState.state)
        assertEquals(12_000L, session.shownState.position)
        assertEquals("Song", session.shownMetadata.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals(180_500L, session.shownMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
        assertEquals("https://app.example/a.jpg", session.shownMetadata.getString(MediaMetadata.METADATA_KEY_ART_URI))

        // The service is running now, so this update refreshes it directly without a new start
        // command. The title stays the same because only state and position change.
        webView.callBridge("AndroidAudio", "setPlayState", false, 20.0)
        assertEquals("Song", service.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(PlaybackState.STATE_PAUSED, session.shownState.state)
        assertEquals(20_000L, session.shownState.position)

        webView.callBridge("AndroidAudio", "stop")
        // The service is stopped once by the bridge and once more when the activity is destroyed.
        assertEquals(AudioKeeperService::class.java.name, application.nextStoppedService.component!!.className)
        controller.destroy()
        assertEquals(AudioKeeperService::class.java.name, application.nextStoppedService.component!!.className)
    }

    @Test
    fun notificationPauseReachesThePageAsAMediaKey() {
        // A focused view of the page's window receives the keys that the activity dispatches
        val keys = mutableListOf<Int>()
        val page = View(activity).apply {
            isFocusableInTouchMode = true
            // Only key-down events are recorded, so one press counts once. Returning true consumes
            // the event.
            setOnKeyListener { _, code, event -> if (event.action == KeyEvent.ACTION_DOWN) keys.add(code); true }
        }
        activity.addContentView(page, ViewGroup.LayoutParams(10, 10))
        // Lets the main looper process the newly added view before it asks for focus.
        idleFor(100)
        page.requestFocus()

        webView.callBridge("AndroidAudio", "start")
        webView.callBridge("AndroidAudio", "setPlayState", true, 1.0)
        val service = startedService()
        // Exactly one action is expected, and since the state is playing, it is pause.
        val pause = service.notification.actions.single()
        // savedIntent is the intent inside the action's PendingIntent. Passing it to
        // onStartCommand does what tapping the button would.
        service.onStartCommand(shadowOf(pause.actionIntent).savedIntent, 0, 2)
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PAUSE), keys)
    }

    /** Keeps what the service sets on its session, which Robolectric hands to no session service. */
    @Implements(MediaSession::class)
    class RecordingMediaSession : ShadowMediaSession() {
        /**
         * Both fields are lateinit, so reading one before the service has set it throws.
         */
        lateinit var shownMetadata: MediaMetadata
        lateinit var shownState: PlaybackState

        @Implementation
        fun setMetadata(metadata: MediaMetadata) { shownMetadata = metadata }

        @Implementation
        fun setPlaybackState(state: PlaybackState) { shownState = state }
    }
}
