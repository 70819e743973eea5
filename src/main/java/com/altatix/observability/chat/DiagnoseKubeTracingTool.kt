/*
 * Diagnoses OpenTelemetry tracing for a chat agent by taking a kubeconfig context and optional
 * namespace and workload filters, fetching a report through `kubeDiagnose` inside
 * `ObserveAccess.cluster`, and rendering that report as a Markdown bullet list. The text lists
 * Instrumentations first, then the workload counts, then one workload's state if the report
 * carries a target. For an unannotated target it adds a `kubectl` patch for a person to run.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string

import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * **diagnose_kube_tracing** — read-only check of the OpenTelemetry Operator
 * setup in a cluster. Reports the `Instrumentation` objects (what each one
 * exports to, which languages it configures) and how many workloads/pods
 * opt in for injection — or whether one workload asks for it and was
 * injected. Never writes: the fix (annotating a Deployment) belongs to a
 * person.
 */
internal class DiagnoseKubeTracingTool(
    private val access: ObserveAccess,
) : AiTool {

    override val name = "diagnose_kube_tracing"

    override val title = "Checking why the cluster sends no traces"

    override val description = "Read-only: the OpenTelemetry Operator's Instrumentations in a " +
        "cluster (where each exports, which languages it configures), how many workloads ask " +
        "for injection on their pod template, how many pods were injected, how many set OTEL_ " +
        "variables; with namespace, kind and name, that workload's state and its guessed " +
        "language. Use it when a backend knows no services."

    /**
     * Only `context` is required. `kind` is limited to the three enum values, and the schema
     * states that it must be paired with `name` to pick out one workload.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("context", "The kubeconfig context.")
        .addStringProperty("profile", "For an EKS cluster, the AWS profile; leave out otherwise.")
        .addStringProperty("namespace", "Only this namespace; leave out for all of them.")
        .addProperty(
            "kind",
            JsonEnumSchema.builder()
                .enumValues("Deployment", "StatefulSet", "DaemonSet")
                .description("With name: one workload.")
                .build(),
        )
        .addStringProperty("name", "The workload's name.")
        .required("context")
        .build()

    /**
     * A missing `context` fails the call with a `ToolFailure`. Every other argument is passed on
     * as null when absent.
     */
    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val ctx = args.string("context")
            ?: throw ToolFailure("context is required.")
        val namespace = args.string("namespace")
        val report = access.cluster {
            kubeDiagnose(
                it,
                ctx,
                args.string("profile"),
                namespace,
                args.string("kind"),
                args.string("name"),
            )
        }
        val text = buildString {
            // The scope suffix appears only with a namespace, e.g. "In `prod`, namespace shop:".
            val scope = if (namespace != null) ", namespace $namespace" else ""
            appendLine("In `$ctx`$scope:")
            if (report.instrumentations.isEmpty()) {
                appendLine("- No OpenTelemetry Operator Instrumentation (the operator is not installed, or none is defined).")
            }
            report.instrumentations.forEach { instrumentation ->
                val endpoint = instrumentation.endpoint ?: "its default endpoint"
                // `joinToString` separates entries with ", ", so ["java", "python"] becomes "java,
                // python". An empty list gives "no language section".
                val languages = instrumentation.languages.joinToString().ifEmpty { "no language section" }
                appendLine("- Instrumentation `${instrumentation.namespace}/${instrumentation.name}` exports to $endpoint; configures $languages.")
            }
            appendLine(
                "- ${report.workloads} workloads; ${report.annotated} ask for injection on " +
                    "their pod template; ${report.injectedPods} pods were injected; " +
                    "${report.otelEnv} set OTEL_ variables themselves.",
            )
            // With no target in the report, the workload line and the suggestion are both left
            // out.
            report.target?.let { target ->
                append("- ${target.kind} ${target.namespace}/${target.name}: ")
                append(if (target.annotated) "asks for injection" else "no injection annotation")
                append(", ")
                append(if (target.injected) "a pod was injected" else "no pod injected")
                append(", ")
                append(if (target.otelEnv) "sets OTEL_ variables" else "no OTEL_ variables")
                append(", ")
                val language = target.language
                // This is written with `append` plus an explicit newline because the line is
                // assembled from several appends above.
                append("language ${language ?: "unclear from its containers"}.\n")
                // Prefer an Instrumentation that configures the workload's language, else any.
                val instrumentation = report.instrumentations
                    .firstOrNull { language != null && language in it.languages }
                    ?: report.instrumentations.firstOrNull()
                // The suggestion needs three things: the workload lacks the annotation, a language
                // was found, and at least one Instrumentation exists. The fallback Instrumentation
                // may not configure that language.
                if (!target.annotated && language != null && instrumentation != null) {
                    // The key embeds the language and the value is `namespace/name`, e.g.
                    // `inject-java: "observability/default"`.
                    val annotation = "instrumentation.opentelemetry.io/inject-$language"
                    val value = "${instrumentation.namespace}/${instrumentation.name}"
                    appendLine(
                        "To inject it, its pod template needs the annotation `$annotation: \"$value\"`. " +
                            "The person applies it (the app never writes to a cluster), e.g.:",
                    )
                    // `kind` is lowercased for kubectl, so Deployment becomes `deployment`. A
                    // merge patch adds this one key and leaves the pod template's other
                    // annotations in place.
                    appendLine(
                        "kubectl --context $ctx -n ${target.namespace} patch ${target.kind.lowercase()} " +
                            "${target.name} --type merge -p " +
                            "'{\"spec\":{\"template\":{\"metadata\":{\"annotations\":{\"$annotation\":\"$value\"}}}}}'",
                    )
                    val endpoint = instrumentation.endpoint ?: "the Instrumentation's endpoint"
                    // This uses `append` rather than `appendLine`, so the report ends without a
                    // newline even before `trimEnd`.
                    append("The pods restart with the operator's agent; their spans go to $endpoint, ")
                    append("which must forward to the trace backend.")
                }
            }
        }.trimEnd()
        // `trimEnd` drops the trailing newline left by the last `appendLine`. The second value is
        // a short summary, e.g. "3/12 annotated" for 3 annotated workloads out of 12.
        return ToolResult(text, "${report.annotated}/${report.workloads} annotated")
    }
}
