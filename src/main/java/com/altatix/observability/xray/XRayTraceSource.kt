package com.altatix.observability.xray

import com.altatix.client.observability.StartXRayCapture
import com.altatix.observability.CaptureProblem
import com.altatix.observability.CaptureSource
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.ObservedSpan
import com.altatix.observability.SpanBatch
import com.altatix.observability.SpanSink
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Polls X-Ray for the watched services' traces through one connection and delivers their spans
 * to the capture's sink, one batch per source reference.
 */
internal class XRayTraceSource(
    private val request: StartXRayCapture,
    private val connections: XRayConnections,
    private val watched: StateFlow<Int>,
    private val context: CoroutineContext = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val interval: Duration = 10.seconds,
    private val changed: () -> Unit = {},
) : CaptureSource {
    override val kind: String = KIND
    override val sourceRefs: List<String> = request.services

    /** The last tick's read problem, if any, so the capture page can show it. */
    @Volatile
    var lastError: String? = null
        private set(value) {
            val was = field
            field = value
            // changed() runs only when the message actually differs, not on every tick.
            if (was != value) changed()
        }

    override suspend fun open(sink: SpanSink): AutoCloseable {
        val connection = connections.open(request.connection)
        val reading = CoroutineScope(SupervisorJob() + context)
        reading.launch { poll(connection, sink) }
        return object : AutoCloseable, CaptureProblem {
            override fun problem(): String? = lastError

            override fun close() {
                // Cancelled before the connection closes, so the loop stops at its next suspension
                // rather than starting another read.
                reading.cancel()
                connection.close()
            }
        }
    }

    private suspend fun poll(connection: XRayConnection, sink: SpanSink) {
        val region = request.region
        val filter = filter(sourceRefs)
        // Submitted spans, fully delivered traces and traces whose rejections were counted are
        // remembered across ticks, since consecutive windows overlap.
        val submitted = HashSet<String>()
        val finished = HashSet<String>()
        val counted = HashSet<String>()
        // Window boundaries are epoch milliseconds.
        val queue = LinkedHashSet<String>()
        var readUntil: Long? = null
        var paging: Paging? = null
        while (true) {
            // Suspends while no one watches, so no X-Ray calls are made then.
            watched.first { it > 0 }
            var operation = SUMMARIES
            var denied = false
            try {
                // Summaries are skipped while 50 or more ids wait, so the queue drains before it
                // grows.
                if (queue.size < TRACE_BUDGET) {
                    // A continuation keeps its original fromMs and toMs, so a window is read to
                    // the end before a new one begins.
                    val window = paging ?: run {
                        val until = now()
                        // Example with default constants: the first tick reads the last 15
                        // minutes. Later ticks start 60 s before the previous readUntil. After a
                        // 10-hour pause the start is clamped to until minus 6 hours, and the older
                        // gap is never read.
                        val from = readUntil?.let { it - OVERLAP_MS } ?: (until - FIRST_WINDOW_MS)
                        Paging(max(from, until - MAX_WINDOW_MS), until, next = null)
                    }
                    var next = window.next
                    var pages = 0
                    do {
                        val page = connection.summaries(region, window.fromMs, window.toMs, filter, next)
                        page.ids.filterNot(finished::contains).forEach(queue::add)
                        next = page.next
                        pages++
                        paging = next?.let { window.copy(next = it) }
                    } while (next != null && pages < PAGE_BUDGET && queue.size < TRACE_BUDGET)
                    // A page that finishes the window marks the ground read; one that stops
                    // short carries the rest to the next tick instead of moving on around it.
                    if (next == null) readUntil = window.toMs
                }
                // Set before BatchGetTraces so an error names the operation that failed.
                operation = TRACES
                // At most 50 ids per tick, in calls of 5, which is up to 10 BatchGetTraces calls.
                for (ids in queue.take(TRACE_BUDGET).chunked(BATCH)) {
                    val traces = connection.traces(region, ids)
                    traces.forEach { trace ->
                        if (deliver(trace, sink, submitted, counted)) finished.add(trace.id)
                    }
                    // Retrieved ids leave the queue once delivered; a trace that is not yet
                    // complete is not marked finished, so a later window can queue it again.
                    queue.removeAll(ids.toSet())
                }
                lastError = null
            } catch (refusal: ObservationRefusal) {
                // 410: the connection is gone under the capture, so reading stops.
                if (refusal.status == 410) return
                denied = refusal.status == 403
                lastError = problem(operation, refusal.status, refusal.message)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = problem(operation, status = null, detail = e.message ?: e.javaClass.simpleName)
            }
            // With the default 10 s interval, denied reads retry every 60 s.
            delay(if (denied) interval * DENIED_TICKS else interval)
        }
    }

    /** One retrieved trace out to every watched reference its services reach. */
    private suspend fun deliver(
        trace: XRayDocument,
        sink: SpanSink,
        submitted: MutableSet<String>,
        counted: MutableSet<String>,
    ): Boolean {
        val decoded = XRayDecoder.decode(trace)
        // Spans of services that are not watched go to the home reference.
        val chosen = sourceRefs.toSet()
        // services must be non-empty; first() throws otherwise.
        val home = sourceRefs.firstOrNull { it in decoded.services } ?: sourceRefs.first()
        // Overlapping windows return the same spans again; only spans never accepted are passed
        // on.
        val fresh = decoded.spans.filterNot { key(it) in submitted }
        val groups = fresh.groupBy { span -> span.service.takeIf { it in chosen } ?: home }.toMutableMap()
        // A trace's rejections are counted once, on the home reference, however often it is read.
        val rejected = if (decoded.rejected > 0 && counted.add(trace.id)) decoded.rejected else 0
        // The home reference still gets an empty batch so its rejection count is reported.
        if (rejected > 0 && home !in groups) groups[home] = emptyList()
        groups.forEach { (reference, spans) ->
            sink.accept(reference, SpanBatch(spans, if (reference == home) rejected else 0))
            // Spans are marked only after accept returns, so a throwing sink leaves them to be
            // sent again.
            spans.forEach { submitted.add(key(it)) }
        }
        // A complete trace needs no further reads.
        return decoded.complete
    }

    // For example, trace "t1" and span "s1" give "t1/s1".
    private fun key(span: ObservedSpan): String = "${span.traceId}/${span.spanId}"

    /** Where this tick picks up from: a continuation carries the window it belongs to. */
    private data class Paging(val fromMs: Long, val toMs: Long, val next: String?)

    private fun problem(operation: String, status: Int?, detail: String?): String =
        if (status == 403) {
            "X-Ray in ${request.region} refused $operation: $detail. The connection's identity " +
                "needs $operation (a capture calls xray:GetTraceSummaries and xray:BatchGetTraces; " +
                "the AWSXRayReadOnlyAccess policy has both)."
        } else {
            "X-Ray in ${request.region}: $detail"
        }

    companion object {
        const val KIND = "aws-xray"
        const val SUMMARIES = "xray:GetTraceSummaries"
        const val TRACES = "xray:BatchGetTraces"

        /** Trace ids per BatchGetTraces call. */
        const val BATCH = 5

        /** Continuations followed on one tick before the read moves on and comes back later. */
        const val PAGE_BUDGET = 5

        /** Traces queued per tick. More are not lost: the read carries them to a later tick. */
        const val TRACE_BUDGET = 50

        /** Interval multiplier while reads are denied. */
        const val DENIED_TICKS = 6

        /** How far back the first tick looks. */
        private const val FIRST_WINDOW_MS = 15 * 60_000L

        /** How much of the previous window each tick re-reads. */
        private const val OVERLAP_MS = 60_000L

        /** The furthest back a tick reads when catching up. */
        private const val MAX_WINDOW_MS = 6 * 60 * 60_000L

        /**
         * A valid service name: 1 to 128 Unicode letters, digits, spaces or any of
         * `_ . : / % & # = + @ -`.
         */
        val NAME = Regex("[\\p{L}\\p{N}_.:/%&#=+@ -]{1,128}")

        /** The watched services as one X-Ray filter expression, joined with OR. */
        fun filter(services: List<String>): String =
            services.joinToString(" OR ") { "service(\"$it\")" }
    }
}
