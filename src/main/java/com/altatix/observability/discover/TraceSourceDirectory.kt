/*
 * Declares suspending lookups for trace sources: runners found under a root path, clusters, and
 * AWS connections.
 */
package com.altatix.observability.discover

import com.altatix.client.observability.DiscoveredRunner
import java.nio.file.Path

interface TraceSourceDirectory {
    suspend fun runners(root: Path): List<DiscoveredRunner>

    suspend fun clusters(): List<ClusterRef>

    suspend fun awsConnections(): List<AwsTraceConnection>

    companion object {
        // Answers every query with an empty list, whatever root is passed.
        val NONE: TraceSourceDirectory = object : TraceSourceDirectory {
            override suspend fun runners(root: Path) = emptyList<DiscoveredRunner>()

            override suspend fun clusters() = emptyList<ClusterRef>()

            override suspend fun awsConnections() = emptyList<AwsTraceConnection>()
        }
    }
}
