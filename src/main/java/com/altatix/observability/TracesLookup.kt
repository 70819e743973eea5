/*
 * Fetches a page of trace summaries that match the query for a capture from the folder store. The
 * blocking read runs interruptibly, so cancelling the coroutine interrupts the waiting store call.
 */
package com.altatix.observability

import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.TraceSummary
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

internal class TracesLookup(
    private val id: String,
    private val query: TraceQuery
) : suspend (Folder) -> ObservationPage<TraceSummary> {
    override suspend fun invoke(folder: Folder) =
        runInterruptible { folder.store.traces(id, query) }
}
