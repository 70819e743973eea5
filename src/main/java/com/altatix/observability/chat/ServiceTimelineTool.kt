/*
 * Fetches a bucketed request, error and latency timeline for a capture, optionally narrowed to a
 * source and a service, and renders it as text for the chat agent. `call` resolves the capture,
 * asks `ObserveAccess` for the buckets and writes a header. It then passes the buckets to `fold`,
 * which collapses runs of quiet buckets, and runs that `alike` judges similar, into single lines.
 * `at` formats each bucket's start time.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.observability.TimelineBucket
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The latency timeline of one service or the whole capture: requests, errors
 * and the p50/p95/p99 curve across the capture's range in equal buckets.
 */
class ServiceTimelineTool(private val access: ObserveAccess) : AiTool {

    override val name = "service_timeline"
    override val title = "Reading latency over time"
    override val description =
        "Requests, errors and p50/p95/p99 over the capture's time range in equal buckets, for one service or " +
            "the whole capture. Quiet stretches and runs of alike buckets are folded. Use it to find when " +
            "latency rose or errors began."
    override val batchable = true
    override val parameters: JsonObjectSchema = TraceReadTools.captureParameter(JsonObjectSchema.builder())
        .addStringProperty("sourceRef", "The service's source (runner id or chosen service), as capture_overview gave it.")
        .addStringProperty("service", "The service name.")
        .addIntegerProperty("buckets", "How many buckets, 10–240; 30 by default.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(args.string("capture"))
        // Defaults to 30 when absent, and the value is passed on unchanged.
        val buckets = args.int("buckets") ?: 30
        val timeline = access.call {
            timeline(it, capture.id, args.string("sourceRef"), args.string("service"), buckets)
        }
        // Absent arguments drop out: both give "a › b", one alone gives itself, and neither falls
        // back to the whole-capture label.
        val scope = listOfNotNull(args.string("sourceRef"), args.string("service")).joinToString(" › ")
        val label = scope.ifEmpty { "the whole capture" }
        // An empty timeline returns early, so the header never describes zero buckets.
        if (timeline.buckets.isEmpty()) return ToolResult("Nothing in $label yet.", "empty")
        val width = timeline.bucketNs.toLong()
        val text = buildString {
            append("Timeline of $label: ${timeline.buckets.size} buckets of ${ObserveText.duration(width)} from ")
            append("${ObserveText.clock(timeline.fromNs.toLong())} ")
            append("(fromNs ${timeline.fromNs}) to toNs ${timeline.toNs}; ")
            append(if (timeline.population == "server") "SERVER spans" else "root spans (this scope has no SERVER spans)")
            append(" by start. Each row: bucket start (startNs), requests, errors, p50, p95, p99.\n")
            fold(timeline.buckets).forEach { append(it).append('\n') }
        }
        // `trimEnd` drops the newline left after the last row.
        return ToolResult(text.trimEnd(), "${timeline.buckets.size} buckets")
    }

    /** Runs of quiet buckets and runs of alike buckets collapse to one line each. */
    private fun fold(buckets: List<TimelineBucket>): List<String> = buildList {
        // `i` starts the current run and `j` ends it, exclusive, so each bucket lands in exactly
        // one output line.
        var i = 0
        while (i < buckets.size) {
            val b = buckets[i]
            var j = i + 1
            if (b.requests == 0) {
                while (j < buckets.size && buckets[j].requests == 0) j++
                add(if (j - i == 1) "- ${at(b)}: no requests" else "- ${at(b)} to ${at(buckets[j - 1])}: ${j - i} buckets with no requests")
            } else {
                add("- ${at(b)}: ${b.requests} req, ${b.errors} err, p50 ${ObserveText.duration(b.p50Ns)}, p95 ${ObserveText.duration(b.p95Ns)}, p99 ${ObserveText.duration(b.p99Ns)}")
                // Each later bucket is compared with `b`, the run's first bucket, not with its
                // neighbour, so gradual drift ends the run.
                while (j < buckets.size && alike(b, buckets[j])) j++
                if (j - i > 1) add("  … ${j - i - 1} more buckets like it, to ${at(buckets[j - 1])}")
            }
            i = j
        }
    }

    /**
     * Requests and errors must be equal, and both p95 values must parse and differ by at most a
     * tenth of a's. For example, 1000 vs 1080 gives 800 ≤ 1000, which is alike, while 1150 gives
     * 1500, which is not. A missing p95 on either side means not alike.
     */
    private fun alike(a: TimelineBucket, b: TimelineBucket): Boolean {
        return a.requests == b.requests && a.errors == b.errors &&
            ((a.p95Ns?.toLongOrNull() ?: return false) - (b.p95Ns?.toLongOrNull() ?: return false)).let { kotlin.math.abs(it) * 10 <= (a.p95Ns?.toLongOrNull() ?: 0L) }
    }

    /**
     * Keeps the clock text before " on" and appends the raw `startNs`.
     */
    private fun at(b: TimelineBucket): String =
        "${ObserveText.clock(b.startNs.toLong()).substringBefore(" on")} (${b.startNs})"
}
