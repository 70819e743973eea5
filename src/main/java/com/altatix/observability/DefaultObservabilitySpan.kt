/*
 * Reads one span of a trace from the folder's store, passing the nullable snapshot through, inside
 * a cancellation-interruptible call.
 */
package com.altatix.observability

import com.altatix.client.observability.SpanView
import kotlinx.coroutines.runInterruptible

private suspend fun spanOf(
    folder: DefaultObservability.Folder,
    capture: String,
    trace: String,
    span: String,
    snapshot: String?,
): SpanView =
    runInterruptible { folder.store.span(capture, trace, span, snapshot) }
