/*
 * Puts a service map for one capture into the chat. The capture is resolved through ObserveAccess
 * from the tool's capture argument. The call then returns a ToolResult whose text tells the model
 * what the person now sees, and whose widget payload gives the client the folder root, the capture
 * id and the model's one-sentence reason.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/** The service map. */
class ShowObserveServicesTool(private val access: ObserveAccess) : AiTool {
    override val name: String = "show_observe_services"

    override val title: String = "Showing the service map"

    override val description: String =
        "Show the capture's services and the calls between them as a map in the chat."

    /**
     * Unlike the latency tool, no service or sourceRef is asked for, because the map covers the
     * whole capture.
     */
    override val parameters: JsonObjectSchema = TraceReadTools.captureParameter(JsonObjectSchema.builder())
        .addStringProperty("why", "One sentence: what to look at in it.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(string(args, "capture"))
        // The summary key is the capture id. That is the same key ShowObserveLatencyTool uses for
        // a latency panel with no service.
        val id = capture.id
        return ToolResult(
            text = "The person now sees the service map of capture $id.",
            summary = id,
            widget = WidgetResponse(
                id = Widgets.id(context),
                kind = "observe_services",
                title = "Service map",
                payload = mapOf(
                    "root" to access.folder(),
                    "captureId" to capture.id,
                    "why" to string(args, "why"),
                ),
            ),
        )
    }
}
