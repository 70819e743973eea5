package com.altatix.observability.instrument

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Path

/**
 * A runner as the auto-instrumenters see it: the server's [definition] plus the runner's [id] and
 * the absolute [root] of the project, against which the working directory ([cwd]) is resolved.
 */
data class InstrumentedRunner(
    val id: String,
    val root: Path,
    val definition: RunConfigurationRequest,
) {
    /**
     * Read through from definition on each access rather than stored, so name and toolchain always
     * follow the server's definition.
     */
    val name: String
        get() = definition.name

    val toolchain: String?
        get() = definition.toolchain

    /** The resolved working directory. */
    val cwd: Path
        get() = root.resolve(definition.cwd).normalize()

    /** The launch command as words, the leading token being the program. */
    val words: List<String>
        get() =
            when (definition.launch.mode) {
                // A group has no command of its own: its members do.
                "group" -> emptyList()
                "shell" -> (definition.launch.command ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                else -> listOfNotNull(definition.launch.executable) + definition.launch.args
            }

    /** The program the launch invokes: the file name of the head word. */
    val program: String?
        get() = words.firstOrNull()?.substringAfterLast('/')?.substringAfterLast('\\')

    /** Whether this is a group rather than a single process. */
    val group: Boolean
        get() = definition.launch.mode == "group"

    /**
     * root arrives as a string and Path.of keeps it as given, so a relative root would leave cwd
     * relative as well.
     */
    companion object {
        /** A runner as the auto-instrumenters see it, built from the server's [configuration] and its root. */
        fun of(configuration: RunConfigurationResponse) =
            InstrumentedRunner(configuration.id, Path.of(configuration.root), configuration.definition)
    }
}
