// Stand-in for the NewPipe extractor: reads the player response that the watch page embeds
// (ytInitialPlayerResponse) for the title, the length and the streams.
package org.schabi.newpipe.extractor.stream

import org.json.JSONObject
import org.json.JSONTokener
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/**
 * Title, length and stream lists are filled only by fetchPage, from the player response embedded
 * in the page.
 */
class AudioStream(val content: String, val averageBitrate: Int)

class VideoStream(val content: String, val isVideoOnly: Boolean)

class StreamExtractor(private val url: String) {
    /**
     * Before fetchPage, these read null, 0 and empty lists in this stub, whereas the real
     * extractor throws when its page is unfetched.
     */
    var name: String? = null
        private set
    var length: Long = 0
        private set
    val audioStreams = mutableListOf<AudioStream>()
    val videoStreams = mutableListOf<VideoStream>()

    fun fetchPage() {
        val response = NewPipe.downloader.get(url)
        if (response.responseCode != 200) throw ExtractionException("HTTP ${response.responseCode} for $url")
        val page = response.responseBody
        val start = page.indexOf(PLAYER_RESPONSE)
        if (start < 0) throw ExtractionException("No player response in $url")
        val player = JSONTokener(page.substring(start + PLAYER_RESPONSE.length)).nextValue() as JSONObject
        val details = player.optJSONObject("videoDetails") ?: JSONObject()
        name = details.optString("title")
        length = details.optString("lengthSeconds").toLongOrNull() ?: 0
        val streaming = player.optJSONObject("streamingData") ?: JSONObject()
        streaming.optJSONArray("formats")?.let { formats ->
            for (i in 0 until formats.length()) videoStreams.add(VideoStream(formats.getJSONObject(i).getString("url"), false))
        }
        streaming.optJSONArray("adaptiveFormats")?.let { formats ->
            for (i in 0 until formats.length()) {
                val format = formats.getJSONObject(i)
                val mime = format.optString("mimeType")
                if (mime.startsWith("audio/")) audioStreams.add(AudioStream(format.getString("url"), format.optInt("averageBitrate")))
                else if (mime.startsWith("video/")) videoStreams.add(VideoStream(format.getString("url"), true))
            }
        }
    }

    private companion object {
        const val PLAYER_RESPONSE = "ytInitialPlayerResponse = "
    }
}
