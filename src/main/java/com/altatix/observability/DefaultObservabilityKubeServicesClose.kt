/*
 * Closes the trace query tunnel on the IO dispatcher, so cancelling the caller interrupts a
 * blocking close.
 */
package com.altatix.observability

import com.altatix.observability.kube.TraceQueryTunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class DefaultObservabilityKubeServicesClose(
  private val tunnel: TraceQueryTunnel,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    runInterruptible(Dispatchers.IO) { tunnel.close() }
  }
}
