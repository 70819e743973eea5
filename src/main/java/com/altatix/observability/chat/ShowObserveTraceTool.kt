/*
 * Checks that a trace exists in a capture, then returns a chat widget that shows the trace's
 * waterfall. The call resolves the capture, lowercases the id and loads the trace's spans through
 * the access object before it builds anything, then packs the folder, capture id, trace id and
 * optional reason into the widget's data.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Adds one trace's waterfall to the conversation as a widget.
 */
class ShowObserveTraceTool(private val access: ObserveAccess) : AiTool {

    override val name = "show_observe_trace"
    override val title = "Showing a trace"
    override val description = "Show one trace's waterfall in the chat: the evidence for what you say about it. " +
        "Only a trace you read."

    /**
     * The schema requires only trace, so capture and why may be absent.
     */
    override val parameters = TraceReadTools.captureParameter(JsonObjectSchema.builder())
        .addStringProperty("trace", "The trace id.")
        .addStringProperty("why", "One sentence: what to look at in it.")
        .required("trace")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val capture = access.capture(string(args, "capture"))
        // The id is lowercased once, so the span lookup, the text and the widget all use the same
        // form.
        val id = string(args, "trace")?.lowercase()
            ?: throw ToolFailure("trace is required.")

        // Load the trace's spans first, so an unknown trace fails here.
        access.call { spans(it, capture.id, id, null) }

        // The title keeps only the id's first 8 characters; an id shorter than that is shown
        // whole.
        return ToolResult(
            text = "The person now sees trace $id's waterfall.",
            summary = id,
            widget =
                WidgetResponse(
                    Widgets.id(context),
                    "observe_trace",
                    "Trace ${id.take(8)}",
                    mapOf(
                        "root" to access.folder(),
                        "captureId" to capture.id,
                        "traceId" to id,
                        "why" to string(args, "why"),
                    ),
                ),
        )
    }
}
