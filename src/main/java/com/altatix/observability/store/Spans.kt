/*
 * Exposed mapping of the spans table; each row points to a capture and a source ref, and a null
 * parentId lets a span have no parent.
 */
package com.altatix.observability.store

import org.jetbrains.exposed.v1.core.Table

object Spans : Table("spans") {
  val seq = long("seq")
  val capture = text("capture")
  val sourceRef = text("source_ref")
  val traceId = text("trace_id")
  val spanId = text("span_id")
  val parentId = text("parent_id").nullable()
  val service = text("service")
  val operation = text("operation")
  val kind = text("kind")
  val status = text("status")
  /**
   * Start and end times are stored as long nanosecond values.
   */
  val startNs = long("start_ns")
  val endNs = long("end_ns")
}
