/*
 * Declares how a cluster's trace backends are found and reached. A caller lists backends for a
 * context and profile, then passes one of them to open to get a TraceQueryTunnel. diagnose refuses
 * with a 501 unless an implementation overrides it.
 */
package com.altatix.observability.kube

import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.observability.ObservationRefusal

interface TraceQueryTunnels {

    suspend fun backends(context: String, profile: String?): List<KubeTraceBackend>

    suspend fun open(context: String, profile: String?, backend: KubeTraceBackend): TraceQueryTunnel

    /** Why nothing is connected. Refused unless an implementation overrides it. */
    suspend fun diagnose(
        context: String,
        profile: String?,
        namespace: String?,
        kind: String?,
        name: String?,
    ): KubeTracingDiagnosis = throw ObservationRefusal(501, "This build cannot read Kubernetes.")

    companion object {
        /** A build that cannot reach a cluster at all. */
        val NONE = object : TraceQueryTunnels {
            // NONE throws a 501 ObservationRefusal from backends and open and keeps the refusing
            // default diagnose, so every call on it throws.
            private fun refuse(): Nothing =
                throw ObservationRefusal(501, "This build cannot reach Kubernetes.")

            override suspend fun backends(context: String, profile: String?): List<KubeTraceBackend> = refuse()
            override suspend fun open(
                context: String,
                profile: String?,
                backend: KubeTraceBackend,
            ): TraceQueryTunnel = refuse()
        }
    }
}
