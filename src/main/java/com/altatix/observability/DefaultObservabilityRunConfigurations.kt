/*
 * Always yields an empty list of run configurations, whatever path is given.
 */
package com.altatix.observability

import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Path

internal class DefaultObservabilityRunConfigurations() {
  suspend operator fun invoke(path: Path): List<RunConfigurationResponse> {
    return emptyList()
  }
}
