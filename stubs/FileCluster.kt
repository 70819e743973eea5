// Stands in for Kubernetes clusters reached through the kubeconfig: the contexts, each context's
// Services, OpenTelemetry Operator Instrumentations and workloads, and the Jaeger or Tempo query
// API behind a port-forward, answering from the spans the file says the backend holds. Everything
// is read from one JSON file on every call (its form is in README.md, "Stand-ins").
package com.altatix.stubs

import com.altatix.client.Json
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.chat.ObserveClusters
import com.altatix.observability.discover.ClusterRef
import com.altatix.observability.kube.TraceQueryTunnel
import com.altatix.observability.kube.TraceQueryTunnels
import com.google.protobuf.ByteString
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.ResourceSpans
import io.opentelemetry.proto.trace.v1.ScopeSpans
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.Status
import java.io.IOException
import java.net.URLDecoder
import java.nio.file.Path
import java.util.HexFormat

/**
 * Every lookup goes through context(), which rereads the file and refuses an unknown or
 * unreachable context or a profile other than the stored one, and service(), which finds the
 * Service holding the backend's port. open() checks that Service once and returns a Tunnel that
 * looks it up again on each get(), so edits to the file show at the next query; close() only stops
 * further gets. backends() makes every Service port 16686 a Jaeger backend and every port 3200 a
 * Tempo backend, whatever the Service is called.
 */
class FileCluster(private val file: Path) : TraceQueryTunnels, ObserveClusters {
  /** The cluster's own refusal: a context that cannot be reached or signed in to. */
  class Unreachable(message: String) : Exception(message)

  /** The contexts as clusters for discovery. */
  suspend fun clusters(): List<ClusterRef> = read().contexts.map { ClusterRef(it.name, it.profile) }

  override suspend fun contexts(): List<KubeContextResponse> =
    read().contexts.map { KubeContextResponse(it.name, it.current, it.namespace, it.profile) }

  override fun unreadable(failure: Exception): String? = (failure as? Unreachable)?.message

  override suspend fun backends(context: String, profile: String?): List<KubeTraceBackend> =
    context(context, profile).services.flatMap { s ->
      s.ports.mapNotNull { port -> KINDS[port]?.let { KubeTraceBackend(it, s.namespace, s.name, port) } }
    }

  override suspend fun open(context: String, profile: String?, backend: KubeTraceBackend): TraceQueryTunnel {
    service(context, profile, backend)
    return Tunnel(context, profile, backend)
  }

  override suspend fun diagnose(
    context: String,
    profile: String?,
    namespace: String?,
    kind: String?,
    name: String?,
  ): KubeTracingDiagnosis {
    val ctx = context(context, profile)
    val workloads = ctx.workloads.filter { namespace == null || it.namespace == namespace }
    val target = if (name == null) null else workloads.firstOrNull { it.name == name && (kind == null || it.kind == kind) }
      ?: throw ObservationRefusal(404, "There is no ${kind ?: "workload"} $name in `$context`.")
    return KubeTracingDiagnosis(
      ctx.instrumentations.filter { namespace == null || it.namespace == namespace }
        .map { KubeTracingDiagnosis.Instrumentation(it.namespace, it.name, it.endpoint, it.languages) },
      workloads.size,
      workloads.count { it.annotated },
      workloads.sumOf { w -> w.pods.count { it.injected } },
      workloads.count { w -> w.env.any { it.startsWith("OTEL_") } },
      target?.let { w ->
        KubeTracingDiagnosis.Target(
          w.kind, w.namespace, w.name, w.annotated, w.pods.any { it.injected },
          w.env.any { it.startsWith("OTEL_") },
          w.images.firstNotNullOfOrNull { image -> LANGUAGES.entries.firstOrNull { it.key in image.lowercase() }?.value },
        )
      },
    )
  }

  private fun read(): KubeFile = Json.mapper.readValue(file.toFile(), KubeFile::class.java)

  /** The context, refused as the cluster would: unknown, unreachable, or a profile it does not take. */
  private fun context(name: String, profile: String?): Context {
    val context = read().contexts.firstOrNull { it.name == name }
      ?: throw Unreachable("context \"$name\" does not exist in the kubeconfig")
    context.unreachable?.let { throw Unreachable("`$name` did not answer: $it") }
    if (profile != null && profile != context.profile) {
      throw Unreachable("`$name` refused the AWS profile $profile: Unauthorized")
    }
    return context
  }

  private fun service(context: String, profile: String?, backend: KubeTraceBackend): Service =
    context(context, profile).services.firstOrNull {
      it.namespace == backend.namespace && it.name == backend.service && backend.port in it.ports
    } ?: throw ObservationRefusal(404, "`$context` has no Service ${backend.namespace}/${backend.service} on port ${backend.port}.")

