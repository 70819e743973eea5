package com.altatix.observability

/**
 * Takes the folder only to match the per-folder signature; reads nothing from it.
 */
private fun startFolder(folder: DefaultObservability.Folder) {
    // Nothing to do for the folder itself.
}
