/*
 * Exposed mapping of the captures table; endedAt and target are nullable, while every other column
 * is required.
 */
package com.altatix.observability.store

import org.jetbrains.exposed.v1.core.Table

object Captures : Table("captures") {
  val id = text("id")
  val sourceKind = text("source")
  val startedAt = long("started_at")
  val endedAt = long("ended_at").nullable()
  val state = text("state")
  val rejected = long("rejected")
  val target = text("target").nullable()
}
