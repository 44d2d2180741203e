// Stand-in for the NewPipe extractor (not served by the registries reached here): only the members
// the app calls. The video site's base address is the system property newpipe.youtube.url.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.stream.StreamExtractor

object NewPipe {
    lateinit var downloader: Downloader
        private set

    fun init(downloader: Downloader) {
        this.downloader = downloader
    }
}

object ServiceList {
    val YouTube = StreamingService()
}

class StreamingService {
    fun getStreamExtractor(url: String) = StreamExtractor(
        url.replaceFirst("https://www.youtube.com", System.getProperty("newpipe.youtube.url", "https://www.youtube.com"))
    )
}
