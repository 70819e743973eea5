package com.altatix.client.observability

/** One instrumentation the folder's [runners] need, and whether it is installed. */
data class InstrumentationView(
  val id: String,
  val label: String,
  val mode: String,
  val installed: Boolean,
  val version: String?,
  val runners: List<String>,
  val path: String?,
  val problem: String?,
)
