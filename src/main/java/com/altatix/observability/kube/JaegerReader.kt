package com.altatix.observability.kube

import com.altatix.client.Json
import com.altatix.observability.ObservedSpan
import com.altatix.observability.otlp.TraceDecoder
import tools.jackson.databind.JsonNode
import java.net.URLEncoder

/**
 * Reads traces from a Jaeger query API through the [TraceQueryTunnel]. Spans carry `processID`
 * indirecting into the trace's processes, the parent is a `CHILD_OF` reference, and tags are
 * `{key,type,value}` records. Time boundaries are in microseconds.
 */
class JaegerReader : TraceBackendReader {
    /** Trace keys already counted, so an overlapping re-read does not count their rejections again. */
    private val counted = HashSet<String>()

    override suspend fun services(tunnel: TraceQueryTunnel): List<String> {
        val body = tunnel.get("/api/services", JSON)
        // Non-scalar entries are dropped; names are deduplicated and sorted.
        return Json.mapper.readTree(body).path("data")
            .mapNotNull { it.text() }
            .distinct()
            .sorted()
    }

    override suspend fun read(
        tunnel: TraceQueryTunnel,
        service: String,
        fromMs: Long,
        toMs: Long,
        scope: KubeScope,
    ): TraceBackendReader.Read {
        // Jaeger takes microseconds; fromMs 1500 becomes start=1500000.
        val path =
            "/api/traces?service=${URLEncoder.encode(service, Charsets.UTF_8)}" +
                "&start=${fromMs * 1000}&end=${toMs * 1000}&limit=$LIMIT"
        val reads = traces(tunnel.get(path, JSON), scope)
        // Spans return on every read, but a trace's rejections count only when its key is first
        // seen.
        return TraceBackendReader.Read(
            reads.flatMap { it.spans },
            reads.filter { counted.add(it.key) }.sumOf { it.rejected },
        )
    }

    /**
     * One Jaeger trace's contribution: its admitted spans keyed by normalized trace id, with the count
     * of malformed spans rejected.
     */
    private class TraceRead(val key: String, val spans: List<ObservedSpan>, val rejected: Int)

    companion object {
        private const val JSON = "application/json"

        /** Maximum number of traces requested per `/api/traces` read. */
        const val LIMIT = 200

        private val KINDS = setOf("SERVER", "CLIENT", "PRODUCER", "CONSUMER", "INTERNAL")

        private val HEX = Regex("[0-9a-f]+")

        /** Parses a Jaeger `/api/traces` response body, keeping only spans the scope admits. */
        fun decode(body: ByteArray, scope: KubeScope): TraceBackendReader.Read {
            val reads = traces(body, scope)
            return TraceBackendReader.Read(
                reads.flatMap { it.spans },
                reads.sumOf { it.rejected },
            )
        }

        /** Decodes a `/api/traces` body trace by trace, keeping each trace's admitted spans and rejection count. */
        private fun traces(body: ByteArray, scope: KubeScope): List<TraceRead> =
            Json.mapper.readTree(body).path("data").mapIndexed { position, trace ->
                val spans = ArrayList<ObservedSpan>()
                var rejected = 0
                val processes = trace.path("processes")
                for (span in trace.path("spans")) {
                    // Falls back to an inline process object when processID is absent or
                    // unmatched.
                    val process = span.path("processID").text()?.let { processes.get(it) } ?: span["process"]
                    val processTags = tags(process?.path("tags"))
                    // Out-of-scope spans are skipped and never count as rejected.
                    if (!scope.admits { processTags[it] }) continue
                    val serviceName = process?.path("serviceName").text().orEmpty()
                    val observed = span(span, serviceName)
                    if (observed == null) rejected++ else spans += observed
                }
                // A trace without a traceID is keyed by its position in the response.
                val traceId = trace.path("traceID").text()
                // Trimming leading zeroes lets "00ab12" and "ab12" share one key.
                val key = if (traceId != null) traceId.lowercase().trimStart('0') else "#$position"
                TraceRead(key, spans, rejected)
            }

        /** One span, or null when its ids or times are malformed. */
        private fun span(span: JsonNode, serviceName: String): ObservedSpan? {
            val traceId = id(span.path("traceID").text(), 32) ?: return null
            val spanId = id(span.path("spanID").text(), 16) ?: return null
            // A CHILD_OF reference gives the parent; otherwise a non-zero parentSpanID does. A root
            // span carries neither.
            val parentId =
                when {
                    // The first CHILD_OF reference decides; a malformed spanID there rejects the
                    // span instead of falling back to parentSpanID.
                    span.path("references").firstOrNull { it.path("refType").text() == "CHILD_OF" }
                        ?.path("spanID")?.text() != null ->
                        id(span.path("references").first { it.path("refType").text() == "CHILD_OF" }
                            .path("spanID").text(), 16) ?: return null
                    // An all-zero parentSpanID marks a root; id() would reject it.
                    span.path("parentSpanID").text()?.takeIf { !it.all { c -> c == '0' } } != null ->
                        id(span.path("parentSpanID").text(), 16) ?: return null
                    else -> null
                }
            // Numeric and string values both parse; fractional or non-numeric ones reject the
            // span.
            val startMicros = span.path("startTime").text()?.toLongOrNull() ?: return null
            val durationMicros = span.path("duration").text()?.toLongOrNull() ?: return null
            // The last bound keeps the end, scaled to nanoseconds, from overflowing a Long.
            if (spanId == parentId || startMicros <= 0 || durationMicros < 0 ||
                startMicros > Long.MAX_VALUE / 1_000 - durationMicros
            ) {
                return null
            }
            val attributes = tags(span.path("tags"))
            // Case-insensitive, so "server" becomes "SERVER"; unknown kinds become UNSPECIFIED.
            val kind = attributes["span.kind"]?.uppercase()?.takeIf { it in KINDS } ?: "UNSPECIFIED"
            val status =
                when {
                    // An error tag of "true" wins over an OK status code.
                    attributes["error"] == "true" || attributes["otel.status_code"] == "ERROR" -> "ERROR"
                    attributes["otel.status_code"] == "OK" -> "OK"
                    else -> "UNSET"
                }
            val operation = span.path("operationName").text().orEmpty()
            // Times become nanoseconds: start 5 µs, duration 3 µs gives 5000 to 8000.
            return ObservedSpan(
                traceId,
                spanId,
                parentId,
                TraceDecoder.label(serviceName, "unknown"),
                TraceDecoder.operation(operation, { attributes[it] }, attributes.keys.any { it.startsWith("db.") }),
                kind,
                status,
                startMicros * 1_000,
                (startMicros + durationMicros) * 1_000,
            )
        }

        /** Jaeger's flat `[{key,type,value}]` tag list as a map. */
        private fun tags(node: JsonNode?): Map<String, String> =
            node?.mapNotNull {
                val key = it.path("key").text()
                val value = it.path("value").text()
                // A missing or non-scalar key or value drops the entry; a repeated key keeps its
                // last value.
                if (key != null && value != null) key to value else null
            }?.toMap().orEmpty()

        /** Normalizes a hex id to its canonical textual width (leading zeroes restored). */
        private fun id(value: String?, width: Int): String? {
            val raw = value?.lowercase() ?: return null
            // "abc" at width 16 becomes thirteen zeroes then "abc"; longer or non-hex ids are
            // rejected.
            if (raw.isEmpty() || raw.length > width || !HEX.matches(raw)) return null
            // An all-zero id counts as malformed.
            if (raw.all { it == '0' }) return null
            return raw.padStart(width, '0')
        }
    }
}
