/*
 * Reads one page of a trace's spans from the folder's store, passing the nullable after value
 * through, inside a cancellation-interruptible call.
 */
package com.altatix.observability

import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.SpanView
import kotlinx.coroutines.runInterruptible

internal suspend fun spansOf(
    folder: DefaultObservability.Folder,
    capture: String,
    trace: String,
    after: String?,
): ObservationPage<SpanView> = runInterruptible { folder.store.spans(capture, trace, after) }
