package com.altatix.client.observability

/**
 * The OpenTelemetry Operator setup of a cluster: its [instrumentations], how many workloads ask
 * for injection, how many pods were injected, how many set OTEL_ variables, and the state of one
 * workload when one was named.
 */
data class KubeTracingDiagnosis(
  val instrumentations: List<Instrumentation>,
  val workloads: Int,
  val annotated: Int,
  val injectedPods: Int,
  val otelEnv: Int,
  val target: Target?,
) {
  /** One Instrumentation object: where it exports and which languages it configures. */
  data class Instrumentation(
    val namespace: String,
    val name: String,
    val endpoint: String?,
    val languages: List<String>,
  )

  /** One workload: whether it asks for injection, was injected, sets OTEL_ variables. */
  data class Target(
    val kind: String,
    val namespace: String,
    val name: String,
    val annotated: Boolean,
    val injected: Boolean,
    val otelEnv: Boolean,
    val language: String?,
  )
}
