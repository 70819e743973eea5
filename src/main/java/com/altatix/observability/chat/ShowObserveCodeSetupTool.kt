/*
 * Checks the model's proposal and turns it into an "observe_code_setup" card. The toolchain must
 * be go or rust and a folder must be open. Each file is then checked in order, and the first bad
 * file stops the call with a ToolFailure. The file count is checked only after that. The open
 * folder from ObserveAccess is used both to confine the paths and as the card's root, and the
 * snippets go to the card unchanged.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.nio.file.Path

import tools.jackson.databind.JsonNode

/**
 * Puts the code-setup card in the chat: OpenTelemetry setup a Go or Rust program adds to its own
 * source, one snippet per file, each file inside the open folder. The person applies it, then
 * captures and runs the program again.
 */
class ShowObserveCodeSetupTool(private val access: ObserveAccess) : AiTool {

    override val name = "show_observe_code_setup"

    override val title = "Proposing OpenTelemetry setup in code"

    override val description =
        "Put a card in the chat with the OpenTelemetry setup a Go or Rust program adds to its " +
            "own code: for each file, the snippet to add, which the person applies. Read the files " +
            "first; keep it minimal (tracer provider with the OTLP HTTP exporter reading the OTEL_ " +
            "environment, and the HTTP middleware)."

    /**
     * The description asks for 1 to 4 files, but nothing here enforces that count, so the check
     * after the loop does.
     */
    override val parameters = JsonObjectSchema.builder()
        .addProperty(
            "toolchain",
            JsonEnumSchema.builder().enumValues("go", "rust").build(),
        )
        .addStringProperty("why", "One sentence: what it sets up and where.")
        .addProperty(
            "files",
            JsonArraySchema.builder()
                .description("1\u20134 files: path relative to the folder, and the snippet to add there.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("path", "Relative path: main.go, src/main.rs, Cargo.toml.")
                        .addStringProperty("snippet", "The code to add, with a comment saying where it goes.")
                        .required("path", "snippet")
                        .build(),
                )
                .build(),
        )
        .required("toolchain", "why", "files")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // The enum in the schema is only a hint to the model, so any other value, or a missing
        // one, is rejected here.
        val toolchain = string(args, "toolchain")
            ?.takeIf { it == "go" || it == "rust" }
            ?: throw ToolFailure("toolchain is go or rust.")
        val root = access.folder() ?: throw ToolFailure("No folder is open.")

        // A missing or non-array "files" becomes an empty list, which passes the loop and then
        // fails the count check below.
        val files = args["files"]?.takeIf { it.isArray }?.toList().orEmpty().map { file ->
            val path = string(file, "path")
                ?: throw ToolFailure("Each file needs a path.")
            // Only a JSON string counts as a snippet: a number or object is rejected, and so is a
            // string of only whitespace.
            val snippet = file["snippet"]?.takeIf { it.isString }?.asString()
                ?.takeIf { it.isNotBlank() }
                ?: throw ToolFailure("$path needs a snippet.")
            // normalize() collapses "..", so with root /home/p the path "../x" becomes /home/x and
            // fails the startsWith check.
            val resolved = Path.of(root).resolve(path).normalize()
            // An absolute path is rejected even if it points under the root, because resolve()
            // would return it unchanged. startsWith compares whole path elements, so /home/pother
            // is not inside /home/p.
            if (
                Path.of(path).isAbsolute ||
                !resolved.startsWith(Path.of(root))
            ) {
                throw ToolFailure("$path is not inside the open folder.", "give paths relative to it.")
            }
            // The path the model gave is kept as written, not the resolved one, so the card shows
            // it relative to root.
            mapOf("path" to path, "snippet" to snippet)
        }
        // With five files, one of which has a bad path, the path error is reported instead of this
        // one.
        if (files.size !in 1..4) throw ToolFailure("Give 1 to 4 files.")

        // The text names the paths comma-separated for the model. The next field tells it to end
        // the turn while the person applies the snippets.
        return ToolResult(
            text = "The person now sees the setup for ${files.joinToString { it.getValue("path") }} to apply.",
            summary = "$toolchain setup",
            widget = WidgetResponse(
                id = Widgets.id(context),
                kind = "observe_code_setup",
                title = "Add OpenTelemetry to the code",
                payload = mapOf(
                    "root" to root,
                    "why" to string(args, "why"),
                    "toolchain" to toolchain,
                    "files" to files,
                ),
            ),
            next = "stop here: after applying it they start a capture and run the program again.",
        )
    }
}
