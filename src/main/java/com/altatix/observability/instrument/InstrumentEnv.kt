/*
 * Builds OpenTelemetry environment variables for an instrumented runner without overriding what
 * the runner sets itself. Defaults fill only blank keys, options are appended once, and path
 * entries are prepended.
 */
package com.altatix.observability.instrument

import java.io.File

internal object InstrumentEnv {
    fun common(
        runner: InstrumentedRunner,
        own: Map<String, String>,
    ): Map<String, String> =
        buildMap {
            if (own["OTEL_SERVICE_NAME"].isNullOrBlank()) {
                // If slugging leaves nothing, the name falls back to the id and then to "app"; for
                // example, a name of "!!" slugs to empty.
                val name = slug(runner.name).ifEmpty { slug(runner.id) }.ifEmpty { "app" }
                this["OTEL_SERVICE_NAME"] = name
            }
            if (own["OTEL_METRICS_EXPORTER"].isNullOrBlank()) this["OTEL_METRICS_EXPORTER"] = "none"
            if (own["OTEL_LOGS_EXPORTER"].isNullOrBlank()) this["OTEL_LOGS_EXPORTER"] = "none"
        }

    /**
     * For example, "My App 2" becomes "my-app-2": each run of other characters becomes one dash,
     * and dashes at the edges are trimmed.
     */
    fun slug(name: String): String =
        name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun append(
        own: Map<String, String>,
        key: String,
        option: String,
        marker: String,
    ): Pair<String, String>? {
        val current = own[key].orEmpty().trim()
        // Returns null when the marker already appears, so repeated calls don't add the option
        // twice.
        if (current.contains(marker)) return null
        return key to (if (current.isEmpty()) option else "$current $option")
    }

    /**
     * New entries come first, and any existing non-blank value is kept last.
     */
    fun prepend(
        own: Map<String, String>,
        key: String,
        entries: List<String>,
    ): Pair<String, String> =
        key to (entries + listOfNotNull(own[key]?.takeIf { it.isNotBlank() })).joinToString(File.pathSeparator)

    fun quoted(path: String): String = if (path.any(Char::isWhitespace)) "\"$path\"" else path
}
