/*
 * Turns an OTLP export request into a SpanBatch of accepted spans plus a count of structurally
 * invalid ones. decode walks resources, scopes and spans in order and takes the service from each
 * resource's service.name attribute. Each span's operation is reduced to an HTTP verb and route, a
 * database operation name, or a checked span name. The label, route and sensitive patterns let
 * only short, plain-looking text through; anything else becomes a fixed placeholder.
 */
package com.altatix.observability.otlp

import com.altatix.observability.ObservationRefusal
import com.altatix.observability.ObservedSpan
import com.altatix.observability.SpanBatch
import com.google.protobuf.ByteString
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import java.util.HexFormat

object TraceDecoder {
    /** Bounds the decoding cost of a single batch. */
    private const val MAX_SPANS = 4000

    private val name = Regex("[A-Za-z][A-Za-z0-9_.:/-]{0,119}")
    private val route = Regex("/[A-Za-z0-9_{}/.:-]{0,100}")
    private val methods = setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS", "CONNECT", "TRACE")
    private val sensitive = Regex("""(?i)(bearer |password|secret|token[ :=]|AKIA[A-Z0-9]{16}|ASIA[A-Z0-9]{16})""")

    fun decode(request: ExportTraceServiceRequest): SpanBatch {
        val spans = ArrayList<ObservedSpan>()
        var rejected = 0
        for (resource in request.resourceSpansList) {
            val service = label(
                resource.resource.attributesList.firstOrNull { it.key == "service.name" }?.value?.stringValue.orEmpty(),
                "unknown",
            )
            for (scope in resource.scopeSpansList) for (span in scope.spansList) {
                // Accepted and rejected spans count together, so a request with 4001 spans throws
                // on the 4001st, even if every earlier span was rejected.
                if (spans.size + rejected >= MAX_SPANS) {
                    throw ObservationRefusal(413, "A batch may contain at most $MAX_SPANS spans.")
                }
                val traceId = id(span.traceId, 16)
                val spanId = id(span.spanId, 8)
                val parent = id(span.parentSpanId, 8)
                // A span is kept only when it has a 16-byte trace id and an 8-byte span id,
                // neither all zero, and a parent that is empty or valid and differs from the span
                // id. Its start must be positive and its end no earlier than its start.
                val structural = traceId != null && spanId != null &&
                    (span.parentSpanId.isEmpty || parent != null) && spanId != parent &&
                    span.startTimeUnixNano > 0 && span.endTimeUnixNano >= span.startTimeUnixNano
                if (!structural) { rejected++; continue }
                spans += ObservedSpan(
                    traceId = traceId,
                    spanId = spanId,
                    parentId = parent,
                    service = service,
                    operation = operation(span),
                    kind = span.kind.name.removePrefix("SPAN_KIND_"),
                    status = span.status.code.name.removePrefix("STATUS_CODE_"),
                    startNs = span.startTimeUnixNano,
                    endNs = span.endTimeUnixNano,
                )
            }
        }
        return SpanBatch(spans, rejected)
    }

    private fun operation(span: io.opentelemetry.proto.trace.v1.Span): String = operation(
        span.name,
        { key -> span.attributesList.firstOrNull { it.key == key }?.value?.stringValue },
        span.attributesList.any { it.key.startsWith("db.") },
    )

    fun operation(name: String, attribute: (String) -> String?, database: Boolean): String {
        // Attributes win; otherwise the first word of the span name counts only if it is a known
        // method, so a span named "GET /users" with no attributes gets method GET.
        val method = (attribute("http.request.method") ?: attribute("http.method") ?: name.substringBefore(' ').takeIf(methods::contains))
        if (method != null) {
            // An unrecognised method attribute such as "FOO" becomes the generic verb HTTP.
            val verb = method.takeIf(methods::contains) ?: "HTTP"
            // A route that is missing, malformed or sensitive is dropped, leaving only the verb.
            val target = attribute("http.route")?.takeIf { route.matches(it) && !sensitive.containsMatchIn(it) }
            return if (target != null) "$verb $target" else verb
        }
        if (database) return label(attribute("db.operation.name").orEmpty(), "database operation")
        return label(name, "unnamed operation")
    }

    fun label(value: String, fallback: String) = value.takeIf { it.matches(name) && !sensitive.containsMatchIn(it) } ?: fallback

    /**
     * Returns lowercase hex, or null when the length is wrong or every byte is zero; an empty
     * ByteString also gives null.
     */
    private fun id(value: ByteString, width: Int): String? =
        if (value.size() != width || value.all { it == 0.toByte() }) null
        else HexFormat.of().formatHex(value.toByteArray())
}
