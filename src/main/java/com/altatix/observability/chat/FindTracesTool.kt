/*
 * Fetches trace points for a capture through ObserveAccess, applying the source and service
 * filters in that call, and applies the window, duration, error and root filters in memory. It
 * then sorts the matches and renders one page of rows. The header's count, median and longest
 * duration come from every match, not just the page. Paging keeps no state: each call re-queries
 * and skips `after` rows, so a follow-up must repeat the same filters and order to land on the
 * right rows.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string

import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * `find_traces`: whole traces in a capture, filtered and slowest first unless
 * told otherwise. Answers a page at a time; the header carries the count and
 * the median/longest duration so the agent knows there are more without
 * receiving them.
 */
class FindTracesTool(private val access: ObserveAccess) : AiTool {

    override val name = "find_traces"
    override val batchable = true
    override val title = "Finding traces"
    override val description =
        "Find whole traces in a capture: those touching a service, starting in a window, at least " +
            "as long as minDurationMs, or with errors; slowest first unless asked otherwise. Each with " +
            "its duration, spans, errors, root operation and start."

    override val parameters: JsonObjectSchema = TraceReadTools.captureParameter(JsonObjectSchema.builder())
        .addStringProperty("sourceRef", "Only traces with a span from this source.")
        .addStringProperty("service", "Only traces with a span from this service.")
        .addStringProperty(
            "rootOperation",
            "Only traces whose root is this operation, exactly as a trace's root was given.",
        )
        .addStringProperty(
            "fromNs",
            "Only traces starting at or after this epoch-nanosecond instant (a timeline row's startNs).",
        )
        .addStringProperty("toNs", "Only traces starting before this instant.")
        .addNumberProperty("minDurationMs", "Only traces lasting at least this many milliseconds.")
        .addBooleanProperty("errors", "Only traces with an ERROR span.")
        .addProperty(
            "order",
            JsonEnumSchema.builder().enumValues("slowest", "earliest", "latest")
                .description("slowest by default.").build(),
        )
        .addIntegerProperty("after", "Skip this many, for the next page (as the last answer said).")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(string(args, "capture"))
        // The instant arrives as a string, which keeps every digit of an epoch-nanosecond value
        // that a JSON double could round. Text that is not a whole number raises ToolFailure
        // instead of dropping the bound.
        val fromNs = string(args, "fromNs")?.let { it.toLongOrNull() ?: throw ToolFailure("fromNs is a whole number of nanoseconds.") }
        val toNs = string(args, "toNs")?.let { it.toLongOrNull() ?: throw ToolFailure("toNs is a whole number of nanoseconds.") }
        // Fractional milliseconds are kept, so 1.5 becomes 1_500_000 ns. A non-numeric value is
        // ignored rather than rejected.
        val minNs = args["minDurationMs"]?.takeIf { it.isNumber }?.let { (it.asDouble() * 1_000_000).toLong() }
        // Only a JSON boolean true enables the filter; a string "true" leaves it off.
        val errorsOnly = args["errors"]?.let { it.isBoolean && it.asBoolean() } ?: false
        val root = string(args, "rootOperation")
        val after = int(args, "after") ?: 0

        // Each clause rejects a point only when its filter is set. The window is half-open: fromNs
        // is inclusive and toNs is exclusive.
        val points = access.call { points(it, capture.id, string(args, "sourceRef"), string(args, "service")) }
            .filter { point ->
                !(fromNs != null && point.startNs.toLong() < fromNs) &&
                    !(toNs != null && point.startNs.toLong() >= toNs) &&
                    !(minNs != null && point.durationNs.toLong() < minNs) &&
                    !(errorsOnly && point.errors <= 0) &&
                    !(root != null && point.rootOperation != root)
            }
        val order = string(args, "order") ?: "slowest"
        // Any value other than earliest or latest sorts by duration, longest first.
        val ordered = when (order) {
            "earliest" -> points.sortedBy { it.startNs.toLong() }
            "latest" -> points.sortedByDescending { it.startNs.toLong() }
            else -> points.sortedByDescending { it.durationNs.toLong() }
        }
        // This branch runs only when nothing matches at all.
        if (ordered.isEmpty()) {
            return ToolResult(
                "No trace in capture `${capture.id}` matches.",
                summary = "none",
                next = "widen the filters, or check names with capture_overview.",
            )
        }
        val page = ordered.drop(after).take(PAGE)
        // Sorting ascending lets index size/2 serve as the median, which is the upper middle for
        // even counts. For example, with four matches it picks the third shortest. The list is
        // non-empty because of the check above.
        val durations = points.map { it.durationNs.toLong() }.sorted()
        return ToolResult(buildString {
            append("${points.size} traces match in capture `${capture.id}`; their median lasts ${ObserveText.duration(durations[durations.size / 2])}, ")
            // The range is one-based: after=20 with a full page reads 21–40.
            append("the longest ${ObserveText.duration(durations.last())}. $order first, ${after + 1}–${after + page.size}:\n")
            for (point in page) append(TraceReadTools.point(point)).append('\n')
            // For example, 45 matches with after=20 and a page of 20 leave 5, and the hint
            // suggests after=40.
            val remaining = ordered.size - after - page.size
            if (remaining > 0) {
                append("… $remaining more: find_traces with the same filters and after=${after + page.size}\n")
            }
        }.trimEnd(), summary = "${points.size} traces")
    }

    private companion object {
        /**
         * This is the maximum number of rows in one answer.
         */
        const val PAGE = 20
    }
}
