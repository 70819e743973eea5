/*
 * Indexes the tools by name once; when two tools share a name, the later one wins.
 */
package com.altatix.chatagent

/** An agent's tools, looked up by name. */
class ToolRegistry(val tools: List<AiTool>) {
  private val byName = tools.associateBy { it.name }

  /** The tool called [name], or null when there is none. */
  operator fun get(name: String): AiTool? = byName[name]
}
