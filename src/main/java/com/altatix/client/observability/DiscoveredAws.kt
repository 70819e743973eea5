package com.altatix.client.observability

/** One region of an AWS connection and the X-Ray services seen there, or why it was not read. */
data class DiscoveredAws(
  val connection: String,
  val connectionName: String,
  val account: String?,
  val region: String,
  val services: List<String>,
  val error: String?,
)
