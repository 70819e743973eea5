/*
 * Answers a chat agent's request to show one captured trace. It resolves the capture and loads
 * that trace's spans into a TraceTree. Without a span id it prints the whole tree under an
 * orientation header; with one it prints only that span's subtree and no header. An unknown span
 * fails before any text is built. The companion's header reads the tree's nodes, roots, start, end
 * and per-service self times to say how large the trace is and where its time went.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** One trace as a tree: an orientation header (totals, where the time went, where to look) then the tree itself. Expanding a node is the same tool called with a span id. */
internal class ReadTraceTool(private val access: ObserveAccess) : AiTool {
    override val name = "read_trace"
    override val batchable = true

    override val title = "Reading a trace"

    override val description =
        "One trace's spans as a tree: depth first by start, each with service, operation, kind, status, offset, " +
            "duration and self time (time not covered by its children); the critical path marked *; three or more alike siblings " +
            "folded into one line with count, total and max; and where the time went by service. Expand a collapsed or folded node " +
            "with span (its id) and page its many children with page."

    override val parameters =
        TraceReadTools.captureParameter(JsonObjectSchema.builder())
            .addStringProperty("trace", "The trace id.")
            .addStringProperty("span", "Show only the subtree under this span id, as the tree named it.")
            .addIntegerProperty("page", "With many children, which page of them (ranked by duration); 1 first.")
            .required("trace")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(string(args, "capture"))
        val trace = string(args, "trace")?.lowercase()
            ?: throw ToolFailure("trace is required.", "find_traces gives trace ids.")
        val tree = TraceTree(access.spans(capture.id, trace))
        val focus = string(args, "span")?.lowercase()
        // Checked before rendering, so a bad id ends in a ToolFailure that carries a hint instead
        // of producing output.
        if (focus != null && focus !in tree.nodes) {
            throw ToolFailure("Trace $trace has no span $focus.", "use a span id exactly as read_trace printed it after #.")
        }
        val text = buildString {
            // The header appears only in the full view, so expanding a subtree with the same tool
            // does not repeat the orientation.
            if (focus == null) {
                append(header(capture.id, trace, tree)).append("\n\nSpans (depth first by start; * critical path; + offset from the trace start; self = not covered by children):\n")
            }
            append(tree.render(focus, TraceReadTools.page(args)))
        }
        // The second value is a short summary, here the span count.
        return ToolResult(text, "${tree.nodes.size} spans")
    }

    companion object {
        /** Services named in the orientation line before the rest fold into a count. */
        private const val SERVICES = 8

        /** Spans with the most self time named in the orientation line. */
        private const val TOP = 5

        fun header(capture: String, trace: String, tree: TraceTree): String = buildString {
            // distinct keeps the first occurrence of each service, so the listed order follows the
            // iteration order of the nodes.
            val services = tree.nodes.values.map { it.span.service }.distinct()
            val errors = tree.nodes.values.count { it.error }
            append("Trace $trace in capture `$capture`: ${tree.nodes.size} spans across ${services.size} services (${services.joinToString()}), ")
            append(ObserveText.duration(tree.end - tree.start) + " from " + ObserveText.clock(tree.start))
            if (errors > 0) append(", $errors ERROR")
            append(".\n")
            val root = tree.roots.firstOrNull()
            // The first root counts as the trace root only when it has no parent id. A set parent
            // id means that parent span was not captured.
            append(if (root != null && root.span.parentSpanId == null) "Root: ${root.key} [${root.span.kind}]." else "No root observed: its earliest span's parent was not captured.")
            if (tree.roots.size > 1) append(" ${tree.roots.size} subtrees have no observed parent.")
            val selfs = tree.selfByService()
            // The total covers all services, so when services are folded, the percentages of the
            // named ones sum to less than 100.
            val total = selfs.sumOf { it.second }
            append("\nWhere the time went (self time by service): ")
            append(selfs.take(SERVICES).joinToString { (service, time) -> "$service ${ObserveText.duration(time)} (${ObserveText.percent(time, total)})" })
            // With 11 services, for example, 8 are named and then ", and 3 more services" follows.
            if (selfs.size > SERVICES) append(", and ${selfs.size - SERVICES} more services")
            append("\nMost self time: ")
            // Each entry ends with #spanId, which can be passed back as span to expand that node.
            append(tree.topSelf(TOP).joinToString("; ") { "${it.key} ${ObserveText.duration(it.self)} #${it.span.spanId}" })
        }
    }
}
