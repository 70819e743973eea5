/*
 * Lists trace points for one service, scoped to a capture and source reference.
 */
package com.altatix.observability

import com.altatix.client.observability.TracePoint
import kotlinx.coroutines.runInterruptible

internal class DefaultObservabilityPoints(
  private val capture: String,
  private val sourceRef: String,
  private val service: String,
) {
  suspend operator fun invoke(folder: DefaultObservability.Folder): List<TracePoint> {
    // The blocking store read runs interruptibly, so cancelling the coroutine interrupts it.
    return runInterruptible { folder.store.points(capture, sourceRef, service) }
  }
}
