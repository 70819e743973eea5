package com.altatix.observability.kube

import com.altatix.client.observability.StartKubeCapture
import com.altatix.observability.CaptureProblem
import com.altatix.observability.CaptureSource
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.ObservedSpan
import com.altatix.observability.SpanBatch
import com.altatix.observability.SpanSink
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * One watched capture of traces read from a backend in a Kubernetes cluster.
 *
 * @param now wall clock in milliseconds; it decides the windows read.
 * @param interval time between polls.
 * @param changed called whenever [lastError] changes.
 */
public class KubeTraceSource internal constructor(
    private val request: StartKubeCapture,
    private val tunnels: TraceQueryTunnels,
    private val watched: StateFlow<Int>,
    private val context: CoroutineContext = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val interval: Duration = 5.seconds,
    private val changed: () -> Unit = {},
) : CaptureSource {

    override val kind: String = "kube-${request.backend.kind}"
    override val sourceRefs: List<String> = request.services

    private val scope: KubeScope = KubeScope(request.namespace, request.pod)

    /** Why the last poll read nothing; null while it reads. */
    @Volatile
    var lastError: String? = null
        private set(value) {
            val was = field
            field = value
            // Called from the polling coroutine, and only when the text actually differs.
            if (was != value) changed()
        }

    override suspend fun open(sink: SpanSink): AutoCloseable {
        val reader: TraceBackendReader = TraceBackendReader.of(request.backend.kind)
        val tunnel: TraceQueryTunnel = tunnels.open(request.context, request.profile, request.backend)
        // The reading scope belongs to the returned handle, not to the caller, so only close stops
        // it.
        val reading: CoroutineScope = CoroutineScope(SupervisorJob() + context)
        reading.launch { poll(tunnel, reader, sink) }

        return object : AutoCloseable, CaptureProblem {
            override fun problem(): String? = lastError

            override fun close() {
                reading.cancel()
                tunnel.close()
            }
        }
    }

    /**
     * Read the watched entries every [interval] while [watched] reports a watcher, until the backend answers 410.
     *
     * Each later read reaches back [OVERLAP_MS] past what was last read or the latest span end seen, whichever is later.
     */
    private suspend fun poll(tunnel: TraceQueryTunnel, reader: TraceBackendReader, sink: SpanSink) {
        val chosen: Set<String> = sourceRefs.toSet()
        val submitted: MutableSet<String> = HashSet()
        // Where the previous window's spans run to, per watched entry.
        val lastEnd: MutableMap<String, Long> = HashMap()
        // What each entry was last read through.
        val readUntil: MutableMap<String, Long> = HashMap()

        while (true) {
            // Suspends before every pass while no watcher is counted.
            watched.first { it > 0 }

            for (service in sourceRefs) {
                val until: Long = now()
                // Later reads start OVERLAP_MS before the later of readUntil and lastEnd. For
                // example, with readUntil 100000 and lastEnd 130000 the read starts at 70000. The
                // first read starts FIRST_WINDOW_MS (15 minutes) before now.
                val from: Long =
                    readUntil[service]?.let { maxOf(it, lastEnd[service] ?: 0L) - OVERLAP_MS }
                        ?: (until - FIRST_WINDOW_MS)

                try {
                    val read: TraceBackendReader.Read = reader.read(tunnel, service, from, until, scope)

                    // Overlapping windows return spans already submitted.
                    val fresh: List<ObservedSpan> = read.spans.filter { key(it) !in submitted }

                    // Spans from a service outside the chosen ones are filed under the entry read.
                    val groups: MutableMap<String, List<ObservedSpan>> = fresh.groupBy {
                        if (it.service in chosen) it.service else service
                    }.toMutableMap()
                    // Keeps a batch for the entry read so its rejected count is still reported
                    // when every fresh span went elsewhere or none came back.
                    if (read.rejected > 0 && !groups.containsKey(service)) groups[service] = emptyList()

                    for ((reference, spans) in groups) {
                        // Rejected spans are counted once, against the entry read.
                        sink.accept(reference, SpanBatch(spans, rejected = if (reference == service) read.rejected else 0))
                        // Keys are recorded only after accept returns. If accept throws, readUntil
                        // is not advanced, so those spans are read and offered again.
                        for (span in spans) submitted += key(span)
                    }

                    // Span ends are in nanoseconds and are converted to milliseconds here. lastEnd
                    // never moves backwards.
                    read.spans.maxOfOrNull { it.endNs / 1_000_000 }
                        ?.let { lastEnd[service] = maxOf(lastEnd[service] ?: 0L, it) }
                    readUntil[service] = until
                    lastError = null
                } catch (failure: CancellationException) {
                    // Cancellation from close is rethrown so it stops the loop instead of being
                    // recorded in lastError.
                    throw failure
                } catch (refusal: ObservationRefusal) {
                    // A 410 ends polling for good. The tunnel stays open until close is called.
                    if (refusal.status == 410) return
                    lastError = "${request.backend.service} in ${request.backend.namespace}: ${refusal.message}"
                } catch (failure: Exception) {
                    // The window is not advanced, so the next read covers what this one missed.
                    lastError = "${request.backend.service} in ${request.backend.namespace}: ${failure.message ?: failure.javaClass.simpleName}"
                }
            }

            delay(interval)
        }
    }

    /** A span's identity. */
    private fun key(span: ObservedSpan): String = "${span.traceId}/${span.spanId}"

    private companion object {
        /** How far back the first read reaches. */
        const val FIRST_WINDOW_MS: Long = 15 * 60 * 1000L

        /** How far back each later read reaches past the last. */
        const val OVERLAP_MS: Long = 60 * 1000L
    }
}
