package com.altatix.observability

/** A trace producer whose spans are fed into a capture. */
interface CaptureSource {
    val kind: String

    /** References of the sources this producer reports spans for. */
    val sourceRefs: List<String>

    /** Opens the producer, feeding its spans to [sink], and returns a handle to close it. */
    suspend fun open(sink: SpanSink): AutoCloseable
}
