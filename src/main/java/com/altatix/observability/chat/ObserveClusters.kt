package com.altatix.observability.chat

import com.altatix.client.response.kube.KubeContextResponse

/**
 * How [ObserveAccess] reaches the clusters.
 */
interface ObserveClusters {
    /**
     * Kube contexts reachable through these clusters.
     */
    suspend fun contexts(): List<KubeContextResponse>

    /** A recognizable refusal rendered as one fact, or null for anything else. */
    fun unreadable(failure: Exception): String?
}
