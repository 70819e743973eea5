/*
 * Orders operation summaries by count, largest first; swapping a and b reverses compareValues'
 * ascending order.
 */
package com.altatix.observability.store

import com.altatix.client.observability.OperationSummary

import java.util.Comparator

class OperationCountDescending : Comparator<OperationSummary> {
  override fun compare(a: OperationSummary, b: OperationSummary) = compareValues(b.count, a.count)
}
