/*
 * Closes an opened XRay connection on the IO dispatcher, interruptibly, so cancellation interrupts
 * a blocked close. The scope argument is not used.
 */
package com.altatix.observability

import com.altatix.observability.xray.XRayConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private class XrayServicesClose(private val opened: XRayConnection) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) = runInterruptible(Dispatchers.IO) { opened.close() }
}
