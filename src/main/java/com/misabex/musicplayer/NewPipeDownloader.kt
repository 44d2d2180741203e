/*
 * Performs the HTTP requests that NewPipe Extractor issues, using one blocking HttpURLConnection
 * per call. It returns the status code, headers and body text as a Response, and instance() hands
 * out one shared object.
 */
package com.misabex.musicplayer

import java.net.HttpURLConnection
import java.net.URL

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** Downloader de NewPipe Extractor : exécute chaque requête (méthode, URL, en-têtes, corps)
 *  avec HttpURLConnection et rend le code HTTP, les en-têtes et le corps. */
class NewPipeDownloader private constructor() : Downloader() {

    override fun execute(request: Request): Response {
        val conn = URL(request.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.httpMethod
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // Each value of a multi-valued header is added separately instead of replacing the
            // previous one.
            request.headers.forEach { (name, values) -> values.forEach { conn.addRequestProperty(name, it) } }
            request.dataToSend?.let { data ->
                conn.doOutput = true
                conn.outputStream.use { it.write(data) }
            }
            val code = conn.responseCode
            // From status 400 up, inputStream throws, so the body comes from errorStream. That
            // stream can be null, which yields an empty string.
            val body = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            // HttpURLConnection lists the status line under a null key, and that entry is dropped.
            return Response(code, conn.headerFields.filterKeys { it != null }, body)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private val INSTANCE = NewPipeDownloader()
        fun instance(): NewPipeDownloader = INSTANCE
    }
}
