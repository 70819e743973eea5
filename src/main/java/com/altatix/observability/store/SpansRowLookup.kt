/*
 * Does the same as SpanLookup: it hands each ResultSet row to the store's spanView extension.
 */
package com.altatix.observability.store

import com.altatix.client.observability.SpanView

import java.sql.ResultSet

internal class SpansRowLookup(private val store: TraceStore) : (ResultSet) -> SpanView {
  override fun invoke(row: ResultSet) = with(store) { row.spanView() }
}
