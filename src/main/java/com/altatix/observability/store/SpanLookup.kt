/*
 * Maps a JDBC ResultSet row to a SpanView through TraceStore's member extension spanView.
 */
package com.altatix.observability.store

import com.altatix.client.observability.SpanView

import java.sql.ResultSet

internal class SpanLookup(private val store: TraceStore) : (ResultSet) -> SpanView {
  override fun invoke(row: ResultSet) = with(store) { row.spanView() }
}
