package com.altatix.observability.discover

import com.altatix.client.observability.DiscoveredCluster
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Queries one cluster's backends while holding a permit from the gate; a failure yields the
 * cluster with no backends and the failure's reason.
 */
internal suspend fun clusterLookup(
    gate: Semaphore,
    discoverer: TraceDiscoverer,
    ref: ClusterRef,
): DiscoveredCluster = gate.withPermit {
    // Turning a failure into a value keeps it from reaching awaitAll, so this cluster still
    // appears in the result, carrying its context and reason.
    discoverer.attempt { clusterBackendsSource(discoverer, ref) }.fold(
        onSuccess = { DiscoveredCluster(ref.context, it, ref.profile) },
        onFailure = { DiscoveredCluster(ref.context, emptyList(), ref.profile, discoverer.reason(it)) }
    )
}
