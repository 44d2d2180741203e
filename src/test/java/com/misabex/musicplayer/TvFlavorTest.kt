/*
 * Runs MainActivity with the TV resources, where force_tv_portrait is true. It checks the TV
 * launch: page URL flags, forced landscape, screen kept on, pull-to-refresh off and a TV cookie.
 * It also covers the AndroidTv orientation bridge and D-pad keys replayed into the page as script.
 * Finally, it checks that the WebView is shown only once the page reports a tv-root element, and
 * that the TV flags are set when a page finishes.
 */
package com.misabex.musicplayer

import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TV flavor: run against the TV resource APK (force_tv_portrait true). */
@RunWith(RobolectricTestRunner::class)
class TvFlavorTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview)!! }

    @Test
    fun launchOpensTheTvPageInLandscapeWithoutPullToRefresh() {
        // The page is asked for a portrait layout while the activity itself stays in sensor
        // landscape.
        assertEquals("https://app.example/app?tv=1&tvorient=portrait", shadowOf(webView).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe)!!.isEnabled)
        assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("blc_tv=1"))
    }

    @Test
    fun setOrientationFollowsThePage() {
        for ((mode, orientation) in listOf(
            "portrait" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            "auto" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
        )) {
            webView.callBridge("AndroidTv", "setOrientation", mode)
            // The orientation change takes effect only after the main looper runs, so it is idled
            // before each check.
            idleFor(0)
            assertEquals(mode, orientation, activity.requestedOrientation)
        }
    }

    @Test
    fun dpadKeyRefocusesTheWebViewAndReplaysItToThePage() {
        // Robolectric's WebView never takes focus: each D-pad key finds it unfocused
        assertFalse(webView.hasFocus())
        // The key is consumed even though the WebView lacks focus. It is replayed through injected
        // script that builds a keydown KeyboardEvent carrying that key code.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("new KeyboardEvent('keydown'") && js.contains("return ${KeyEvent.KEYCODE_DPAD_DOWN}"))
    }

    @Test
    fun webViewStaysHiddenUntilTvRootExists() {
        assertEquals(View.INVISIBLE, webView.visibility)
        // The tv-root check repeats every 250 ms. Callback values are JSON strings, hence the
        // quotes, and only "1" reveals the WebView.
        idleFor(250)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("getElementById('tv-root')"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        assertEquals(View.INVISIBLE, webView.visibility)
        idleFor(250)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun finishedPageGetsTheTvFlags() {
        // A finished page gets a localStorage flag and a tv CSS class.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example/app")
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js.contains("localStorage.setItem('blc.tv','1')") && js.contains("classList.add('tv')"))
    }
}
