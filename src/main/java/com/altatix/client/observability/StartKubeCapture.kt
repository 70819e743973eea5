package com.altatix.client.observability

/**
 * Starts a capture that polls a cluster's trace [backend] for [services]; [target] says what was
 * picked, [namespace] and [pod] narrow it.
 */
data class StartKubeCapture(
  val id: String,
  val context: String,
  val profile: String?,
  val backend: KubeTraceBackend,
  val target: String,
  val namespace: String?,
  val pod: String?,
  val services: List<String>,
)
