package com.altatix.observability.discover

import com.altatix.client.observability.DiscoveredAws
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Holds one permit from the gate while querying a single AWS connection. */
internal suspend fun awsConnectionLookup(
    gate: Semaphore,
    discoverer: TraceDiscoverer,
    connection: AwsTraceConnection,
): List<DiscoveredAws> = gate.withPermit { discoverer.aws(connection) }