  /** A port-forward to one backend; it answers the query API from the spans the backend holds now. */
  private inner class Tunnel(val context: String, val profile: String?, val backend: KubeTraceBackend) : TraceQueryTunnel {
    @Volatile
    private var open = true

    override suspend fun get(pathAndQuery: String, accept: String): ByteArray {
      if (!open) throw IOException("the port-forward is closed")
      val service = service(context, profile, backend)
      service.fails?.let { throw IOException("HTTP 503 from ${backend.service}: $it") }
      val path = pathAndQuery.substringBefore('?')
      val query = pathAndQuery.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
      }
      fun long(name: String, default: Long) = query[name]?.toLongOrNull() ?: default
      val spans = service.spans
      val limit = long("limit", 20).toInt()
      return when {
        backend.kind == "jaeger" && path == "/api/services" -> json("data" to spans.map { it.service }.distinct())
        // Only service, start, end and limit are read here; the operation, tags, minDuration and
        // maxDuration parameters that the Jaeger query API also filters on are ignored, so such a
        // query gets more traces back than Jaeger would return.
        backend.kind == "jaeger" && path == "/api/traces" -> {
          val wanted = query["service"] ?: throw IOException("HTTP 400: parameter 'service' is required")
          val found = select(spans, wanted, long("start", 0) * 1_000, long("end", Long.MAX_VALUE / 1_000) * 1_000, limit)
          json("data" to found.map(::jaeger))
        }
        // The accept argument is ignored, so a Tempo trace always comes back as OTLP protobuf
        // here. Tempo's /api/traces/<id> instead answers with JSON unless the request asks for
        // application/protobuf.
        backend.kind == "tempo" && path.startsWith("/api/traces/") -> {
          val id = path.removePrefix("/api/traces/").lowercase().padStart(32, '0')
          otlp(spans.filter { it.key == id }.ifEmpty { throw IOException("HTTP 404: trace not found") })
        }
        backend.kind == "tempo" && path in TAG_VALUES -> {
          val names = spans.filter { it.startNs / 1_000_000_000 in long("start", 0)..long("end", Long.MAX_VALUE) }
            .map { it.service }.distinct()
          json("tagValues" to if (path.startsWith("/api/v2")) names.map { mapOf("type" to "string", "value" to it) } else names)
        }
        backend.kind == "tempo" && path == "/api/search" -> {
          // Only the equality `{ service.name = "x" }` (or resource.service.name) and the tag
          // service.name=x are understood; any other TraceQL or tags expression gets a 400 here,
          // although Tempo would evaluate it. With neither q nor tags, wanted stays null and every
          // trace in the window matches.
          val wanted = query["q"]?.let { q ->
            TRACEQL.matchEntire(q)?.groupValues?.get(1)?.replace(Regex("\\\\(.)"), "$1")
              ?: throw IOException("HTTP 400: cannot parse TraceQL $q")
          } ?: query["tags"]?.let { tags ->
            tags.removePrefix("service.name=").takeIf { it != tags }?.removeSurrounding("\"")?.replace("\\\"", "\"")
              ?: throw IOException("HTTP 400: cannot parse tags $tags")
          }
          val found = select(spans, wanted, long("start", 0) * 1_000_000_000, long("end", Long.MAX_VALUE / 1_000_000_000) * 1_000_000_000, limit)
          json(
            "traces" to found.map { trace ->
              val root = trace.firstOrNull { it.parentId == null }
              mapOf(
                "traceID" to trace[0].traceId,
                "rootServiceName" to (root?.service ?: "<root span not yet received>"),
                "rootTraceName" to root?.operation,
                "startTimeUnixNano" to trace.minOf { it.startNs }.toString(),
                "durationMs" to (trace.maxOf { it.endNs } - trace.minOf { it.startNs }) / 1_000_000,
              )
            },
          )
        }
        else -> throw IOException("HTTP 404: $path")
      }
    }

