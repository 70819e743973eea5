/*
 * Reads the dependency edges recorded for one capture from the folder's store; cancelling the
 * coroutine interrupts that blocking read.
 */
package com.altatix.observability

import com.altatix.client.observability.DependencyEdge
import kotlinx.coroutines.runInterruptible

internal class DefaultObservabilityDependencies(
  private val capture: String,
) {
  suspend operator fun invoke(folder: DefaultObservability.Folder): List<DependencyEdge> {
    return runInterruptible { folder.store.dependencies(capture) }
  }
}
