/*
 * A suspend function over a folder that does nothing when invoked.
 */
package com.altatix.observability

import com.altatix.observability.DefaultObservability.Folder

private class XrayServicesEmpty : suspend (Folder) -> Unit {
    override suspend operator fun invoke(folder: Folder) {
    }
}
