/*
 * Turns a question and its options into a choices card, whose payload the console's click reads by
 * the keys question and options. The result then tells the model to stop until the person picks.
 */
package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Shows the person a card with a question and the choices to answer it with. */
class ShowChoicesTool : AiTool {
  override val name = "show_choices"
  override val title = "Asking the person to choose"
  override val description =
    "Show the person a card with a question and 2 to 6 choices to pick from, when the next step depends on " +
      "their choice; then stop and wait for their answer."

  override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
    .addStringProperty("question", "The question, one sentence.")
    .addProperty(
      "options",
      JsonArraySchema.builder()
        .description("The choices, each a few words.")
        .items(JsonStringSchema())
        .build(),
    )
    .required("question", "options")
    .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    // string trims the text, so a blank question fails too.
    val question = string(args, "question") ?: throw ToolFailure("question is required.")
    // Non-text and blank options are dropped before counting, so ["a", " ", "b"] counts as two and
    // passes.
    val options = args.get("options")?.takeIf { it.isArray }
      ?.mapNotNull { it.takeIf { node -> node.isString }?.asString()?.trim()?.ifBlank { null } }
      .orEmpty()
    if (options.size !in 2..6) throw ToolFailure("Give 2 to 6 options.")
    // The widget id is made fresh within the conversation, so each call gives a new card.
    return ToolResult(
      text = "The person now sees the choices: ${options.joinToString(" | ")}.",
      summary = question,
      widget = WidgetResponse(Widgets.id(context), "choices", question, mapOf("question" to question, "options" to options)),
      next = "stop here and wait for the person's choice.",
    )
  }
}
