package com.altatix.observability.xray

import com.altatix.client.Json
import com.altatix.observability.ObservedSpan
import com.altatix.observability.kube.text
import com.altatix.observability.otlp.TraceDecoder
import java.math.BigDecimal
import java.math.RoundingMode
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectReader

/** Decodes the raw JSON segment documents X-Ray returns into normalized spans. */
object XRayDecoder {
    // USE_BIG_DECIMAL_FOR_FLOATS: X-Ray sends fractional epoch seconds; reading them as
    // BigDecimal keeps the nanosecond precision that a Double would lose.
    private val reader = Json.mapper.readerFor(JsonNode::class.java)
        .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
    /**
     * Matches "1-" plus 8 hex time digits, a dash and 24 random hex digits.
     */
    private val TRACE = Regex("1-([0-9a-f]{8})-([0-9a-f]{24})")
    private val SPAN = Regex("[0-9a-f]{16}")
    private val CLIENT = setOf("remote", "aws")

    // 2^63 / 1e9: the largest whole-second value whose nanosecond form still fits a
    // signed 64-bit, so a corrupt boundary cannot silently wrap to a wrong epoch.
    private val MAX_SECONDS = BigDecimal.valueOf(Long.MAX_VALUE / 1_000_000_000L)

    data class Trace(
        val spans: List<ObservedSpan>,
        val rejected: Int,
        val complete: Boolean,
        val services: Set<String>,
    )

    /** Joins X-Ray's time and random parts into a 32-hex id; an all-zero id is rejected. */
    fun traceId(s: String?): String? {
        // Lowercasing first lets uppercase hex match; "1-0000000A-" followed by 24 hex digits
        // becomes "0000000a" plus those 24 digits.
        val matched = TRACE.matchEntire(s?.lowercase() ?: return null) ?: return null
        val joined = "${matched.groupValues[1]}${matched.groupValues[2]}"
        return joined.takeIf { it.any { c -> c != '0' } }
    }

    /** Decodes one trace's segment documents into spans, counting the ones it rejects. */
    fun decode(trace: XRayDocument): Trace {
        val spans = ArrayList<ObservedSpan>()
        var rejected = 0
        var complete = true
        val services = LinkedHashSet<String>()
        // A document that fails to parse becomes null and is counted once as rejected below.
        val docs = trace.segments.map { runCatching { reader.readValue<JsonNode>(it) }.getOrNull() }
        // Maps every id inside a segment to that segment's service, for subsegments sent on their own.
        val owners = HashMap<String, String>()
        for (doc in docs) {
            // Standalone subsegments own no service, so only whole segments name services and
            // owners.
            if (doc == null || doc.path("type").text() == "subsegment") continue
            val service = service(doc)
            doc.path("name").text()?.let { services += it }
            collect(doc) { owners[it] = service }
        }

        fun visit(node: JsonNode, traceId: String, parent: String?, service: String, segment: Boolean) {
            // An open or unfinished node marks the trace incomplete but is not counted as
            // rejected; its subtree is skipped.
            if (node.path("in_progress").asBoolean(false) || node.get("end_time") == null) {
                complete = false
                return
            }
            val span = span(node, traceId, parent, service, segment)
            if (span == null) {
                // The children are never visited, so the whole subtree counts as rejected.
                rejected += size(node)
                return
            }
            spans += span
            node.path("subsegments").forEach { visit(it, traceId, span.spanId, service, false) }
        }

        for (doc in docs) {
            if (doc == null) { rejected += 1; continue }
            // The document's own trace_id wins; the outer trace id is only a fallback.
            val traceId = traceId(doc.path("trace_id").text() ?: trace.id)
            if (traceId == null) { rejected += size(doc); continue }
            val subsegment = doc.path("type").text() == "subsegment"
            // A subsegment sent alone takes its service from the segment owning its parent.
            val parent = doc.path("parent_id").text()
            if (parent != null && !SPAN.matches(parent)) { rejected += size(doc); continue }
            // A null or unknown parent leaves the subsegment with the service "unknown".
            val service = if (subsegment) owners[parent] ?: "unknown" else service(doc)
            visit(doc, traceId, parent, service, !subsegment)
        }
        return Trace(spans, rejected, complete, services)
    }

    private fun span(
        node: JsonNode,
        traceId: String,
        parent: String?,
        service: String,
        segment: Boolean,
    ): ObservedSpan? {
        // The id must be 16 hex digits and not all zeros.
        val own = node.path("id").text()?.lowercase()?.takeIf { SPAN.matches(it) && it.any { c -> c != '0' } } ?: return null
        // An id naming itself as its parent is rejected rather than emitted as a span.
        if (own == parent) return null
        val start = nanos(node.get("start_time")) ?: return null
        val end = nanos(node.get("end_time")) ?: return null
        // A zero-length span (end equal to start) is kept.
        if (start <= 0 || end < start) return null
        val kind = when {
            segment -> "SERVER"
            node.path("namespace").text() in CLIENT -> "CLIENT"
            else -> "INTERNAL"
        }
        // Any one of fault, error or throttle marks the span as ERROR.
        val failed = listOf("fault", "error", "throttle").any { node.path(it).asBoolean(false) }
        return ObservedSpan(
            traceId = traceId,
            spanId = own,
            parentId = parent,
            service = service,
            operation = operation(node),
            kind = kind,
            status = if (failed) "ERROR" else "UNSET",
            startNs = start,
            endNs = end,
        )
    }

    /** Names an AWS call by service and operation, otherwise from the HTTP method and route. */
    private fun operation(node: JsonNode): String {
        val name = node.path("name").text() ?: ""
        val method = node.path("http").path("request").path("method").text()?.uppercase()
        val operation = node.path("aws").path("operation").text()
        // The AWS name is used only when no HTTP method is present and the label isn't empty.
        if (method == null && node.path("namespace").text() == "aws" && operation != null) {
            TraceDecoder.label("$name.$operation", "").takeIf { it.isNotEmpty() }?.let { return it }
        }
        val route = node.path("metadata").path("default").path("http.route").text()
            ?: node.path("annotations").path("http_route").text()
            ?: node.path("annotations").path("http.route").text()
        return TraceDecoder.operation(
            name,
            { key ->
                when (key) {
                    "http.request.method" -> method
                    "http.route" -> route
                    else -> null
                }
            },
            node.get("sql") != null,
        )
    }

    private fun service(doc: JsonNode): String {
        val name = TraceDecoder.label(doc.path("name").text() ?: "", "")
        // Falls back to origin, then "unknown", when the name labels to empty.
        return name.ifEmpty { TraceDecoder.label(doc.path("origin").text() ?: "", "unknown") }
    }

    // X-Ray boundaries are fractional epoch seconds; non-positive or overflowing values are dropped.
    private fun nanos(node: JsonNode?): Long? {
        if (node == null || !node.isNumber) return null
        val seconds = node.decimalValue() ?: return null
        if (seconds.signum() <= 0 || seconds > MAX_SECONDS) return null
        // 1.5 seconds gives 1500000000; 1.0000000005 rounds half up to 1000000001.
        return seconds.movePointRight(9).setScale(0, RoundingMode.HALF_UP).toLong()
    }

    // Counts a node together with all of its nested subsegments.
    private fun size(node: JsonNode): Int =
        1 + node.path("subsegments").sumOf(::size)
    private fun collect(node: JsonNode, onId: (String) -> Unit) {
        // Ids are lowercased so lookups by lowercase parent ids match.
        node.path("id").text()?.lowercase()?.let(onId)
        node.path("subsegments").forEach { collect(it, onId) }
    }
}
