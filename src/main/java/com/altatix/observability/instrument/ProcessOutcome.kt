package com.altatix.observability.instrument

import com.altatix.observability.ObservationRefusal

/** The result of one external process step: its exit code, its output, and whether it timed out. */
data class ProcessOutcome(
    val code: Int,
    val output: String,
    val timedOut: Boolean = false,
) {
    val ok: Boolean get() = code == 0 && !timedOut

    /**
     * The most specific failure reason in the output: every line
     * that names an error, joined, else the last non-empty line.
     *
     * The scan is diagnostic only — it never changes `ok`.
     */
    fun why(): String {
        val lines = output.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Lines are trimmed first, so the ^ anchors in ERROR match indented error lines without a
        // multiline flag.
        val errors = lines.filter { ERROR.containsMatchIn(it) }
        return when {
            // A timeout is reported even when error lines were also found.
            timedOut -> "it did not finish in time"
            errors.isNotEmpty() -> errors.joinToString(" ")
            lines.isNotEmpty() -> lines.last()
            else -> "it exited with $code"
        }
    }

    /**
     * The user-facing refusal for this outcome: the step, the reason,
     * and a timeout qualifier when it applied. 504 for a timeout, 502
     * otherwise.
     */
    fun refusal(step: String, told: String): ObservationRefusal {
        // The reason drawn from the output goes only to stderr; the refusal carries just the
        // caller's message.
        System.err.println("Trace instrumentation: $step failed (exit $code): ${why()}")
        return ObservationRefusal(
            if (timedOut) 504 else 502,
            if (timedOut) "$told It did not finish in time." else told,
        )
    }

    private companion object {
        val ERROR = Regex(
            """(npm (ERR!|error)|^ERROR:|^error:|No module named)""",
            RegexOption.IGNORE_CASE,
        )
    }
}
