/*
 * Sets what every model-called tool provides: a schema for its JSON arguments, text for the person
 * and a suspend call. batchable stays false unless a tool overrides it.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the model calls with JSON arguments that match [parameters]. */
interface AiTool : AgentTool {
  /** What the person sees while it runs. */
  val title: String
  val description: String
  val parameters: JsonObjectSchema

  /** Whether calls of it may run together with other calls of one round. */
  val batchable: Boolean
    get() = false

  /** Runs the call; a [ToolFailure] tells the model what went wrong and what to do instead. */
  suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}
