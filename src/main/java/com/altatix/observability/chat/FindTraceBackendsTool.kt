/*
 * Lists the Jaeger query and Tempo services in one Kubernetes context as a chat tool. The call
 * reads the required context and the optional profile from the arguments and runs kubeBackends
 * through access.cluster. It then formats the matches into a reply. An empty result gets a next
 * hint about setting up a collector, while a non-empty one gets a bulleted list and a count
 * summary.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The Jaeger and Tempo Services running in a cluster.
 */
internal class FindTraceBackendsTool(
    private val access: ObserveAccess,
) : AiTool {
    override val name = "find_trace_backends"

    override val title = "Looking for Jaeger or Tempo in the cluster"

    override val description =
        "List the Jaeger query and Tempo HTTP services in a Kubernetes context, every namespace its identity may list. " +
            "Empty when the cluster has neither."

    /**
     * Only context is required; a missing profile reaches kubeBackends as null.
     */
    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty("context", "The kubeconfig context, as list_observe_sources named it.")
            .addStringProperty(
                "profile",
                "For an EKS cluster, the AWS profile to sign in as; leave out for the kubeconfig's own sign-in.",
            )
            .required("context")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // A missing context throws rather than returning a result, and the hint points the model
        // to list_observe_sources.
        val ctx = args.string("context") ?: throw ToolFailure("context is required.", "call list_observe_sources for the contexts.")
        val found = access.cluster { kubeBackends(it, ctx, args.string("profile")) }
        // Finding nothing is a normal result, not a failure; next steers the reply toward
        // setting up a collector that exports to a backend.
        if (found.isEmpty()) {
            return ToolResult(
                text =
                    "`$ctx` has no Jaeger query service (port 16686) and no Tempo (port 3200) that its identity can see.",
                summary = "none found",
                next =
                    "say traces need a backend in the cluster: an OpenTelemetry Collector that receives the services' OTLP " +
                        "and exports to Jaeger or Tempo.",
            )
        }
        // For two matches the text is the header line followed by two "- kind `service` in
        // namespace ns, port p" lines, joined by newlines.
        val text =
            found.joinToString(separator = "\n", prefix = "Trace backends in `$ctx`:\n") {
                "- ${it.kind} `${it.service}` in namespace ${it.namespace}, port ${it.port}"
            }
        // The summary counts the entries, for example "2 found", and no next hint is given.
        return ToolResult(
            text = text,
            summary = "${found.size} found",
        )
    }
}
