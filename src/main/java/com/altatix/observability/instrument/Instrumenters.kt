package com.altatix.observability.instrument

import com.altatix.notification.Notifier
import java.nio.file.Path

/** The strategies, built for one device directory. */
class Instrumenters(val all: List<Instrumenter>) {
    /** The first strategy that detects [runner], or null for a group or when none does. */
    fun of(runner: InstrumentedRunner): Instrumenter? =
        when {
            // A group has no words or program of its own, so it is ruled out before any strategy
            // is asked.
            runner.group -> null
            else -> all.firstOrNull { it.detects(runner) }
        }

    /**
     * Matches on id alone; if two strategies share one, the earlier in the list wins.
     */
    fun find(id: String): Instrumenter? = all.firstOrNull { it.id == id }

    companion object {
        /** No strategies. */
        val NONE = Instrumenters(emptyList())

        /**
         * Every strategy for one device ([directory]), in dispatch order, reporting what it installs on [notifier].
         */
        fun standard(
            directory: Path,
            notifier: Notifier = Notifier.NONE,
        ): Instrumenters =
            Instrumenters(
                listOf(
                    JavaInstrumenter(directory, notifier = notifier),
                    NodeInstrumenter(directory, notifier = notifier),
                    PythonInstrumenter(directory, notifier = notifier),
                    DenoInstrumenter(),
                    CodeInstrumenter.go(),
                    CodeInstrumenter.rust(),
                ),
            )
    }
}
