package com.altatix.client.observability

/**
 * Requests over a capture's range in equal [buckets] of [bucketNs]; [population] says which spans
 * count ("server" or "root").
 */
data class Timeline(
  val fromNs: String,
  val toNs: String,
  val bucketNs: String,
  val population: String,
  val buckets: List<TimelineBucket>,
)
