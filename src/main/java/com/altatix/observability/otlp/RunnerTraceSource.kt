/*
 * Opens an OTLP receiver for a fixed list of runner refs that feeds the given sink. Each open call
 * first fetches the eligible set again and checks the refs against it.
 */
package com.altatix.observability.otlp

import com.altatix.observability.CaptureSource
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.SpanSink

/** [CaptureSource] adapter over [OtlpReceiver]. */
class RunnerTraceSource(
    override val sourceRefs: List<String>,
    private val eligible: suspend () -> Set<String>,
) : CaptureSource {
    override val kind = "runner-otlp"
    override suspend fun open(sink: SpanSink): AutoCloseable {
        // Re-check eligibility of the runners at open time.
        val allowed = eligible()
        // Refuses with 400 if any ref is not eligible; an empty sourceRefs list always passes.
        if (!allowed.containsAll(sourceRefs)) {
            throw ObservationRefusal(400, "Choose command runners saved in the open workspace.")
        }
        val receiver = OtlpReceiver(sourceRefs, sink)
        // If start throws, the receiver is closed before the error propagates; on success the
        // returned receiver is the caller's to close.
        try {
            receiver.start()
        } catch (e: Throwable) {
            receiver.close()
            throw e
        }
        return receiver
    }
}
