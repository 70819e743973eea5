/*
 * Adds a kind tie-breaker to a summary comparator; for example, two summaries with equal count
 * under OperationCountDescending fall back to ascending kind.
 */
package com.altatix.observability.store

import com.altatix.client.observability.OperationSummary

import java.util.Comparator

class ThenByKind(
  private val previousComparator: Comparator<OperationSummary>,
) : Comparator<OperationSummary> {
  override fun compare(a: OperationSummary, b: OperationSummary): Int {
    val previousCompare = previousComparator.compare(a, b)
    return if (previousCompare != 0) previousCompare else compareValues(a.kind, b.kind)
  }
}
