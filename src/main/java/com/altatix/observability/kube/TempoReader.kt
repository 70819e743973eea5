package com.altatix.observability.kube

import com.altatix.client.Json
import com.altatix.observability.ObservedSpan
import com.altatix.observability.otlp.TraceDecoder
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import tools.jackson.databind.JsonNode
import java.net.URLEncoder
import java.util.HashSet
import java.util.concurrent.CancellationException

/**
 * Pull-based [TraceBackendReader] for Grafana Tempo, over Tempo's query REST API reached
 * through a [TraceQueryTunnel].
 *
 * Discovery is a search on `/api/search` for the service, then
 * `GET /api/traces/<id>` (protobuf) for each matching trace; the body is an
 * `ExportTraceServiceRequest`, so it decodes through [TraceDecoder] after the
 * resources are passed through the [KubeScope] gate.
 *
 * [services] lists values via `/api/v2/search/tag/{tag}/values`, falls back to
 * `/api/search/tag/{tag}/values`, then to the root-service names of recent traces.
 * An empty list means Tempo answered but listed no names. It throws only when no
 * listing path answered, so "Tempo has nothing" stays distinguishable from "the read
 * failed".
 *
 * Trace ids already decoded are remembered in this reader, so a trace that later windows
 * return again has its rejections counted once. Its spans are pulled again, since it may still
 * be receiving spans.
 */
public class TempoReader(private val now: () -> Long = { System.currentTimeMillis() }) : TraceBackendReader {
    private val counted = HashSet<String>() // padded 32-hex trace ids whose rejections were counted

    override suspend fun services(tunnel: TraceQueryTunnel): List<String> {
        // Seconds, plus one so the current second is inside the window; e.g. now() =
        // 1_700_000_000_500 gives end = 1_700_000_001 and start = 1_699_913_601.
        val end = now() / 1000 + 1
        val window = "start=${end - SERVICES_WINDOW_S}&end=$end"
        // Each candidate is tried on its own; the first that both answers and lists a
        // real name wins, and only when none answers do we surface the failure.
        val listers =
            listOf(
                // v2 tag-values answer (`{"tagValues": [{"type","value"}, ...]}`)
                "/api/v2/search/tag/resource.service.name/values?$window" to
                    { tree: JsonNode -> tree.path("tagValues").mapNotNull { it.path("value").text() } },
                // v1 tag-values answer (`{"tagValues": ["a", ...]}`)
                "/api/search/tag/service.name/values?$window" to
                    { tree: JsonNode -> tree.path("tagValues").mapNotNull { it.text() } },
                // Last resort: root-service names of recent traces
                "/api/search?$window&limit=$LIMIT" to
                    { tree: JsonNode -> tree.path("traces").mapNotNull { it.path("rootServiceName").text() } },
            )
        var failure: Exception? = null
        var asked = false
        for ((path, extract) in listers) {
            try {
                val tree = Json.mapper.readTree(tunnel.get(path, JSON))
                // Placeholder root-service name of a trace whose root span is missing
                val names =
                    extract(tree).filter { it.isNotBlank() && it != "<root span not yet received>" }
                asked = true
                if (names.isNotEmpty()) {
                    // Deduplicated and sorted so the result does not depend on which lister
                    // answered or on Tempo's ordering.
                    return names.distinct().sorted()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = e
            }
        }
        // asked is set only after a body parsed and extracted, so an empty answer from any lister
        // returns an empty list even if other listers failed.
        if (!asked && failure != null) throw failure
        return emptyList()
    }

    override suspend fun read(
        tunnel: TraceQueryTunnel,
        service: String,
        fromMs: Long,
        toMs: Long,
        scope: KubeScope,
    ): TraceBackendReader.Read {
        // Start rounds down and end rounds up to whole seconds, so the window never shrinks; e.g.
        // fromMs = 1500 and toMs = 2001 give start=1&end=3.
        val window = "start=${fromMs / 1000}&end=${(toMs + 999) / 1000}&limit=$LIMIT"
        val hits =
            // TraceQL search first, filtered on the resource-scoped service name.
            runCatching {
                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled; a"b becomes a\"b inside the TraceQL string.
                val q = URLEncoder.encode(
                    "{resource.service.name=\"${
                        service.replace("\\", "\\\\").replace("\"", "\\\"")
                    }\"}",
                    Charsets.UTF_8,
                )
                Json.mapper.readTree(tunnel.get("/api/search?q=$q&$window", JSON))
            }.recoverCatching {
                // runCatching also catches Errors and cancellation; those are rethrown so only
                // ordinary failures reach the tags= fallback.
                if (it !is Exception || it is CancellationException) throw it
                // tags= search as the fallback: a name with whitespace, a quote or '='
                // is wrapped in quotes.
                val value =
                    if (service.any { c -> c.isWhitespace() || c == '"' || c == '=' }) {
                        "\"${service.replace("\"", "\\\"")}\""
                    } else {
                        service
                    }
                val tags = URLEncoder.encode("service.name=$value", Charsets.UTF_8)
                Json.mapper.readTree(tunnel.get("/api/search?tags=$tags&$window", JSON))
            }.getOrThrow()
        // Only hex ids of up to 32 chars are used to build the trace path.
        val candidates =
            hits.path("traces").mapNotNull { it.path("traceID").text()?.lowercase() }.filter {
                it.matches(ID)
            }
        val spans = ArrayList<ObservedSpan>()
        var rejected = 0
        var failure: Exception? = null
        val pulled = HashSet<String>() // padded 32-hex trace ids pulled by this read
        for (id in candidates) {
            // Ids are compared zero-padded to 32 chars, so one trace returned with and without
            // leading zeros is pulled once.
            val padded = id.padStart(32, '0')
            if (padded in pulled) continue
            try {
                val body = tunnel.get("/api/traces/$id", PROTOBUF)
                val read = decode(body, scope)
                spans += read.spans
                if (counted.add(padded)) rejected += read.rejected
                // Remembered only once decoded, so a failed fetch is tried again if this read lists it again
                pulled += padded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the first failure is kept; later ones are dropped.
                failure = failure ?: e
            }
        }
        // A failure surfaces only when nothing came back at all; any decoded or rejected span
        // means a partial result is returned instead.
        if (spans.isEmpty() && rejected == 0 && failure != null) throw failure
        return TraceBackendReader.Read(spans, rejected)
    }

    companion object {
        /** Trace count requested from `/api/search`. */
        const val LIMIT = 200

        /** Look-back of the service listing: one day. */
        private const val SERVICES_WINDOW_S = 86_400L

        private const val JSON = "application/json"
        private const val PROTOBUF = "application/protobuf"

        /**
         * Lowercase only, so ids are lowercased before matching; matches() requires the whole id
         * to fit.
         */
        private val ID = Regex("[0-9a-f]{1,32}")

        /**
         * Decode one Tempo trace body, dropping (by resource) anything the [scope]
         * does not admit before it is decoded.
         */
        fun decode(body: ByteArray, scope: KubeScope): TraceBackendReader.Read {
            // A malformed body throws here, and read() records it as a failure for that id, which
            // stays unfetched.
            val request = ExportTraceServiceRequest.parseFrom(body)
            val kept =
                request.resourceSpansList.filter { resource ->
                    scope.admits { key ->
                        resource.resource.attributesList.firstOrNull { it.key == key }?.value?.stringValue
                    }
                }
            // Only the admitted resources are decoded.
            val batch =
                TraceDecoder.decode(
                    request.toBuilder().clearResourceSpans().addAllResourceSpans(kept).build()
                )
            return TraceBackendReader.Read(batch.spans, batch.rejected)
        }
    }
}
