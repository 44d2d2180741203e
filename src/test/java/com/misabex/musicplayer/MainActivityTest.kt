/*
 * Launches MainActivity under Robolectric and checks its WebView setup and the behaviour of its
 * clients and bridges. The areas covered are the page URL and settings, pull-to-refresh, back
 * navigation, the audio file picker, camera permission, saving MP3 files to the media store, link
 * handling, and reloading after load errors or a lost renderer. The WebView provider is absent
 * here, so the tests call the registered WebViewClient and WebChromeClient directly. A shadow
 * supplies FileChooserParams.parseResult.
 */
package com.misabex.musicplayer

import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.ShadowFileChooserParams::class])
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * setup runs create, start and resume on first use, so a test that changes device state must
     * do so before touching activity or webView.
     */
    private val activity by lazy { controller.setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview)!! }
    private val swipe by lazy { activity.findViewById<SwipeRefreshLayout>(R.id.swipe)!! }

    @Test
    fun launchLoadsTheAppPageAndPurgesTheCacheOncePerVersion() {
        // The cache purge happens on the first launch only. A second activity in the same run must
        // not clear it again.
        val web = shadowOf(webView)
        assertEquals("https://app.example/app", web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The user agent must read as mobile Safari and must lack the "; wv" token that marks an
        // embedded WebView.
        assertTrue(webView.settings.userAgentString.contains(" Mobile Safari/"))
        assertFalse(webView.settings.userAgentString.contains("; wv"))
        assertNotNull(web.getJavascriptInterface("AndroidAudio"))
        assertNotNull(web.getJavascriptInterface("AndroidVideoResolver"))
        // The TV bridge is registered only on TV devices.
        assertNull(web.getJavascriptInterface("AndroidTv"))
        assertEquals(Color.parseColor("#0B0B11"), activity.window.statusBarColor)
        assertTrue(swipe.isEnabled)
        assertTrue(web.wasClearCacheCalled())

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(shadowOf(again.findViewById<WebView>(R.id.webview)).wasClearCacheCalled())
    }

    @Test
    @Config(qualifiers = "television")
    fun launchOnATvDeviceAsksForTheTvPage() {
        // The mode is set before webView is read, because that read is what launches the activity.
        val uiMode = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals("https://app.example/app?tv=1", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsAndStopsAtFullProgress() {
        // The listener is private, so it is fetched reflectively to fire a refresh as a pull
        // gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The spinner must survive partial progress, here 60, and stop only at 100.
        swipe.isRefreshing = true
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        assertTrue(swipe.isRefreshing)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backGoesBackInTheWebViewElseClosesTheActivity() {
        // When there is history, a back press navigates the WebView and keeps the activity.
        // Without history, the activity finishes.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputPicksAudioFilesForThePage() {
        val picked = mutableListOf<Array<Uri>?>()
        // Returning true tells the WebView that the callback will be answered. The params are null
        // because the test builds none.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked.add(it) }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertEquals("audio/*", chooser.type)
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf("audio/*", "application/ogg"), chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val a = Uri.parse("content://media/audio/1")
        val b = Uri.parse("content://media/audio/2")
        // The two picked files arrive as ClipData, the form a multi-select result takes. The
        // shadow below turns them into the Uri array.
        val data = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data)
        assertArrayEquals(arrayOf(a, b), picked.single())

        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked.add(it) }, null)
        // On cancel the callback is still invoked, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked.last())
    }

    @Test
    fun cameraRequestIsGrantedOnceThePermissionWasAsked() {
        val asked = cameraRequest()
        // While the permission is not held, the request stays unanswered until the system dialog's
        // result comes back.
        shadowOf(webView).webChromeClient.onPermissionRequest(asked)
        assertNull(asked.granted)
        val permissions = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), permissions.requestedPermissions)
        activity.onRequestPermissionsResult(
            permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), asked.granted)

        // Once the app holds the permission, a request is granted at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val granted = cameraRequest()
        shadowOf(webView).webChromeClient.onPermissionRequest(granted)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.granted)

        // A request from another origin is denied, not left pending.
        val outside = cameraRequest("https://other.example")
        shadowOf(webView).webChromeClient.onPermissionRequest(outside)
        assertNull(outside.granted)
        assertTrue(outside.denied)
    }

    /**
     * Records what the activity grants or denies, so the test can read the outcome.
     */
    private fun cameraRequest(origin: String = "https://app.example") = object : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun saveMusicWritesAnMp3IntoMusicBlcMusic() {
        // 2000 bytes whose values cycle through every byte value, so the comparison catches any
        // altered byte.
        val mp3 = ByteArray(2000) { it.toByte() }
        val base64 = Base64.encodeToString(mp3, Base64.DEFAULT)
        // A blank name is replaced by a generated one. A 10-byte payload is refused and stored
        // nowhere, which the row count of 2 confirms.
        assertEquals(true, webView.callBridge("AndroidAudio", "saveMusic", "song.mp3", base64))
        assertEquals(true, webView.callBridge("AndroidAudio", "saveMusic", " ", base64))
        assertEquals(false, webView.callBridge("AndroidAudio", "saveMusic", "short.mp3", Base64.encodeToString(ByteArray(10), 0)))

        val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.IS_PENDING,
        )
        // Rows are sorted by _ID, so the first row is the first save.
        activity.contentResolver.query(audio, columns, null, null, MediaStore.Audio.Media._ID)!!.use { rows ->
            assertEquals(2, rows.count)
            rows.moveToFirst()
            assertEquals("song.mp3", rows.getString(1))
            assertEquals("audio/mpeg", rows.getString(2))
            // The trailing slash is trimmed because the stored relative path may end with one.
            assertEquals("Music/BLC Music", rows.getString(3).trimEnd('/'))
            // IS_PENDING 0 means the entry was finished and is visible to other apps.
            assertEquals(0, rows.getInt(4))
            val saved = activity.contentResolver.openInputStream(ContentUris.withAppendedId(audio, rows.getLong(0)))!!
            assertArrayEquals(mp3, saved.use { it.readBytes() })
            rows.moveToNext()
            assertTrue(rows.getString(1), rows.getString(1).matches(Regex("blc-\\d+\\.mp3")))
        }
    }

    @Test
    fun pageLoadingBlocksOutsideLinksAndRetriesTheAppUrl() {
        val client = shadowOf(webView).webViewClient
        // Non-web schemes are intercepted and never loaded, so true is expected for each.
        for (url in listOf("mailto:a@b.c", "tel:123", "intent://x#Intent;end")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url))
        }
        // Same-host URLs load inside the WebView. Other hosts are handed to ACTION_VIEW instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/other"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/page", opened.action to opened.dataString)

        // The retry delay doubles with each consecutive error: 1500 ms after the first and 3000 ms
        // after the second. Each round checks that the load is still pending 1 ms before the
        // deadline and done at it, and the reload is of the app URL, not the failed one.
        for (delay in listOf(1500L, 3000L)) {
            webView.loadUrl("https://app.example/broken")
            client.onReceivedError(webView, mainFrame, offline)
            idleFor(delay - 1)
            assertEquals("https://app.example/broken", shadowOf(webView).lastLoadedUrl)
            idleFor(1)
            assertEquals("https://app.example/app", shadowOf(webView).lastLoadedUrl)
        }
        // A finished app page resets the delay, so the next error retries after 1500 ms again. It
        // also injects script that refers to visibilityState.
        client.onPageFinished(webView, "https://app.example/app")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'visibilityState'"))
        webView.loadUrl("https://app.example/broken")
        client.onReceivedError(webView, mainFrame, offline)
        idleFor(1500)
        assertEquals("https://app.example/app", shadowOf(webView).lastLoadedUrl)

        // true marks the lost renderer as handled. Once the main looper runs, the controller holds
        // a new activity, which shows the activity was recreated.
        assertTrue(client.onRenderProcessGone(webView, null))
        idleFor(0)
        assertNotSame(activity, controller.get())
    }

    /**
     * A main-frame request, the case in which the test expects a retry of the app URL.
     */
    private val mainFrame = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://app.example/app")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "offline"
    }

    /** What the WebView provider, which Robolectric lacks, makes of a picker's result. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
                // A cancelled result, or one without data, yields null, which is what the callback
                // receives on cancel.
                if (resultCode != Activity.RESULT_OK || data == null) return null
                // A single pick comes back in data, and several picks come back in clipData.
                val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
                return Array(clip.itemCount) { clip.getItemAt(it).uri }
            }
        }
    }
}
