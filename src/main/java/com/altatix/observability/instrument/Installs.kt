/*
 * Runs an instrumentation install with at most one install at a time. A mutex serializes callers,
 * a readiness check skips installs that are already done, and the notifier's work handle records
 * whether the install finished, was cancelled or failed.
 */
package com.altatix.observability.instrument

import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.observability.ObservationRefusal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Installs(
    private val notifier: Notifier,
    private val label: String,
) {
    private val lock = Mutex()

    suspend fun run(
        root: String?,
        ready: suspend () -> Boolean,
        work: suspend () -> Unit,
    ) {
        lock.withLock {
            // Checked inside the lock, so a caller that waited behind a finished install returns
            // without redoing it.
            if (ready()) return
            val running =
                notifier.begin(Work(kind = "instrumentation-install", label = "$label instrumentation", root = root))
            try {
                work()
                running.done("Installed for trace captures.")
            } catch (caught: CancellationException) {
                running.cancelled()
                throw caught
            } catch (refusal: ObservationRefusal) {
                running.failed(refusal.message)
                throw refusal
            } catch (caught: Exception) {
                // Any other error is reported with a message from FailureReason.of and rethrown as
                // a 502 refusal.
                val told = FailureReason.of(caught, "Could not install tracing for $label. Try again.")
                running.failed(told)
                throw ObservationRefusal(502, told)
            }
        }
    }
}
