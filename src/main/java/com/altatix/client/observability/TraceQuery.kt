package com.altatix.client.observability

/** Filters for listing a capture's traces; [after] continues a listing. */
data class TraceQuery(
  val sourceRef: String?,
  val service: String?,
  val fromNs: Long?,
  val toNs: Long?,
  val minDurationNs: Long?,
  val errors: Boolean,
  val after: String?,
)
