package com.altatix.chatagent

/** A tool call that failed, with what the model should do about it. */
class ToolFailure(
  override val message: String,
  val remediation: String? = null,
) : RuntimeException(message)
