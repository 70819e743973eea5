package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse

/**
 * What a tool call gives back: [text] for the model, a short [summary] for the person, a card to
 * show, and the [next] step the model should take.
 */
data class ToolResult(
  val text: String,
  val summary: String,
  val widget: WidgetResponse? = null,
  val next: String? = null,
)
