package com.altatix.observability.kube

import com.altatix.observability.ObservedSpan

/** A tracing backend family this module can read — one implementation per backend kind. */
interface TraceBackendReader {

    /** Service names, through [tunnel]. */
    suspend fun services(tunnel: TraceQueryTunnel): List<String>

    /** Spans for [service] between [fromMs] and [toMs], admitted by [scope]. */
    suspend fun read(
        tunnel: TraceQueryTunnel,
        service: String,
        fromMs: Long,
        toMs: Long,
        scope: KubeScope,
    ): Read

    data class Read(val spans: List<ObservedSpan>, val rejected: Int)

    companion object {
        /**
         * Matching is exact and case-sensitive. Any kind other than "jaeger" or "tempo" throws
         * IllegalArgumentException carrying the kind as its message.
         */
        fun of(kind: String): TraceBackendReader = when (kind) {
            "jaeger" -> JaegerReader()
            "tempo" -> TempoReader()
            else -> throw IllegalArgumentException(kind)
        }
    }
}
