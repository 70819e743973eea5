/*
 * Reads one reference's timeline for a service from the folder store, split into the given number
 * of buckets. The blocking store call runs interruptibly, so cancelling the coroutine interrupts
 * it.
 */
package com.altatix.observability

import com.altatix.client.observability.Timeline
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

private class TimelineLookup(
    private val id: String,
    private val ref: String,
    private val service: String,
    private val buckets: Int
) : suspend (Folder) -> Timeline {
    override suspend fun invoke(folder: Folder) =
        runInterruptible { folder.store.timeline(id, ref, service, buckets) }
}
