/*
 * Fetches one page of service summaries for a capture from the folder's store, with the blocking
 * call interrupted if the coroutine is cancelled.
 */
package com.altatix.observability

import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.ServiceSummary
import kotlinx.coroutines.runInterruptible

internal suspend fun servicesOf(
    folder: DefaultObservability.Folder,
    capture: String,
    after: String?,
): ObservationPage<ServiceSummary> = runInterruptible { folder.store.services(capture, after) }
