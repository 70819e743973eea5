package com.altatix.observability

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Admits span batches only while the capture remains open.
 *
 * Each admitted batch holds the gate until the writer finishes. Revocation
 * acquires the same gate, so no accepted batch is still being written once it returns.
 */
class CaptureAdmission(private val refs: Set<String>, private val writer: SpanSink) : SpanSink {
    private val gate = Mutex()
    private var open = true

    /**
     * Writing under the lock serialises batches and makes revoke wait for any write in progress.
     */
    override suspend fun accept(sourceRef: String, batch: SpanBatch): Int = gate.withLock {
        // Checked first, so an ended capture refuses every source with 410.
        if (!open) throw ObservationRefusal(410, "Capture has ended.")
        if (sourceRef !in refs) throw ObservationRefusal(403, "Source is outside this capture.")
        writer.accept(sourceRef, batch)
    }

    suspend fun revoke() {
        gate.withLock { open = false }
    }
}
