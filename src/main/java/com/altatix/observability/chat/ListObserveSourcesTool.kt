package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.nio.file.Path

import tools.jackson.databind.JsonNode

/**
 * Lists what the open folder can capture traces from: the capture running now, the runners saved in the folder,
 * and the Kubernetes contexts the kubeconfig names.
 */
class ListObserveSourcesTool(
    private val access: ObserveAccess,
    private val runners: ObserveRunners?,
) : AiTool {
    override val name = "list_observe_sources"
    override val title = "Looking for what can be traced"
    override val description =
        "List what this folder can capture traces from: its saved runners (id, name, toolchain, command, last run state, how it is instrumented as far as its command and settings say, its OTEL_SERVICE_NAME, whether it is in the capture running now), the capture running now, and the Kubernetes contexts the kubeconfig names."
    /**
     * An empty schema: the tool takes no arguments.
     */
    override val parameters =
        JsonObjectSchema
            .builder()
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // The second message tells the model what to ask the person for.
        val root =
            access.folder()
                ?: throw ToolFailure("No folder is open.", "ask the person to open their project's folder first.")
        // The capture currently receiving spans, if any.
        val captures = access.call { captures(it) }
        // Only the first capture in the "receiving" state is shown, even if there are more.
        val active = captures.firstOrNull { it.state == "receiving" }
        // Without runners this is an empty list, so the loop below adds nothing.
        val saved = runners?.list(Path.of(root)).orEmpty()
        val clusters = access.clusters
        // A kubeconfig the tool cannot parse is not an empty cluster list, the two should not read the same
        val contexts = clusters?.let { runCatching { it.contexts() }.getOrNull() }
        // Each instrumentation view keyed by the runner ids it names; a failed read leaves the map empty.
        val instruments =
            runCatching { access.call { instrumentation(it) } }
                .getOrDefault(emptyList())
                .flatMap { view -> view.runners.map { it to view } }
                .toMap()
        val text =
            buildString {
                append(
                    if (active != null) {
                        "Capture `${active.id}` is running (${active.source}: ${active.sourceRefs.joinToString()}), ${active.spans} spans so far" +
                            active.problem?.let { ". Its last read failed: $it" }.orEmpty() +
                            "."
                    } else {
                        "No capture is running."
                    },
                )
                // The count is 0 when runners are unavailable, and the line below says why.
                append("\n\nRunners saved in this folder (").append(saved.size).append("):\n")
                // Null runners is reported apart from an empty list, since orEmpty above gives
                // zero for both.
                if (runners == null) {
                    append("- this build cannot list runners\n")
                } else if (saved.isEmpty()) {
                    append("- none: the person adds one in the Run panel first\n")
                }
                for (runner in saved) {
                    append("- `").append(runner.id).append("` ").append(runner.name)
                    runner.toolchain?.let { append(" (").append(it).append(")") }
                    // A group has no single command of its own to capture.
                    append(
                        if (runner.group) {
                            ": a group of runners, cannot be captured itself"
                        } else {
                            ": `${runner.command}`"
                        },
                    )
                    append(" · last run: ").append(runner.state)
                    // Read from the runner's command and settings only.
                    val inline = ObserveConnectTools.instrumentation(runner)
                    append(" · instrumentation: ").append(inline ?: "none seen in its command or settings (it may be set up in code)")
                    // The service name the app reports its spans under, when the runner's settings set it.
                    runner.settings["OTEL_SERVICE_NAME"]?.let {
                        append(" · OTEL_SERVICE_NAME=").append(it)
                    }
                    // The app's declared instrumentation, reported apart from the inline read above.
                    instruments[runner.id]?.let { view ->
                        append(" · the app's ").append(view.label).append(" instrumentation (").append(view.mode).append("): ")
                        // A code-mode view reads "set up in code" whatever its installed flag
                        // says.
                        append(if (view.mode == "code") "set up in code" else if (view.installed) "installed" else "not installed")
                    }
                    // Marks the runner whose OTLP output feeds the running capture.
                    if (active?.source == "runner-otlp" && runner.id in active.sourceRefs) {
                        append(" · in the running capture")
                    }
                    append('\n')
                }
                append("\nKubernetes contexts: ")
                if (access.clusters == null) {
                    append("this build does not read the kubeconfig.")
                } else if (contexts == null) {
                    append("the kubeconfig could not be read.")
                } else if (contexts.isEmpty()) {
                    append("none; an EKS cluster is added from Tool → Cloud → Explorer → Kubernetes.")
                } else {
                    append(
                        contexts.joinToString("; ") { c ->
                            "`${c.name}`" + (if (c.current) " (current)" else "") +
                                (c.namespace?.let { " namespace $it" } ?: "") +
                                (c.suggestedProfile?.let { " · AWS profile $it" } ?: "")
                        },
                    )
                }
            }
        // The summary counts clusters as 0 both when there are none and when the kubeconfig is
        // absent or unreadable.
        return ToolResult(text, "${saved.size} runners, ${contexts?.size ?: 0} clusters")
    }
}
