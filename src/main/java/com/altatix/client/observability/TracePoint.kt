package com.altatix.client.observability

/** One trace as a point: when it started, how long it took, its counts and its root. */
data class TracePoint(
  val traceId: String,
  val startNs: String,
  val durationNs: String,
  val spans: Int,
  val errors: Int,
  val rootService: String?,
  val rootOperation: String?,
)
