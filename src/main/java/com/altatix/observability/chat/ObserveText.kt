package com.altatix.observability.chat

import java.time.Instant
import java.util.Locale

/**
 * Timestamp, duration and percent formatting for observe tool output.
 */
internal object ObserveText {
    /** Renders elapsed [ns] in the largest sensible unit (`823 ms`, `25.80 s`). */
    fun duration(ns: Long): String = when {
        ns < 1_000L -> "$ns ns"
        ns < 1_000_000L -> String.format(Locale.ROOT, "%.0f µs", ns / 1_000.0)
        // Under 100 ms keep one decimal (12.3 ms); from 100 ms on whole milliseconds (823 ms).
        ns < 100_000_000L -> String.format(Locale.ROOT, "%.1f ms", ns / 1_000_000.0)
        ns < 1_000_000_000L -> String.format(Locale.ROOT, "%.0f ms", ns / 1_000_000.0)
        else -> String.format(Locale.ROOT, "%.2f s", ns / 1_000_000_000.0)
    }

    /** [duration] for a raw nanosecond string; `n/a` when absent or unparseable. */
    fun duration(ns: String?): String = ns?.toLongOrNull()?.let(::duration) ?: "n/a"

    /** Renders an absolute epoch time in [ns] as a UTC clock time plus date. */
    fun clock(ns: Long): String {
        // ofEpochSecond normalizes a negative remainder, so times before 1970 still resolve.
        val instant = Instant.ofEpochSecond(ns / 1_000_000_000, ns % 1_000_000_000)
        val stamp = instant.toString()
        val time = stamp.substringAfter('T').let {
            // Instant.toString prints 0, 3, 6 or 9 fraction digits; both branches yield exactly
            // three.
            if (it.contains('.')) {
                "${it.substringBefore('.')}.${it.substringAfter('.').take(3).padEnd(3, '0')}Z"
            } else {
                it.removeSuffix("Z") + ".000Z"
            }
        }
        return "$time on ${stamp.substringBefore('T')}"
    }

    /** [part] of [whole] as a rounded percentage; `0%` when [whole] is not positive. */
    fun percent(part: Long, whole: Long): String = if (whole <= 0) "0%" else "${(part * 100 + whole / 2) / whole}%"
}
