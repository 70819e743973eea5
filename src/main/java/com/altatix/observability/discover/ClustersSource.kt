package com.altatix.observability.discover

/** The clusters known to the discoverer's directory. */
internal suspend fun clustersSource(discoverer: TraceDiscoverer): List<ClusterRef> =
    discoverer.directory.clusters()
