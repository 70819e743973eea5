package com.altatix.process

import java.nio.file.Path

/**
 * A command to run in [cwd], with [environment] added to the inherited one. With
 * [redirectStdioToDevNull] the child's standard input is the null device, so it never waits on
 * input.
 */
data class ProcessSpec(
  val command: List<String>,
  val cwd: Path,
  val environment: Map<String, String>,
  val redirectStdioToDevNull: Boolean,
)
