/*
 * Builds the connect-time observe tools around one shared ObserveAccess, extracts trimmed
 * non-blank strings from a JSON array argument, and names any OpenTelemetry instrumentation a
 * runner already carries by checking its settings and command.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import tools.jackson.databind.JsonNode

/**
 * Catalog of the connect-time observe tools.
 */
object ObserveConnectTools {
    /**
     * Only the sources and start tools receive runners, which may be null.
     */
    fun all(
        access: ObserveAccess,
        runners: ObserveRunners?,
    ): List<AiTool> =
        listOf(
            ListObserveSourcesTool(access, runners),
            FindTraceBackendsTool(access),
            ListBackendServicesTool(access),
            FindXRayServicesTool(access),
            DiagnoseKubeTracingTool(access),
            ShowObserveStartTool(access, runners),
        )

    /** The non-blank string items of an array argument, empty when missing or mistyped. */
    internal fun strings(
        args: JsonNode,
        name: String,
    ): List<String> =
        args.get(name)?.takeIf { it.isArray }?.mapNotNull { node ->
            node.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotBlank() }
        }.orEmpty()

    /**
     * Why the runner already carries an instrumentation, or null when it carries none.
     */
    fun instrumentation(runner: ObserveRunner): String? {
        // True only when the setting exists and contains the marker; a missing key yields false.
        val option = { key: String, marker: String ->
            runner.settings[key]?.contains(marker) == true
        }
        // The first matching branch wins, so a runner with both NODE_OPTIONS and JAVA_TOOL_OPTIONS
        // naming opentelemetry reports the Node reason.
        return when {
            option("NODE_OPTIONS", "opentelemetry") -> "Node auto-instrumentation required through NODE_OPTIONS"
            option("JAVA_TOOL_OPTIONS", "opentelemetry") -> "the OpenTelemetry Java agent through JAVA_TOOL_OPTIONS"
            runner.settings["OTEL_DENO"] == "true" -> "Deno's built-in OpenTelemetry (OTEL_DENO=true)"
            runner.command.trimStart().startsWith("opentelemetry-instrument") ->
                "Python's opentelemetry-instrument prefix"
            // Tested after the prefix check, so an opentelemetry-instrument command keeps the
            // Python-specific reason.
            runner.command.contains("opentelemetry") -> "OpenTelemetry named in its command"
            else -> null
        }
    }
}
