package com.altatix.observability.chat

/**
 * One telemetry-producing entry point in the project.
 *
 * @property id Identifier of the runner.
 * @property name Handle of the runner.
 * @property command The shell command that starts the runner.
 * @property state How the observability config was obtained.
 * @property group `true` when the target runs several services.
 * @property settings The run's observability config as key/value pairs.
 */
data class ObserveRunner(
    val id: String,
    val name: String,
    val toolchain: String?,
    val command: String,
    val state: String,
    val group: Boolean,
    val settings: Map<String, String> = emptyMap(),
) {
    /**
     * SETTINGS is one set shared by every runner; settings defaults to empty, so a runner may
     * carry none of these keys.
     */
    companion object {
        /** The settings that decide whether and where the runner exports traces. */
        val SETTINGS =
            setOf("OTEL_SERVICE_NAME", "NODE_OPTIONS", "JAVA_TOOL_OPTIONS", "OTEL_DENO", "OTEL_TRACES_EXPORTER")
    }
}
