/*
 * Adds fromSourceRef as a tie-breaker to a wrapped edge comparator: a nonzero result from that
 * comparator wins, otherwise edges order by fromSourceRef ascending.
 */
package com.altatix.observability.store

import com.altatix.client.observability.DependencyEdge

import java.util.Comparator

class ThenByFromSourceRef(
  private val previousComparator: Comparator<DependencyEdge>,
) : Comparator<DependencyEdge> {
  override fun compare(a: DependencyEdge, b: DependencyEdge): Int {
    val previousCompare = previousComparator.compare(a, b)
    return if (previousCompare != 0) previousCompare else compareValues(a.fromSourceRef, b.fromSourceRef)
  }
}
