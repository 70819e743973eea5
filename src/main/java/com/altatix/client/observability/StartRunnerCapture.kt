package com.altatix.client.observability

/** Starts a capture of the folder's runners, instrumenting their launches when [instrument]. */
data class StartRunnerCapture(
  val id: String,
  val runnerIds: List<String>,
  val instrument: Boolean,
)
