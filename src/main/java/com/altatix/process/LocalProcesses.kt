/*
 * Runs a ProcessSpec on this machine. A daemon reader thread hands merged standard output and
 * error lines to the callback, while an IO thread waits for exit until the deadline.
 * runInterruptible turns cancellation of the calling coroutine into an interrupt that breaks
 * waitFor, and the finally block then kills the process and its descendants.
 */
package com.altatix.process

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs processes on this machine. Standard output and error are read as one stream; cancelling
 * the caller kills the process.
 */
class LocalProcesses : Processes {
  override suspend fun stream(spec: ProcessSpec, timeout: Duration, line: (ProcessLine) -> Unit): Int =
    runInterruptible(Dispatchers.IO) {
      val builder = ProcessBuilder(spec.command).directory(spec.cwd.toFile()).redirectErrorStream(true)
      builder.environment().putAll(spec.environment)
      // Only standard input is redirected; the output stays piped to the reader thread.
      if (spec.redirectStdioToDevNull) builder.redirectInput(NULL_DEVICE)
      val process = builder.start()
      try {
        val reader = thread(isDaemon = true, name = "process output") {
          process.inputStream.bufferedReader().forEachLine { line(ProcessLine(it)) }
        }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
          kill(process)
          // The reader is joined after the kill, so no line reaches the callback after the
          // TimeoutException is thrown.
          reader.join()
          throw TimeoutException("${spec.command.first()} did not finish in $timeout.")
        }
        // Lines still buffered when the process exits are handed over before returning.
        reader.join()
        process.exitValue()
      } finally {
        // The process is still alive here when the wait was interrupted by cancellation or
        // start-up after it threw.
        if (process.isAlive) kill(process)
      }
    }

  // Children that inherited the output pipe are killed too, or the reader would wait for them.
  private fun kill(process: Process) {
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }

  private companion object {
    val NULL_DEVICE = File(if (System.getProperty("os.name").startsWith("Windows")) "NUL" else "/dev/null")
  }
}
