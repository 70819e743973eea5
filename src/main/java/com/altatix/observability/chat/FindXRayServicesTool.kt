/*
 * answers the agent's X-Ray question in one of two ways, picked only by whether a connection
 * argument is present: a single region query or a discovery pass over every AWS connection, both
 * run through access.call. Each path turns its results into bulleted markdown text plus a short
 * summary for the tool result. Empty results return a next hint instead of a list, and a
 * connection without a region is rejected with ToolFailure.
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
 * finds service names AWS X-Ray saw in the last hour, through the person's saved AWS connections. without args it lists every connection in each of its regions (one line each, with the error when one could not be read);
 * with connection plus region it returns that region's services with their request and error counts.
 */
class FindXRayServicesTool(
    private val access: ObserveAccess,
) : AiTool {
    override val name = "find_xray_services"
    override val title = "Looking for traces in AWS X-Ray"
    override val description =
        "List the service names AWS X-Ray saw in the last hour, through the person's saved AWS " +
            "connections. Without arguments: every AWS connection in each of its regions (id, name, account, " +
            "region, services, or why it could not be read). With connection and region: that region's " +
            "services with their requests and errors in the hour."
    /**
     * both properties are optional in the schema, so the rule that connection needs region is
     * enforced only inside call.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty(
            "connection",
            "An AWS connection's id, as this tool listed it; leave out to look everywhere.",
        )
        .addStringProperty("region", "With connection: the region, as this tool listed it.")
        .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val connection = string(args, "connection")
        val region = string(args, "region")
        // without a connection, any region argument is ignored and the full discovery runs.
        if (connection != null) {
            if (region == null) {
                // the hint sends the agent to the no-argument listing, which is where valid
                // connection ids and regions come from.
                throw ToolFailure(
                    "region is required with connection.",
                    "call find_xray_services without arguments for each connection's regions.",
                )
            }
            val services = access.call { xrayServices(it, connection, region) }
            if (services.isEmpty()) {
                return ToolResult(
                    text = "X-Ray saw no services in $region in the last hour through connection `$connection`.",
                    summary = "none",
                    next =
						"say the services must send traces to X-Ray (the X-Ray SDK, or OpenTelemetry with " +
								"the AWS X-Ray exporter or the CloudWatch agent) before there is anything to capture.",
                )
            }
            // services are printed in the order xrayServices returned them, since nothing is
            // sorted here. A null field drops its segment, so a service api with no type, 120
            // requests and 3 errors becomes "- `api` · 120 requests · 3 errors or faults".
            return ToolResult(
                text = services.joinToString("\n", prefix = "X-Ray services in $region, last hour, busiest first:\n") {
                    "- `${it.name}`${it.type?.let { t -> " ($t)" } ?: ""}" +
                        "${it.requests?.let { r -> " · $r requests" } ?: ""}" +
                        (it.errors?.let { e -> " · $e errors or faults" } ?: "")
                },
                summary = "${services.size} services",
            )
        }
        val discovery = access.call { discover(it) }
        if (discovery.aws.isEmpty()) {
            return ToolResult(
                text = "There is no AWS connection to look through.",
                summary = "no AWS connection",
                next =
					"say an AWS profile is connected in Tool → Cloud → Connect (read-only); its identity " +
							"needs xray:GetServiceGraph, xray:GetTraceSummaries and xray:BatchGetTraces.",
            )
        }
        // an entry with an error shows only that error, even if it also carries services.
        // Otherwise names are joined with the default ", " separator.
        val text =
            discovery.aws.joinToString("\n", prefix = "AWS X-Ray, last hour, by connection and region:\n") { a ->
                "- connection `${a.connection}` ${a.connectionName}" +
                    (a.account?.let { " (account $it)" } ?: "") +
                    " in ${a.region}: " +
                    (a.error?.let { "could not be read: $it" } ?: if (a.services.isEmpty()) "no services" else a.services.joinToString { "`$it`" })
            }
        // errored entries still count as regions, so entries with 3, 0 and an error give "3
        // services in 3 regions".
        return ToolResult(
            text = text,
            summary = "${discovery.aws.sumOf { it.services.size }} services in ${discovery.aws.size} regions",
        )
    }
}
