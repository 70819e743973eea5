package com.altatix.client.response

/** A card shown in the chat: its [kind] names the card and [payload] is what the card reads. */
data class WidgetResponse(
  val id: String,
  val kind: String,
  val title: String,
  val payload: Any,
)
