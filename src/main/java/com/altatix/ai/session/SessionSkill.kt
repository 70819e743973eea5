package com.altatix.ai.session

/**
 * A skill of a chat session: a body of instructions and the tools it brings. It comes in when the
 * agent starts with it, when the person's message matches [triggerPattern], or when the model asks
 * for it by [name].
 */
data class SessionSkill(
  val name: String,
  val description: String,
  /** Names of the tools the skill uses. */
  val tools: List<String>,
  val triggerPattern: Regex,
  val body: String,
)
