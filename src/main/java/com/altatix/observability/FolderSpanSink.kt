/*
 * Writes incoming span batches into one folder's store on the IO dispatcher and notifies the
 * folder after each append that completes.
 */
package com.altatix.observability

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class FolderSpanSink(
    private val observability: DefaultObservability,
    private val folder: DefaultObservability.Folder,
    private val id: String,
) : SpanSink {
    override suspend fun accept(sourceRef: String, batch: SpanBatch): Int {
        return runInterruptible(Dispatchers.IO) {
            // Refuses with 410 before appending once the current root no longer matches this
            // folder's root.
            if (observability.currentRoot() != folder.root) throw ObservationRefusal(410, "Workspace closed.")
            val accepted = folder.store.append(id, sourceRef, batch)
            folder.changed()
            accepted
        }
    }
}
