package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.int
import com.altatix.client.observability.TracePoint

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * The agent's trace-reading tools and the helpers they share.
 */
object TraceReadTools {

    fun all(access: ObserveAccess): List<AiTool> = listOf(
        ListCapturesTool(access),
        CaptureOverviewTool(access),
        ServiceTimelineTool(access),
        ServiceOperationsTool(access),
        FindTracesTool(access),
        ReadTraceTool(access),
        CompareTracesTool(access),
    )

    /**
     * Shared so every capture-scoped tool describes "capture" the same way. It returns the builder
     * so callers can chain their own properties.
     */
    internal fun captureParameter(builder: JsonObjectSchema.Builder): JsonObjectSchema.Builder =
        builder.addStringProperty(
            "capture",
            "The capture's id; leave out for the one running now, else the latest.",
        )

    /**
     * A missing page means 1. Zero or a negative number fails instead of being raised to 1.
     */
    internal fun page(args: JsonNode): Int =
        (int(args, "page") ?: 1)
            .also { if (it < 1) throw ToolFailure("page starts at 1.") }

    /** The trace's root service and operation, or a note that none was observed. */
    internal fun root(point: TracePoint): String = when {
        // Only rootService is checked. rootOperation is printed as it stands.
        point.rootService == null -> "no root observed"
        else -> "${point.rootService} · ${point.rootOperation}"
    }

    /** One trace point as a list line, quoting its startNs. */
    internal fun point(p: TracePoint): String = "- trace ${p.traceId}: ${ObserveText.duration(p.durationNs)}, ${p.spans} spans" +
        (if (p.errors > 0) ", ${p.errors} ERROR" else "") +
        ", root ${root(p)}, at ${ObserveText.clock(p.startNs.toLong())} (startNs ${p.startNs})"
}
