/*
 * Holds one span: trace, span and optional parent ids, service, operation, kind, status and
 * nanosecond bounds.
 */
package com.altatix.observability

data class ObservedSpan(
    val traceId: String,
    val spanId: String,
    val parentId: String?,
    val service: String,
    val operation: String,
    val kind: String,
    val status: String,
    val startNs: Long,
    val endNs: Long,
)
