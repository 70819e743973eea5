package com.altatix.observability.instrument

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * Runs one step via [LocalProcesses], appending each output line to
 * [output], and returns its exit code. [timeout] is in seconds.
 */
internal suspend fun runCommand(
    command: List<String>,
    cwd: Path,
    environment: Map<String, String>,
    timeout: Long,
    output: StringBuilder,
): Int {
    val processes: Processes = LocalProcesses()
    val spec =
        ProcessSpec(
            command = command,
            cwd = cwd,
            environment = environment,
            redirectStdioToDevNull = true,
        )
    // A timeout of 30 becomes a 30-second Duration.
    val duration = timeout.seconds
    // Each streamed line is appended with a newline, keeping lines apart for ProcessOutcome.why()
    // to split again.
    return processes.stream(spec, duration) { line -> output.appendLine(line.text) }
}
