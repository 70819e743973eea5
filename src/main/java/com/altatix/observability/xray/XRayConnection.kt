package com.altatix.observability.xray

import com.altatix.client.observability.XRayService

/** An open X-Ray connection; each call names the region it queries. */
interface XRayConnection : AutoCloseable {
    /**
     * Pass null as next for the first page, then the token from each returned page.
     */
    suspend fun summaries(
        region: String,
        fromMs: Long,
        toMs: Long,
        filter: String?,
        next: String?,
    ): XRaySummaries

    suspend fun traces(region: String, ids: List<String>): List<XRayDocument>

    suspend fun services(region: String, fromMs: Long, toMs: Long): List<XRayService>
}
