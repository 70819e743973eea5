/*
 * Kube backends step for a folder that does no work and returns immediately.
 */
package com.altatix.observability

internal class DefaultObservabilityKubeBackends() {
  suspend operator fun invoke(folder: DefaultObservability.Folder) {
    // Nothing to do.
  }
}
