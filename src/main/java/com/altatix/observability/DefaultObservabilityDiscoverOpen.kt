/*
 * Returns the folder's root path unchanged as the location to open.
 */
package com.altatix.observability

import java.nio.file.Path

internal class DefaultObservabilityDiscoverOpen() {
  suspend operator fun invoke(folder: DefaultObservability.Folder): Path {
    return folder.root
  }
}
