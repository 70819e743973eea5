/*
 * Builds a plain-text summary of one capture for a chat agent. It resolves the capture and reads
 * every service summary by following the paging cursor to the end. It then reads the capture's
 * service-to-service dependencies once. Services are ranked across the whole list before the
 * requested page is cut out, so page numbers stay stable. Edges are printed in the order the
 * dependency read returns them, up to a fixed cap.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.observability.ServiceSummary

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Sizes a capture's trace as text: every service with its span count,
 * its server requests, errors and server p95, busiest first and paged,
 * plus the service-to-service calls with their counts, errors and p95.
 */
internal class CaptureOverviewTool(
    private val access: ObserveAccess,
) : AiTool {
    override val name: String = "capture_overview"
    override val batchable: Boolean = true
    override val title: String = "Reading a capture's services"
    override val description: String =
        "One capture's services (by source and service name) with spans, " +
            "server requests, errors and p95, busiest first, and the calls " +
            "between services (count, errors, p95). Start here for any " +
            "performance question."

    /**
     * The schema is the shared capture parameter plus an integer page; the page is read back
     * through TraceReadTools.page.
     */
    override val parameters: JsonObjectSchema =
        TraceReadTools
            .captureParameter(JsonObjectSchema.builder())
            .addIntegerProperty("page", "Page of services, $PAGE each; 1 first.")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val capture = access.capture(string(args, "capture"))
        val page = TraceReadTools.page(args)
        val services = ArrayList<ServiceSummary>()
        // A null cursor starts at the first chunk, and the loop stops once a chunk returns no next
        // cursor. Every service is loaded before ranking, because the order spans all pages.
        var after: String? = null
        do {
            val chunk = access.call { services(it, capture.id, after) }
            services += chunk.items
            after = chunk.next
        } while (after != null)
        val edges = access.call { dependencies(it, capture.id) }
        // Services are ordered by server requests, most first, with all spans as the tiebreak. For
        // example, two services with 0 requests are ordered by their total span counts.
        val ranked = services.sortedWith(compareByDescending<ServiceSummary> { it.serverSpans }.thenByDescending { it.observedSpans })
        // With PAGE 40, page 2 skips 40 services and shows the 41st to 80th. A page past the end
        // shows nothing.
        val shown = ranked.drop((page - 1) * PAGE).take(PAGE)
        val text =
            buildString {
                append("Capture `").append(capture.id).append("` (").append(capture.state)
                append(", ").append(capture.source).append("): ").append(capture.spans).append(" spans")
                capture.problem?.let { append(". Last read failed: ").append(it) }
                append("\n\nServices (")
                // This count is the total across all pages, not the size of the shown page.
                append(services.size)
                append("; source › service: server requests, errors, server p95, all spans):\n")
                // The "none yet" line appears only when the capture has no services. An
                // out-of-range page on a non-empty list prints the header with no rows.
                if (services.isEmpty()) append("- none yet: nothing has arrived\n")
                shown.forEach { service ->
                    append("- ").append(service.sourceRef).append(" › ").append(service.service)
                    append(": ").append(service.serverSpans).append(" requests, ")
                    append(service.serverErrors).append(" errors")
                    // The error percentage is printed only when there are server requests, so a
                    // zero denominator never reaches percent.
                    if (service.serverSpans > 0) {
                        append(" (")
                        append(ObserveText.percent(service.serverErrors.toLong(), service.serverSpans.toLong()))
                        append(")")
                    }
                    append(", p95 ")
                    append(service.serverP95Ns?.let { ObserveText.duration(it) } ?: if (service.serverSpans > 0) "n/a (under 20 requests)" else "n/a")
                    append(", ").append(service.observedSpans).append(" spans\n")
                }
                // For example, with 95 services, page 2 gives 95 - 40 - 40 = 15 services left.
                // Past the last page this value goes negative, and no hint is printed.
                val left = ranked.size - (page - 1) * PAGE - shown.size
                if (left > 0) {
                    append("… ").append(left).append(" more services, quieter: capture_overview page=")
                    append(page + 1).append("\n")
                }
                append("\nCalls between services (")
                append(edges.size)
                append("; caller → callee: calls, errors, p95 of the callee's span):\n")
                if (edges.isEmpty()) append("- none observed: no span's observed parent is in another service\n")
                // Only the first EDGES edges are printed. The overflow line reports how many were
                // cut.
                edges.take(EDGES).forEach { edge ->
                    append("- ").append(edge.fromSourceRef).append(" › ").append(edge.fromService)
                    append(" → ").append(edge.toSourceRef).append(" › ").append(edge.toService)
                    append(": ").append(edge.calls).append(" calls, ")
                    append(edge.errors).append(" errors, p95 ").append(ObserveText.duration(edge.p95Ns)).append("\n")
                }
                if (edges.size > EDGES) {
                    append("… ").append(edges.size - EDGES)
                    append(" more edges with fewer calls; the map card (show_observe_services) shows them all\n")
                }
            }
        // trimEnd drops the trailing newline. The second value is a short total of services and
        // calls.
        return ToolResult(text.trimEnd(), "${services.size} services, ${edges.size} calls")
    }

    private companion object {
        const val PAGE = 40
        const val EDGES = 60
    }
}
