package com.altatix.observability

/**
 * rejected is a separate field, not derived from spans.size.
 */
data class SpanBatch(
    val spans: List<ObservedSpan>,
    /** Number of spans that were rejected. */
    val rejected: Int,
)
