/*
 * Orders dependency edges by calls, largest first, because b and a are swapped in compareValues.
 */
package com.altatix.observability.store

import com.altatix.client.observability.DependencyEdge

import java.util.Comparator

class DependencyCallsDescending : Comparator<DependencyEdge> {
  override fun compare(a: DependencyEdge, b: DependencyEdge) = compareValues(b.calls, a.calls)
}
