/*
 * Exposed table mapping for capture_sources, where each row pairs a capture with a source
 * reference.
 */
package com.altatix.observability.store

import org.jetbrains.exposed.v1.core.Table

object CaptureSources : Table("capture_sources") {
  val capture = text("capture")
  val sourceRef = text("source_ref")
}
