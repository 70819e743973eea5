/*
 * Lists operation summaries for one service, scoped to a capture and source reference.
 */
package com.altatix.observability

import com.altatix.client.observability.OperationSummary
import kotlinx.coroutines.runInterruptible

internal class DefaultObservabilityOperations(
  private val capture: String,
  private val sourceRef: String,
  private val service: String,
) {
  suspend operator fun invoke(folder: DefaultObservability.Folder): List<OperationSummary> {
    // The store call blocks, so it runs interruptibly and coroutine cancellation interrupts the
    // read.
    return runInterruptible { folder.store.operations(capture, sourceRef, service) }
  }
}
