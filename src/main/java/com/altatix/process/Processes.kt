package com.altatix.process

import kotlin.time.Duration

/** Runs external processes. */
interface Processes {
  /**
   * Runs [spec], handing each output line to [line], and returns the exit code. A process still
   * running after [timeout] is killed and [java.util.concurrent.TimeoutException] is thrown.
   */
  suspend fun stream(spec: ProcessSpec, timeout: Duration, line: (ProcessLine) -> Unit): Int
}
