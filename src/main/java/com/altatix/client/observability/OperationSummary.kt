package com.altatix.client.observability

/** One operation of a service: its count, errors and durations in ns. */
data class OperationSummary(
  val operation: String,
  val kind: String,
  val count: Int,
  val errors: Int,
  val p50Ns: String?,
  val p95Ns: String?,
  val p99Ns: String?,
  val maxNs: String,
)
