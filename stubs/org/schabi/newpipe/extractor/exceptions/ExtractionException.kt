// Stand-in for the NewPipe extractor: the error a failed extraction throws.
package org.schabi.newpipe.extractor.exceptions

class ExtractionException(message: String) : Exception(message)
