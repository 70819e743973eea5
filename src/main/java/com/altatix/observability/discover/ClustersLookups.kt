/*
 * Lists the directory's clusters, then looks up each one in its own async child of this scope,
 * with the gate's permits limiting how many lookups run at once.
 */
package com.altatix.observability.discover

import com.altatix.client.observability.DiscoveredCluster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Clusters query concurrently — one failing cluster never poisons the rest. */
internal suspend fun CoroutineScope.clustersLookups(
    discoverer: TraceDiscoverer,
    gate: Semaphore,
): List<DiscoveredCluster> {
    // If the listing fails, there are no clusters to query.
    val clusters = discoverer.attempt { clustersSource(discoverer) }.getOrElse { emptyList() }
    // awaitAll returns results in the listing's order.
    return clusters.map { async { clusterLookup(gate, discoverer, it) } }.awaitAll()
}
