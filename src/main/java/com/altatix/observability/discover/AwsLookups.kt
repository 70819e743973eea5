package com.altatix.observability.discover

import com.altatix.client.observability.DiscoveredAws
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Queries every AWS connection concurrently; if the connections can't be listed, there are none. */
internal suspend fun CoroutineScope.awsLookups(
    discoverer: TraceDiscoverer,
    gate: Semaphore,
): List<DiscoveredAws> {
    val connections = discoverer.attempt { discoverer.directory.awsConnections() }.getOrElse { emptyList() }
    // Results keep the connections' order, and the gate caps how many lookups run at once, however
    // many connections exist.
    return connections.map { async { awsConnectionLookup(gate, discoverer, it) } }.awaitAll().flatten()
}
