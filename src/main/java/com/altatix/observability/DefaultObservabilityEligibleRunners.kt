/*
 * Looks up eligible runner names for a root given as a path string.
 */
package com.altatix.observability

import java.nio.file.Path

private suspend fun DefaultObservability.eligibleRunnerNames(root: String): Set<String> =
    eligibleRunners(Path.of(root))
