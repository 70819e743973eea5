/*
 * Lists one service's operations from a capture as a paged text table for a chat tool. call
 * resolves the capture, requires sourceRef and service, fetches the whole operation list through
 * access.call, then cuts out one page of PAGE rows and renders each row's nanosecond timings with
 * duration. An empty list returns a prompt to check the names, and a page that leaves rows unshown
 * ends with the next page's call.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.observability.chat.ObserveText.duration
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** One service's operation table. */
class ServiceOperationsTool(private val access: ObserveAccess) : AiTool {
    override val name = "service_operations"

    override val batchable = true
    override val title = "Reading a service's operations"
    override val description =
        "One service's operations (HTTP routes, database operations, named spans) with " +
            "count, errors, p50/p95/p99 and max, most frequent first."

    override val parameters =
        TraceReadTools.captureParameter(JsonObjectSchema.builder())
            .addStringProperty("sourceRef", "The service's source, as capture_overview gave it.")
            .addStringProperty("service", "The service name.")
            .addIntegerProperty("page", "Page of operations, $PAGE each; 1 first.")
            .required("sourceRef", "service")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(string(args, "capture"))
        val sourceRef = string(args, "sourceRef") ?: throw ToolFailure(
            "sourceRef is required.", "capture_overview names each service's source.",
        )
        val service = string(args, "service") ?: throw ToolFailure("service is required.")
        val page = TraceReadTools.page(args)
        val operations = access.call { operations(it, capture.id, sourceRef, service) }
        // An empty result gets the same reply whether the names are wrong or the service really
        // has no spans, so the reply points back to capture_overview.
        if (operations.isEmpty()) return ToolResult(
            "$sourceRef › $service has no spans in this capture.",
            "none",
            next = "check the names with capture_overview.",
        )
        // limit is the count of rows up to and including this page, for example 60 on page 2 with
        // PAGE 30.
        val limit = page * PAGE
        // Page 2 drops the first 30 rows and shows rows 31 to 60, or fewer if the list is shorter.
        val shown = operations.drop((page - 1) * PAGE).take(PAGE)
        return ToolResult(
            buildString {
                append("Operations of $sourceRef › $service (${operations.size}), ")
                append("most frequent first: count, errors, p50, p95, p99, max.\n")
                shown.forEach { operation ->
                    append("- ${operation.operation} [${operation.kind}]: ${operation.count}, ")
                    append("${operation.errors} err, p50 ${duration(operation.p50Ns)}, ")
                    append("p95 ${duration(operation.p95Ns)}, ")
                    append("p99 ${duration(operation.p99Ns)}, ")
                    append("max ${duration(operation.maxNs)}\n")
                }
                // With 75 operations, page 2 leaves 75 minus 60, so 15 more. On page 3 the limit
                // of 90 is capped at 75, so more is 0 rather than negative.
                val more = operations.size - limit.coerceAtMost(operations.size)
                if (more > 0) append("… $more more, less frequent: service_operations page=${page + 1}\n")
            }.trimEnd(),
            "${operations.size} operations",
        )
    }

    private companion object {
        /**
         * The parameter description also uses PAGE, so the help text and the slicing stay in step.
         */
        const val PAGE = 30
    }
}
