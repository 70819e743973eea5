package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Draws the latency panel for one service or the whole capture; the tool only says which
 * service to look at.
 */
class ShowObserveLatencyTool(private val access: ObserveAccess) : AiTool {
    override val name: String = "show_observe_latency"

    override val title: String = "Showing latency over time"

    override val description: String =
        "Show requests, errors and latency over time in the chat, for one service or the whole capture."

    override val parameters: JsonObjectSchema = TraceReadTools.captureParameter(
        JsonObjectSchema.builder(),
    )
        .addStringProperty("sourceRef", "The service's source, as capture_overview gave it.")
        .addStringProperty("service", "The service name.")
        .addStringProperty("why", "One sentence: what to look at in it.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(string(args, "capture"))
        val service = string(args, "service")
        // When no service is given, the summary says "the capture", so it still reads as a
        // sentence about the whole-capture view.
        val text = "The person now sees ${service ?: "the capture"}'s latency over time."

        // sourceRef and why are copied into the payload as given and may be null.
        val sourceRef = string(args, "sourceRef")
        val why = string(args, "why")
        // keyed by the service, or by the capture when no service is given
        val id = service ?: capture.id
        // With no service, the title and the summary key fall back differently: "all services" is
        // shown, but capture.id is the key.
        return ToolResult(
            text = text,
            summary = id,
            widget = WidgetResponse(
                id = Widgets.id(context),
                kind = "observe_latency",
                title = "Latency: ${service ?: "all services"}",
                payload = mapOf(
                    "root" to access.folder(),
                    "captureId" to capture.id,
                    "sourceRef" to sourceRef,
                    "service" to service,
                    "why" to why,
                ),
            ),
        )
    }
}
