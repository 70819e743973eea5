/*
 * Receives a SpanBatch for a source reference and returns an Int count.
 */
package com.altatix.observability

interface SpanSink {
    suspend fun accept(sourceRef: String, batch: SpanBatch): Int
}
