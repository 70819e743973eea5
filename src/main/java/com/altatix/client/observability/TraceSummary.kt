package com.altatix.client.observability

/**
 * One trace of a capture: its span range in ns, counts, services and root. [snapshot] reads the
 * trace's spans as they were when it was listed.
 */
data class TraceSummary(
  val traceId: String,
  val startNs: String,
  val endNs: String,
  val spans: Int,
  val errors: Int,
  val services: List<String>,
  val snapshot: String,
  val rootService: String?,
  val rootOperation: String?,
  val durationNs: String,
)
