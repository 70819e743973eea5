package com.altatix.client.observability

/** One bucket of a [Timeline]: requests, errors and the latency percentiles in ns. */
data class TimelineBucket(
  val startNs: String,
  val requests: Int,
  val errors: Int,
  val p50Ns: String?,
  val p95Ns: String?,
  val p99Ns: String?,
)
