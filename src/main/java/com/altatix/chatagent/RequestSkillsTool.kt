/*
 * Lets the model load skills by name. The description and the schema's enum list every skill, and
 * call returns each chosen skill's tool names and body in the order asked.
 */
package com.altatix.chatagent

import com.altatix.ai.session.SessionSkill
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Hands the model the bodies and tool names of the skills it names, from [skills]. */
class RequestSkillsTool(private val skills: List<SessionSkill>) : AiTool {
  override val name = "request_skills"
  override val title = "Loading skills"
  override val description =
    "Load skills by name, for their instructions and tools. The skills: " +
      skills.joinToString("; ") { "${it.name}: ${it.description}" } + "."

  override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
    .addProperty(
      "skills",
      JsonArraySchema.builder()
        .description("The names of the skills to load.")
        .items(JsonEnumSchema.builder().enumValues(skills.map { it.name }).build())
        .build(),
    )
    .required("skills")
    .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    // Non-text and blank entries are dropped and repeats removed, so ["a", "a", 3] loads a only
    // once.
    val names = args.get("skills")?.takeIf { it.isArray }
      ?.mapNotNull { it.takeIf { node -> node.isString }?.asString()?.trim()?.ifBlank { null } }
      .orEmpty()
      .distinct()
    if (names.isEmpty()) throw ToolFailure("Name at least one skill.", "the skills are ${known()}.")
    // One unknown name fails the whole call and names the known skills, so nothing partial is
    // returned.
    val chosen = names.map { name ->
      skills.firstOrNull { it.name == name }
        ?: throw ToolFailure("There is no skill `$name`.", "the skills are ${known()}.")
    }
    val text = chosen.joinToString("\n\n") { skill ->
      "Skill `${skill.name}`, tools: ${skill.tools.joinToString()}\n\n${skill.body}"
    }
    // The summary lists the names as the model gave them.
    return ToolResult(text, "loaded ${names.joinToString()}")
  }

  private fun known(): String = skills.joinToString { it.name }
}
