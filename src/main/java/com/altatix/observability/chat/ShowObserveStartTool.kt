/*
 * Builds a chat card that lets the person start a trace capture of folder runners, a Kubernetes
 * workload or pod, or AWS X-Ray services, after checking the model's arguments. The call first
 * refuses while another capture is receiving, then validates the fields its target needs and packs
 * them into a property map. That map becomes the card's widget properties and also feeds the short
 * summary text. The guidance returned to the model differs for X-Ray and the other targets, and
 * the tool never starts a capture itself.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.string
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import java.nio.file.Path

import tools.jackson.databind.JsonNode

/** `show_observe_start` — a card in the chat that starts a capture when the person presses it. */
class ShowObserveStartTool(
    private val access: ObserveAccess,
    private val runners: ObserveRunners?,
) : AiTool {

    override val name = "show_observe_start"
    override val title = "Proposing a trace capture"
    override val description =
        "Put a card in the chat that starts a trace capture when the person clicks it: " +
            "of some of the folder's runners (target runners, with runnerIds), of a Kubernetes " +
            "workload or pod (target kube, with its context and what was picked), or of AWS " +
            "X-Ray services (target xray, with the connection, region and services " +
            "find_xray_services gave). You cannot start a capture yourself."

    /**
     * Only why and target are required by the schema; the fields each target needs are enforced in
     * call, so a missing context, region or runner id surfaces as a ToolFailure with a hint rather
     * than a schema error.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("why", "One sentence: why these.")
        .addProperty("target", JsonEnumSchema.builder().enumValues("runners", "kube", "xray").build())
        .addProperty("runnerIds", JsonArraySchema.builder()
            .description("For runners: their ids, as list_observe_sources gave them.")
            .items(JsonStringSchema.builder().build()).build())
        .addStringProperty("context", "For kube: the kubeconfig context.")
        .addStringProperty("profile", "For kube on EKS: the AWS profile.")
        .addStringProperty("namespace", "For kube: the namespace.")
        .addStringProperty("objectKind", "For kube: Deployment, StatefulSet, Pod…")
        .addStringProperty("objectName", "For kube: the workload's name.")
        .addStringProperty("pod", "For kube: one pod, when the person picked one.")
        .addStringProperty("connection", "For xray: the AWS connection's id, as find_xray_services gave it.")
        .addStringProperty("region", "For xray: the region.")
        .addProperty("services", JsonArraySchema.builder()
            .description("For xray: 1–32 X-Ray service names, as find_xray_services gave them.")
            .items(JsonStringSchema.builder().build()).build())
        .addProperty("guesses", JsonArraySchema.builder()
            .description("For kube: the backend's service names you expect this workload to report, to tick first.")
            .items(JsonStringSchema.builder().build()).build())
        .required("why", "target")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing why fails before any capture lookup or target check.
        val why = string(args, "why") ?: throw ToolFailure("why is required.")
        // Refuse a second capture while one runs — only one runs at a time.
        val running = access.call { captures(it) }.firstOrNull { it.state == "receiving" }
        // A capture counts as running only when its state is exactly "receiving". This check comes
        // before the target is read, so even a request with a bad target is refused while one
        // runs.
        if (running != null) throw ToolFailure(
            "Capture `${running.id}` is already running; only one runs at a time.",
            "read it with capture_overview, or ask the person to stop it first.",
        )
        // Each branch yields the map used for the widget; a missing or unknown target falls to the
        // else branch.
        val props = when (string(args, "target")) {
            "kube" -> {
                val ctx = string(args, "context") ?: throw ToolFailure("context is required for kube.")
                // Check the context against the kubeconfig; when the contexts can't be read,
                // it is let through unchecked.
                val contexts = access.clusters?.let { clusters -> runCatching { clusters.contexts() }.getOrNull() }
                // contexts is null when access.clusters is null or contexts() throws. For example,
                // with contexts [dev, prod] and ctx "stage" the call fails, but it passes when the
                // list cannot be read.
                if (contexts != null && contexts.none { it.name == ctx }) {
                    throw ToolFailure(
                        "The kubeconfig has no context `$ctx`.",
                        "use a context from list_observe_sources.",
                    )
                }
                // Optional fields go in as null when absent, and root is whatever access.folder()
                // gives, unlike the runners branch, which requires an open folder.
                mapOf(
                    "root" to access.folder(), "why" to why, "target" to "kube",
                    "context" to ctx,
                    "profile" to string(args, "profile"),
                    "namespace" to string(args, "namespace"),
                    "objectKind" to string(args, "objectKind"),
                    "objectName" to string(args, "objectName"),
                    "pod" to string(args, "pod"),
                    "guesses" to ObserveConnectTools.strings(args, "guesses"),
                )
            }
            "xray" -> {
                // The service names are taken as the model gave them, only deduplicated and counted.
                val connection = string(args, "connection")
                    ?: throw ToolFailure("connection is required for xray.", "call find_xray_services for the connections.")
                val region = string(args, "region") ?: throw ToolFailure("region is required for xray.")
                // Duplicates are removed before counting, so ["a","a","b"] counts as 2 names and
                // passes, while 33 distinct names fail.
                val services = ObserveConnectTools.strings(args, "services").distinct()
                if (services.size !in 1..32) throw ToolFailure(
                    "services is required for xray: 1 to 32 names.",
                    "call find_xray_services for the names.",
                )
                mapOf("root" to access.folder(), "why" to why, "target" to "xray",
                    "connection" to connection, "region" to region, "services" to services)
            }
            "runners" -> {
                // Duplicate ids collapse here, so the card lists each runner once.
                val ids = ObserveConnectTools.strings(args, "runnerIds").distinct()
                if (ids.isEmpty()) throw ToolFailure("runnerIds is required for runners.", "call list_observe_sources for their ids.")
                // Validate now: unknown ids and groups are named so the model can pick others.
                val root = access.folder() ?: throw ToolFailure("No folder is open.")
                // With no runners source, known is empty and every requested id is reported as
                // wrong.
                val known = runners?.list(Path.of(root)).orEmpty().associateBy { it.id }
                // An id passes only when a known runner has group == false. For ids [x, g, z],
                // where x is a runner, g a group and z unknown, g and z are returned, and both are
                // named in the failure.
                val wrong = ids.filter { known[it]?.group != false }
                if (wrong.isNotEmpty()) throw ToolFailure(
                    "${wrong.joinToString()} is not a runner that can be captured.",
                    "use ids of runners (not groups) from list_observe_sources.",
                )
                // root is non-null here because of the folder check above.
                mapOf("root" to root, "why" to why, "target" to "runners", "runnerIds" to ids)
            }
            else -> throw ToolFailure("target is runners, kube or xray.")
        }
        // The summary fills the result text. For runners it is the ids joined; for X-Ray, for
        // example, "api, web in X-Ray us-east-1"; for kube, "orders in prod", or just the context
        // when objectName is absent.
        val what = when (props["target"]) {
            "runners" -> (props["runnerIds"] as List<*>).joinToString()
            "xray" -> "${(props["services"] as List<*>).joinToString()} in X-Ray ${props["region"]}"
            else -> listOfNotNull(props["objectName"], props["context"]).joinToString(" in ")
        }
        // The text and next differ by target. X-Ray is polled while the view is open, while
        // runners must be restarted after the capture starts.
        return ToolResult(
            "The person now sees a card to start capturing traces of $what.",
            what,
            widget = WidgetResponse(Widgets.id(context), "observe_start", "Capture traces", props),
            next = if (props["target"] == "xray")
                "stop here: the person starts it from the card. Say it reads X-Ray every 10 seconds " +
                    "while the view is open, and that X-Ray shows a request's trace some seconds after it ends."
            else
                "stop here: the person starts it from the card. Remind them to start the runners " +
                    "again after it starts, and to send a request.",
        )
    }
}
