package com.altatix.client.observability

/** A Jaeger or Tempo query Service in a cluster ([kind] "jaeger" or "tempo"). */
data class KubeTraceBackend(
  val kind: String,
  val namespace: String,
  val service: String,
  val port: Int,
)
