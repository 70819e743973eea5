/*
 * Defines a chat-agent tool that takes a kubeconfig context, a backend kind, a namespace, a
 * service and a port, and asks the cluster through ObserveAccess which service names that Jaeger
 * or Tempo backend holds traces for. The call checks the required arguments first, builds a
 * KubeTraceBackend from them, then runs kubeServices inside access.cluster. It turns the result
 * into a bulleted list, or into a "none" result with a next hint when the list is empty.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.observability.KubeTraceBackend

import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Lists the services a cluster's Jaeger or Tempo has traces for, reading them through a
 * port-forward opened for this read.
 */
class ListBackendServicesTool(private val access: ObserveAccess) : AiTool {
    override val name = "list_backend_services"
    override val title = "Reading the services a trace backend knows"
    override val description = "List the service names (OTEL_SERVICE_NAME / service.name) a cluster's Jaeger or Tempo has traces for, through a port-forward opened only for this read."

    /**
     * Five properties are required, and the model may leave out only profile; kind is limited to
     * the two enum values.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("context", "The kubeconfig context.")
        .addStringProperty("profile", "For an EKS cluster, the AWS profile; leave out otherwise.")
        .addProperty(
            "kind",
            JsonEnumSchema.builder().enumValues("jaeger", "tempo")
                .description("As find_trace_backends said.").build(),
        )
        .addStringProperty("namespace", "The backend's namespace.")
        .addStringProperty("service", "The backend's Kubernetes service name.")
        .addIntegerProperty("port", "The backend's port.")
        .required("context", "kind", "namespace", "service", "port")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // The required arguments are checked in order, and the first one missing throws
        // ToolFailure before any cluster access happens.
        val kubeContext = string(args, "context") ?: throw ToolFailure("context is required.")
        val kind = string(args, "kind") ?: throw ToolFailure("kind is required.")
        val namespace = string(args, "namespace") ?: throw ToolFailure("namespace is required.")
        val service = string(args, "service") ?: throw ToolFailure("service is required.")
        // The port is read with int, matching the integer property the schema declares.
        val port = int(args, "port") ?: throw ToolFailure("port is required.")

        val backend = KubeTraceBackend(kind, namespace, service, port)
        val services = access.cluster {
            // The profile is read here because it is optional; it may be null and is passed on
            // unchanged.
            kubeServices(it, kubeContext, string(args, "profile"), backend)
        }

        // An empty list gets its own wording and a next hint rather than an empty bulleted list.
        if (services.isEmpty()) {
            return ToolResult(
                "${backend.service} knows no services yet: nothing has sent it traces.",
                summary = "none",
                next = "say the services must export OTLP to the collector or backend before there is anything to capture.",
            )
        }
        // Each name becomes its own line; for example, ["cart", "web"] gives "- cart\n- web" with
        // the summary "2 services".
        val text = services.joinToString("\n") { "- $it" }
        return ToolResult(
            "${backend.service} has traces for ${services.size} services:\n$text",
            summary = "${services.size} services",
        )
    }
}
