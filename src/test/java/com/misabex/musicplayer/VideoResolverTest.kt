/*
 * Resolves a video id through the AndroidVideoResolver bridge against a local HTTP server. The
 * server answers /watch?v=abc123 with a page holding a player response and any other query with
 * 404. The answer comes back as a script call to __blcVideoResolved, carrying the request id and
 * Base64-encoded JSON, which resolve polls for and decodes.
 */
package com.misabex.musicplayer

import android.util.Base64
import android.webkit.WebView

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video site is a server on this machine that has a watch page for one id. */
@RunWith(RobolectricTestRunner::class)
class VideoResolverTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through site.address.
     */
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/watch") { exchange ->
            val found = exchange.requestURI.query == "v=abc123"
            val body = (if (found) WATCH_PAGE else "no such video").toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private val webView by lazy {
        // Set before the activity is built, because the port is known only once the server runs.
        System.setProperty("newpipe.youtube.url", "http://127.0.0.1:${site.address.port}")
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webview)!!
    }

    @After
    fun stopSite() = site.stop(0)

    /** What the page's window.__blcVideoResolved receives for [requestId]. */
    private fun resolve(videoId: String, requestId: String): JSONObject {
        webView.callBridge("AndroidVideoResolver", "resolveStream", videoId, requestId)
        // Resolution happens off the test thread. The loop waits up to 10 s, sleeping 20 ms and
        // running posted main-thread work each round, until script naming this request id has been
        // evaluated.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(webView).lastEvaluatedJavascript?.contains("\"$requestId\"") != true) {
            assertTrue("no answer for $requestId", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idleFor(0)
        }
        // Base64 output contains no quotes, so it sits whole inside the single-quoted argument.
        val call = Regex("""__blcVideoResolved\("([^"]*)",'([^']*)'\)""").find(shadowOf(webView).lastEvaluatedJavascript)!!
        assertEquals(requestId, call.groupValues[1])
        return JSONObject(String(Base64.decode(call.groupValues[2], Base64.DEFAULT)))
    }

    @Test
    fun resolvesTheBestAudioAndAPlayableVideo() {
        val answer = resolve("abc123", "r1")
        assertEquals(true, answer.getBoolean("ok"))
        // Of the three audio-only formats, the one with the highest averageBitrate, 128000, wins
        // over 96000 and 64000. The video is the muxed format, not the video-only adaptive one,
        // and the duration comes from lengthSeconds.
        assertEquals("http://cdn.test/audio-high", answer.getString("audioUrl"))
        assertEquals("http://cdn.test/muxed", answer.getString("videoUrl"))
        assertEquals("Clip", answer.getString("title"))
        assertEquals(215, answer.getInt("durationSec"))
    }

    @Test
    fun unknownVideoGivesAnError() {
        val answer = resolve("missing", "r2")
        assertEquals(false, answer.getBoolean("ok"))
        // The server's 404 status shows up in the error text.
        assertTrue(answer.getString("error"), answer.getString("error").contains("404"))
    }

    private companion object {
        const val WATCH_PAGE = """<html><script>var ytInitialPlayerResponse = {"videoDetails":{"title":"Clip","lengthSeconds":"215"},
            "streamingData":{"formats":[{"url":"http://cdn.test/muxed","mimeType":"video/mp4"}],"adaptiveFormats":[
            {"url":"http://cdn.test/video-only","mimeType":"video/webm"},
            {"url":"http://cdn.test/audio-low","mimeType":"audio/webm","averageBitrate":64000},
            {"url":"http://cdn.test/audio-high","mimeType":"audio/mp4","averageBitrate":128000},
            {"url":"http://cdn.test/audio-mid","mimeType":"audio/mp4","averageBitrate":96000}]}};var other = 1;</script></html>"""
    }
}
