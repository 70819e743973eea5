package com.altatix.client.observability

/** Calls from one service to another: their count, errors and the callee span's p95 in ns. */
data class DependencyEdge(
  val fromSourceRef: String,
  val fromService: String,
  val toSourceRef: String,
  val toService: String,
  val calls: Int,
  val errors: Int,
  val p95Ns: String?,
)
