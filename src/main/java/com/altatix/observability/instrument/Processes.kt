/*
 * Runs one blocking install step to a ProcessOutcome holding the exit code and the collected
 * output. LOCAL bridges to the suspending runCommand through runBlocking, so the calling thread
 * waits until the command ends. A TimeoutException becomes exit code -1 with timedOut set.
 */
package com.altatix.observability.instrument

import java.nio.file.Path
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.runBlocking

/** Runs the blocking install steps; callers wrap each call in runInterruptible. */
interface Processes {
    fun run(argv: List<String>, cwd: Path, environment: Map<String, String>, timeoutSeconds: Long): ProcessOutcome

    companion object {
        /** Local processes through [runCommand]; a step that outlives its timeout is reported as timed out. */
        val LOCAL: Processes = object : Processes {
            override fun run(
                argv: List<String>,
                cwd: Path,
                environment: Map<String, String>,
                timeoutSeconds: Long,
            ): ProcessOutcome {
                val output = StringBuilder()
                return try {
                    // The output builder is read even after a timeout, so whatever runCommand
                    // appended by then still reaches the outcome.
                    val code = runBlocking { runCommand(argv, cwd, environment, timeoutSeconds, output) }
                    ProcessOutcome(code, output.toString())
                } catch (_: TimeoutException) {
                    ProcessOutcome(-1, output.toString(), timedOut = true)
                }
            }
        }
    }
}
