package com.altatix.client.observability

/** One service of a capture: its spans, its SERVER spans and errors, and their p95 in ns. */
data class ServiceSummary(
  val sourceRef: String,
  val service: String,
  val observedSpans: Int,
  val serverSpans: Int,
  val serverErrors: Int,
  val serverP95Ns: String?,
)
