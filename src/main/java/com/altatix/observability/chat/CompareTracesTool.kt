/*
 * Sets a slow trace beside a second trace of the same capture for the chat agent, by self time per
 * service and operation. call reads the capture, takes the second trace from the arguments or from
 * typical, and loads both traces' spans into TraceTree. byKey folds each tree into a span count
 * and summed self time per node key. Keys found in either trace are then ranked by their absolute
 * self-time gap. Both ids are lowercased before any lookup.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A slow trace beside a typical one of the same request: where the extra time went, by service and operation. */
internal class CompareTracesTool(private val access: ObserveAccess) : AiTool {
    override val name = "compare_traces"
    override val batchable = true

    override val title = "Comparing traces"

    override val description =
        "Sets a slow trace beside a typical one of the same request: both traces' totals, then per service and " +
            "operation the span count and self time in each, largest difference first. Without other, the typical " +
            "trace is the median by duration of the capture's other traces with the same root operation."

    /**
     * captureParameter adds the shared capture argument; only trace is required, and other may be
     * left out.
     */
    override val parameters =
        TraceReadTools.captureParameter(JsonObjectSchema.builder())
            .addStringProperty("trace", "The slow trace's id.")
            .addStringProperty("other", "The trace to compare with; leave out for the median alike trace.")
            .required("trace")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(string(args, "capture"))
        val trace = string(args, "trace")?.lowercase()
            ?: throw ToolFailure("trace is required.", "find_traces gives trace ids.")
        // When other is missing, typical picks it, and typical also fails when the slow trace is
        // not among the capture's listed traces.
        val other = string(args, "other")?.lowercase() ?: typical(capture.id, trace)
        val slow = TraceTree(access.spans(capture.id, trace))
        val usual = TraceTree(access.spans(capture.id, other))
        val mine = byKey(slow)
        val theirs = byKey(usual)
        // Keys are ranked by how much their self time differs, in either direction.
        val rows = (mine.keys + theirs.keys).map { key ->
            val a = mine[key] ?: (0 to 0L)
            val b = theirs[key] ?: (0 to 0L)
            Triple(key, a, b)
        }.sortedByDescending { (_, a, b) -> kotlin.math.abs(a.second - b.second) }
        val text = buildString {
            append("Trace $trace: ${total(slow)}.\n")
            append("Trace $other: ${total(usual)}.\n")
            append("\nBy service · operation (spans and self time in $trace, then in $other; largest difference first):\n")
            rows.take(ROWS).forEach { (key, a, b) ->
                append("- $key: ${a.first} spans ${ObserveText.duration(a.second)} vs ${b.first} spans ${ObserveText.duration(b.second)}")
                // The sign is + when the slow trace spent at least as much self time on the key,
                // so equal self times print with + and a zero duration.
                append(" (${if (a.second >= b.second) "+" else "-"}${ObserveText.duration(kotlin.math.abs(a.second - b.second))})\n")
            }
            // Only the first ROWS rows are printed; with 25 keys the last line says 5 more follow.
            if (rows.size > ROWS) append("… ${rows.size - ROWS} more, with smaller differences\n")
        }
        return ToolResult(text.trimEnd(), "$trace vs $other")
    }

    /** The median by duration of the capture's other traces with the slow one's root operation. */
    private suspend fun typical(capture: String, trace: String): String {
        // The summaries come back with each trace's root operation and its duration in ns as a
        // decimal string.
        val points = access.call(medianAlike(capture))
        val slow = points.firstOrNull { it.traceId == trace }
            ?: throw ToolFailure("Trace $trace is not in capture `$capture`.", "find_traces gives trace ids.")
        // A trace with no root operation never counts as alike, even when the slow trace's root
        // operation is also null; durationNs is parsed to sort.
        val alike = points
            .filter { it.traceId != trace && it.rootOperation != null && it.rootOperation == slow.rootOperation }
            .sortedBy { it.durationNs.toLong() }
        if (alike.isEmpty()) {
            throw ToolFailure(
                "No other trace in capture `$capture` has the root operation ${slow.rootOperation ?: "of $trace"}.",
                "pick the other trace with find_traces and pass it as other.",
            )
        }
        // (size - 1) / 2 takes the lower median: with 4 alike traces, index 1, the second fastest;
        // with 5, index 2, the middle one.
        return alike[(alike.size - 1) / 2].traceId
    }

    /**
     * Nodes that share a key merge into one pair: how many nodes carry the key and the sum of
     * their self times.
     */
    private fun byKey(tree: TraceTree): Map<String, Pair<Int, Long>> =
        tree.nodes.values.groupBy { it.key }.mapValues { (_, nodes) -> nodes.size to nodes.sumOf { it.self } }

    /**
     * The duration runs from the tree's start to its end, followed by the node count and how many
     * nodes are flagged as errors.
     */
    private fun total(tree: TraceTree): String =
        "${ObserveText.duration(tree.end - tree.start)}, ${tree.nodes.size} spans, ${tree.nodes.values.count { it.error }} ERROR"

    private companion object {
        /** Rows shown before the rest fold into a count. */
        const val ROWS = 20
    }
}
