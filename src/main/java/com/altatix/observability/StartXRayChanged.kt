/*
 * Wraps a folder's changed() call as a no-argument function.
 */
package com.altatix.observability

import com.altatix.observability.DefaultObservability.Folder

private class StartXRayChanged(private val target: Folder) : () -> Unit {
    override fun invoke() = target.changed()
}
