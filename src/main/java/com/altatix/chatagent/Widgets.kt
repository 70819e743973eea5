package com.altatix.chatagent

import java.util.UUID

/** Ids of the cards tools put in the chat. */
object Widgets {
  /** A fresh card id within the conversation of [context]. */
  fun id(context: ToolContext): String = "${context.conversation}/${UUID.randomUUID()}"
}
