package com.altatix.chatagent

/** What a tool call runs in: the conversation it belongs to. */
class ToolContext(val conversation: String)
