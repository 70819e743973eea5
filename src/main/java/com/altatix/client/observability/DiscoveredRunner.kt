package com.altatix.client.observability

/** A saved runner that traces can be captured from. */
data class DiscoveredRunner(
  val id: String,
  val name: String,
)
