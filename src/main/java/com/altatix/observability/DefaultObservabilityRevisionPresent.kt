/*
 * True for any non-null revision, including 0; false only for null.
 */
package com.altatix.observability

internal class DefaultObservabilityRevisionPresent() {
  suspend operator fun invoke(revision: Long?): Boolean {
    return revision != null
  }
}
