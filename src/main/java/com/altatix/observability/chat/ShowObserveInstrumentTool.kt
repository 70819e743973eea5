/*
 * Answers a request to install a zero-code instrumentation by checking it against the
 * instrumentation status that ObserveAccess reports. The requested id must match an entry there,
 * and the entry's mode must be "zero-code". An entry that is already installed gets a plain text
 * reply with no card. Otherwise the result carries an "observe_instrument" card holding the open
 * folder, the reason and the id.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Puts the install card in the chat for a zero-code instrumentation (java, node, or python).
 * The person installs it from the card; an instrumentation that is already installed only
 * gets reported.
 */
class ShowObserveInstrumentTool(private val access: ObserveAccess) : AiTool {

    override val name = "show_observe_instrument"

    override val title = "Proposing to install instrumentation"

    override val description =
        "Put a card in the chat that installs a zero-code instrumentation (java, node, python) " +
            "when the person clicks it: downloaded once to this machine, then every captured " +
            "launch of those runners gets it. You cannot install it yourself."

    /**
     * The enum limits the model to the three ids, and the id must also appear in the status list
     * at call time.
     */
    override val parameters = JsonObjectSchema.builder()
        .addProperty(
            "id",
            JsonEnumSchema.builder()
                .enumValues("java", "node", "python")
                .description("As list_instrumentation named it.")
                .build(),
        )
        .addStringProperty("why", "One sentence: which runners it is for.")
        .required("id", "why")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Only presence is checked here, so an id outside the enum reaches the lookup and fails as
        // "No runner".
        val id = string(args, "id") ?: throw ToolFailure("id is required.")
        // The status list is fetched anew on every call, not kept in the tool.
        val status = access.call { instrumentation(it) }
        // If two entries share an id, only the first is used.
        val entry = status.firstOrNull { it.id == id }
            ?: throw ToolFailure(
                "No runner in this folder needs `$id` instrumentation.",
                "call list_instrumentation.",
            )
        // Any mode other than "zero-code" sends the model to show_observe_code_setup instead.
        if (entry.mode != "zero-code") {
            throw ToolFailure(
                "${entry.label} is set up in code, not installed.",
                "use show_observe_code_setup.",
            )
        }
        // This result has no widget and no next, so nothing is shown to the person and the model
        // may go on.
        if (entry.installed) {
            return ToolResult(
                text =
                "${entry.label} instrumentation is already installed; " +
                    "captured launches of ${entry.runners.joinToString()} get it.",
                summary = "installed",
            )
        }
        // The version only appears in the model's text; the card's payload identifies the
        // instrumentation by id alone.
        return ToolResult(
            text = "The person now sees a card to install ${entry.label} instrumentation (${entry.version}).",
            summary = entry.label,
            widget = WidgetResponse(
                id = Widgets.id(context),
                kind = "observe_instrument",
                title = "Install ${entry.label} instrumentation",
                payload = mapOf(
                    "root" to access.folder(),
                    "why" to string(args, "why"),
                    "id" to id,
                ),
            ),
            next = "stop here: the person installs it from the card, then starts a capture and starts the runners again.",
        )
    }
}
