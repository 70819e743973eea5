package com.altatix.ai.agent

/** A tool an agent offers the model, known by its [name]. */
interface AgentTool {
  /** The name the model calls it by, unique within an agent. */
  val name: String
}
