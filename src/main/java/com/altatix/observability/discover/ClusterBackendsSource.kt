package com.altatix.observability.discover

import com.altatix.client.observability.KubeTraceBackend

/** The trace backends of this cluster's context and profile, as the tunnels report them. */
internal suspend fun clusterBackendsSource(discoverer: TraceDiscoverer, cluster: ClusterRef): List<KubeTraceBackend> =
    discoverer.tunnels.backends(cluster.context, cluster.profile)
