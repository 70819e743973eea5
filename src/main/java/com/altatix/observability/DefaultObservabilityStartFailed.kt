/*
 * Unwinds a failed capture start by revoking admission and failing the work, then discards stored
 * state only if this attempt created it.
 */
package com.altatix.observability

import com.altatix.notification.Running

internal suspend fun startFailed(
    admission: CaptureAdmission,
    work: Running,
    created: Boolean,
    folder: DefaultObservability.Folder,
    id: String,
) {
    admission.revoke()
    work.failed("Could not start trace capture.")
    if (created) folder.store.discardFailedStart(id)
}
