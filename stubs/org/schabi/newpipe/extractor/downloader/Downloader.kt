// Stand-in for the NewPipe extractor: the HTTP client it is given, and its request and response.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response

    fun get(url: String): Response = execute(Request("GET", url, emptyMap(), null))
}

class Request(
    val httpMethod: String,
    val url: String,
    val headers: Map<String, List<String>>,
    val dataToSend: ByteArray?,
)

class Response(
    val responseCode: Int,
    val responseHeaders: Map<String, List<String>>,
    val responseBody: String,
)
