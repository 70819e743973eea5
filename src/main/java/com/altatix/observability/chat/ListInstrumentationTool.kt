/*
 * Lists the instrumentation each of the folder's saved runners can use, as plain text for the
 * model. `call` fetches views through `ObserveAccess` and, when there are none, returns a "none"
 * summary with a hint toward naming or saving a runner. Otherwise it writes one bullet per view,
 * and `describe` picks that view's status and the show tool to propose.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.client.observability.InstrumentationView
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Which instrumentation each of the folder's runners needs, whether it is installed, and what stops it. */
class ListInstrumentationTool(private val access: ObserveAccess) : AiTool {
    override val name = "list_instrumentation"
    override val title = "Checking instrumentation"
    override val description =
        "For the folder's runners: which instrumentation each needs (Java agent, Node.js, Python, Deno: " +
            "zero-code, installed once and given to each captured launch; Go, Rust: set up in the program's " +
            "code), whether it is installed, its pinned version, and what stops it."
    /**
     * The schema is empty, so the tool takes no arguments.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Each view covers one instrumentation kind and lists the runners that use it.
        val views = access.call { instrumentation(it) }
        // When no runner can be instrumented, the summary is "none" and next steers the model
        // toward naming or saving a runner.
        if (views.isEmpty()) return ToolResult(
            "No saved runner here is a kind the app can instrument (Java, Node.js, Python, Deno, Go, Rust).",
            "none",
            next = "say which runner should be traced, or have the person save one in the Run panel.",
        )
        // Runner names are joined with ", ", and the problem is appended only when it is not null.
        val text = views.joinToString("\n", prefix = "Instrumentation for this folder's runners:\n") {
            "- `${it.id}` ${it.label} (${it.mode}) for ${it.runners.joinToString()}: ${describe(it)}" +
                (it.problem?.let { p -> ". Problem: $p" }.orEmpty())
        }
        // The summary counts views, so three views give "3 kinds".
        return ToolResult(text, "${views.size} kinds")
    }

    /**
     * The order of the checks matters: code mode wins even when `installed` is true, because the
     * program sets up OpenTelemetry itself.
     */
    private fun describe(view: InstrumentationView): String = when {
        view.mode == "code" -> "the program sets up OpenTelemetry in its code; propose it with show_observe_code_setup"
        // The version is added in parentheses only when it is known; otherwise the text is just
        // "installed".
        view.installed -> "installed${view.version?.let { " ($it)" }.orEmpty()}; captured launches get it automatically"
        else -> "not installed (pins ${view.version}); propose show_observe_instrument"
    }
}