    override fun close() {
      open = false
    }
  }

  companion object {
    private val KINDS = mapOf(16686 to "jaeger", 3200 to "tempo")
    private val TAG_VALUES = setOf("/api/v2/search/tag/resource.service.name/values", "/api/search/tag/service.name/values")
    private val TRACEQL = Regex("""\{\s*(?:resource\.)?service\.name\s*=\s*"((?:[^"\\]|\\.)*)"\s*}""")
    private val LANGUAGES = linkedMapOf(
      "temurin" to "java", "openjdk" to "java", "corretto" to "java", "java" to "java", "jdk" to "java", "jre" to "java",
      "node" to "nodejs", "python" to "python", "dotnet" to "dotnet", "aspnet" to "dotnet", "golang" to "go",
    )

    private fun json(vararg fields: Pair<String, Any?>): ByteArray = Json.mapper.writeValueAsBytes(mapOf(*fields))

    /** The most recent traces with a span of [service] (any service when null) starting in the window. */
    private fun select(spans: List<FileSpan>, service: String?, fromNs: Long, toNs: Long, limit: Int) =
      spans.groupBy { it.key }.values
        .filter { trace -> trace.any { (service == null || it.service == service) && it.startNs in fromNs..toNs } }
        .sortedByDescending { trace -> trace.minOf { it.startNs } }
        .take(limit)

    /** One trace as Jaeger's `/api/traces` writes it. */
    private fun jaeger(trace: List<FileSpan>): Map<String, Any?> {
      val processes = trace.map { mapOf("serviceName" to it.service, "tags" to tags(it.resource)) }.distinct()
      return mapOf(
        "traceID" to trace[0].traceId,
        "spans" to trace.map { s ->
          val status = if (s.status == "UNSET") emptyMap() else mapOf("otel.status_code" to s.status)
          mapOf(
            "traceID" to s.traceId,
            "spanID" to s.spanId,
            "operationName" to s.operation,
            "references" to listOfNotNull(s.parentId?.let { mapOf("refType" to "CHILD_OF", "traceID" to s.traceId, "spanID" to it) }),
            "startTime" to s.startNs / 1_000,
            "duration" to (s.endNs - s.startNs) / 1_000,
            "tags" to tags(s.attributes + ("span.kind" to s.kind.lowercase()) + status) +
              listOfNotNull(if (s.status == "ERROR") mapOf("key" to "error", "type" to "bool", "value" to true) else null),
            "processID" to "p${processes.indexOf(mapOf("serviceName" to s.service, "tags" to tags(s.resource))) + 1}",
          )
        },
        "processes" to processes.withIndex().associate { "p${it.index + 1}" to it.value },
      )
    }

    private fun tags(values: Map<String, String>) = values.map { mapOf("key" to it.key, "type" to "string", "value" to it.value) }

    /** One trace as Tempo's `/api/traces/<id>` writes it in protobuf. */
    private fun otlp(trace: List<FileSpan>): ByteArray =
      ExportTraceServiceRequest.newBuilder().apply {
        trace.groupBy { mapOf("service.name" to it.service) + it.resource }.forEach { (resource, spans) ->
          addResourceSpans(
            ResourceSpans.newBuilder()
              .setResource(Resource.newBuilder().addAllAttributes(attributes(resource)))
              .addScopeSpans(
                ScopeSpans.newBuilder().addAllSpans(
                  spans.map { s ->
                    Span.newBuilder().setTraceId(bytes(s.traceId, 16)).setSpanId(bytes(s.spanId, 8))
                      .apply { s.parentId?.let { setParentSpanId(bytes(it, 8)) } }
                      .setName(s.operation)
                      .setKind(Span.SpanKind.valueOf("SPAN_KIND_${s.kind}"))
                      .setStatus(Status.newBuilder().setCode(Status.StatusCode.valueOf("STATUS_CODE_${s.status}")))
                      .setStartTimeUnixNano(s.startNs).setEndTimeUnixNano(s.endNs)
                      .addAllAttributes(attributes(s.attributes))
                      .build()
                  },
                ),
              ),
          )
        }
      }.build().toByteArray()

    private fun attributes(values: Map<String, String>) =
      values.map { KeyValue.newBuilder().setKey(it.key).setValue(AnyValue.newBuilder().setStringValue(it.value)).build() }

    private fun bytes(hex: String, width: Int): ByteString =
      ByteString.copyFrom(HexFormat.of().parseHex(hex.lowercase().padStart(width * 2, '0')))
  }

  private data class KubeFile(val contexts: List<Context> = emptyList())

  private data class Context(
    val name: String,
    val current: Boolean = false,
    val namespace: String? = null,
    val profile: String? = null,
    val unreachable: String? = null,
    val services: List<Service> = emptyList(),
    val instrumentations: List<Instrumentation> = emptyList(),
    val workloads: List<Workload> = emptyList(),
  )

  private data class Service(
    val namespace: String,
    val name: String,
    val ports: List<Int> = emptyList(),
    val spans: List<FileSpan> = emptyList(),
    val fails: String? = null,
  )

  private data class Instrumentation(val namespace: String, val name: String, val endpoint: String? = null, val languages: List<String> = emptyList())

  private data class Workload(
    val kind: String,
    val namespace: String,
    val name: String,
    val annotations: Map<String, String> = emptyMap(),
    val images: List<String> = emptyList(),
    val env: List<String> = emptyList(),
    val pods: List<Pod> = emptyList(),
  ) {
    val annotated: Boolean
      get() = annotations.any { it.key.startsWith("instrumentation.opentelemetry.io/inject-") && it.value != "false" }
  }

  private data class Pod(val name: String, val injected: Boolean = false)

  private data class FileSpan(
    val traceId: String,
    val spanId: String,
    val parentId: String? = null,
    val service: String,
    val operation: String,
    val kind: String = "SERVER",
    val status: String = "UNSET",
    val startNs: Long,
    val endNs: Long,
    val attributes: Map<String, String> = emptyMap(),
    val resource: Map<String, String> = emptyMap(),
  ) {
    val key: String
      get() = traceId.lowercase().padStart(32, '0')
  }
}
