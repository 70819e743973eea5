package com.altatix.observability.xray

import com.altatix.observability.ObservationRefusal

/** Opens an X-Ray connection by its name. */
interface XRayConnections {
    suspend fun open(connection: String): XRayConnection

    companion object {
        /** Refuses every open with a 501, for builds without X-Ray access. */
        val NONE: XRayConnections = object : XRayConnections {
            override suspend fun open(connection: String): XRayConnection {
                // Throws at open rather than returning a connection, so no query is ever
                // attempted.
                throw ObservationRefusal(501, "This build cannot reach AWS X-Ray.")
            }
        }
    }
}
