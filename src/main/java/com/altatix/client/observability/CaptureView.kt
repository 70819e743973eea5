package com.altatix.client.observability

/**
 * One capture of a folder: where its spans come from, when it ran (epoch ms), its state, how many
 * spans it holds and how many records it rejected. [problem] and [instrumented] are set only on
 * the capture running now.
 */
data class CaptureView(
  val id: String,
  val source: String,
  val sourceRefs: List<String>,
  val startedAt: Long,
  val endedAt: Long?,
  val state: String,
  val spans: Int,
  val rejected: Long,
  val target: String?,
  val problem: String? = null,
  val instrumented: List<String>? = null,
)
