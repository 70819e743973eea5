package com.altatix.client.observability

/** Starts a capture that polls AWS X-Ray in [region] for [services]; [target] says what was picked. */
data class StartXRayCapture(
  val id: String,
  val connection: String,
  val region: String,
  val services: List<String>,
  val target: String,
)
