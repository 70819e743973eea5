package com.altatix.client.observability

/** Where traces can come from: runners, clusters and AWS regions, read at [generatedAt] (epoch ms). */
data class TraceDiscovery(
  val runners: List<DiscoveredRunner>,
  val kubernetes: List<DiscoveredCluster>,
  val aws: List<DiscoveredAws>,
  val generatedAt: Long,
)
