package com.altatix.client.observability

/** A kubeconfig context and its trace backends, or the [error] that kept them from being read. */
data class DiscoveredCluster(
  val context: String,
  val backends: List<KubeTraceBackend>,
  val profile: String?,
  val error: String? = null,
)
