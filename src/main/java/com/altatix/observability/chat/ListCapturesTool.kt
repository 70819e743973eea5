/*
 * Defines a parameterless chat-agent tool that fetches this folder's trace captures through
 * access.call and prints one line per capture under a header giving the count. An empty list
 * returns a "none" summary with a hint to load the connect skill.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

class ListCapturesTool(private val access: ObserveAccess) : AiTool {
    override val name = "list_captures"
    override val title = "Listing trace captures"
    override val description =
        "List this folder's trace captures, newest first: id, source, what was captured, " +
            "state, when, how many spans, rejected records and any read problem."

    override val batchable = true

    override val parameters = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val captures = access.call { captures(it) }
        if (captures.isEmpty()) {
            return ToolResult(
                text = "This folder has no trace capture yet.",
                summary = "none",
                next = "help the person start one: load the connect skill.",
            )
        }
        // Each line starts with id, state, source, sources and span count; the rejected, ended and
        // problem parts are added only when they apply, so their strings default to empty.
        val text = captures.joinToString("\n", prefix = "Captures (${captures.size}), newest first:\n") { c ->
            val sources = c.sourceRefs.joinToString()
            // Only a count above zero adds the rejected note, so zero adds nothing.
            val rejected = if (c.rejected > 0) ", ${c.rejected} records rejected" else ""
            // The end time gets the same scaling as the start time before ObserveText.clock
            // formats it, and it is left out while endedAt is null.
            val ended = c.endedAt?.let { ", ended ${ObserveText.clock(it * 1_000_000)}" }.orEmpty()
            val problem = c.problem?.let { ". Last read failed: $it" }.orEmpty()
            "- `${c.id}` ${c.state}, ${c.source} of $sources: ${c.spans} spans$rejected, " +
                "started ${ObserveText.clock(c.startedAt * 1_000_000)}$ended$problem"
        }
        return ToolResult(
            text = text,
            summary = "${captures.size} captures",
        )
    }
}
