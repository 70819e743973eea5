/*
 * Starts a trace capture in a folder and returns its view. It builds the capture source, checks
 * the ID and references, and returns an existing matching view so that a repeated start changes
 * nothing. Otherwise it requires that no capture is active and begins a notifier work item. It
 * then records the capture in the folder store, opens the source with a CaptureAdmission that
 * holds the reference set and a FolderSpanSink, and publishes the capture as the active one. If
 * any step after the work item begins throws, startFailed undoes the setup and the error is
 * rethrown.
 */
package com.altatix.observability

import com.altatix.client.observability.CaptureView
import com.altatix.notification.Work
import com.altatix.observability.DefaultObservability.Capture
import com.altatix.observability.DefaultObservability.Folder
import com.altatix.observability.DefaultObservability.Launches
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class StartCaptureLambda(
    private val make: (Folder) -> CaptureSource,
    private val observability: DefaultObservability,
    private val id: String,
    private val root: String,
    private val target: String?,
    private val launches: Launches?
) : suspend (Folder) -> CaptureView {
    override suspend fun invoke(folder: Folder): CaptureView {
        val source = make(folder)
        // Parsing and printing back gives the canonical lowercase form, so the check below rejects
        // both unparsable IDs (null) and non-canonical spellings such as an uppercase UUID.
        val captureId = runCatching { UUID.fromString(id).toString() }.getOrNull()
        val references = source.sourceRefs
        // References must number 1 to 32, contain no duplicates, and each be non-blank and at most
        // 128 characters long.
        if (captureId != id || references.size !in 1..32 ||
            references.distinct().size != references.size ||
            references.any { it.isBlank() || it.length > 128 }
        ) throw ObservationRefusal(
            400,
            "Supply a capture UUID and 1–32 distinct source references."
        )
        // A view with this ID counts as the same capture only if its source kind matches and its
        // stored references equal the sorted request, so the request's order does not matter.
        with(observability) { folder.views() }.firstOrNull { it.id == id }?.let { existing ->
            if (existing.source != source.kind || existing.sourceRefs != references.sorted()) {
                throw ObservationRefusal(
                    409,
                    "This capture ID already belongs to another selection."
                )
            }
            return existing
        }
        // Only one capture may be active per observability instance at a time.
        if (observability.active != null) throw ObservationRefusal(
            409,
            "Stop the active capture first."
        )
        val work = observability.notifier.begin(Work("trace-capture", "Trace capture", root))
        val admission = CaptureAdmission(references.toSet(), FolderSpanSink(observability, folder, id))
        // Records whether the store entry was written, so startFailed knows whether it must also
        // undo that entry.
        var stored = false
        try {
            folder.store.start(id, source.kind, references, target)
            stored = true
            val input = source.open(admission)
            // When there are no launches, instrumentation defaults to false and the instrumented
            // value to null.
            observability.active = Capture(
                id, folder.root, input, admission, work, launches?.instrument ?: false, launches?.instrumented
            )
            folder.changed()
        } catch (throwable: Throwable) {
            // Undo the partial setup even when the caller has been cancelled.
            withContext(NonCancellable) { startFailed(admission, work, stored, folder, id) }
            throw throwable
        }
        // Reads the view list again so the returned view reflects the newly stored capture;
        // first() throws if the view is missing.
        return with(observability) { folder.views() }.first { it.id == id }
    }
}
