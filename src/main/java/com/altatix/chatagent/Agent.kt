/*
 * Describes what a chat agent offers. The kind extension reports a tool by its name, so
 * show_choices is "show" and request_skills is "read".
 */
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.session.SessionSkill

/** A chat agent: its tools, its skills, the prompt it runs under and how many tool rounds a turn gets. */
interface Agent {
  val id: String
  val tools: ToolRegistry
  val skills: List<SessionSkill>
  val instructions: String

  /** Names of the skills active at the start of a conversation. */
  val startsWith: Set<String>

  /** The most model rounds one turn may take. */
  val rounds: Int

  /** The kind a call of [tool] is reported as. */
  fun kind(tool: AgentTool): String
}

/** "show" for a tool that puts a card in the chat (its name starts with `show_`), else "read". */
val AgentTool.kind: String
  get() = if (name.startsWith("show_")) "show" else "read"
