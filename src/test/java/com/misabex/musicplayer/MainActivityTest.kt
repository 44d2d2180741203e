package com.misabex.musicplayer

import android.graphics.Color
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { controller.setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview)!! }

    @Test
    fun launchLoadsTheAppPage() {
        val web = shadowOf(webView)
        assertEquals("https://app.example/app", web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.contains(" Mobile Safari/"))
        assertFalse(webView.settings.userAgentString.contains("; wv"))
        assertNotNull(web.getJavascriptInterface("AndroidAudio"))
        assertNotNull(web.getJavascriptInterface("AndroidVideoResolver"))
        assertNull(web.getJavascriptInterface("AndroidTv"))
        assertEquals(Color.parseColor("#0B0B11"), activity.window.statusBarColor)
        assertTrue(web.wasClearCacheCalled())
    }
}
