package com.altatix.observability.kube

/** A live route to a backend inside the cluster. */
interface TraceQueryTunnel : AutoCloseable {
    /** GET [pathAndQuery] with the given [accept] type and return the body. */
    suspend fun get(pathAndQuery: String, accept: String): ByteArray
}
