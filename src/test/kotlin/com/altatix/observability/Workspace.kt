/*
 * Test fixture that joins a temporary folder, a list of saved runner configurations, a
 * DefaultObservability over them and an ObservabilityAgent over that store. It also offers helpers
 * to build OTLP spans and batches and to post them the way an exporter does. The default store's
 * lambdas read open and runners each time they are called, so a test can change the folder or the
 * runners after construction. captured starts a capture and posts batches through each runner's
 * launch environment, and tool then calls agent tools against the stored data.
 */
package com.altatix.observability

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.observability.chat.ObservabilityAgent
import com.google.protobuf.ByteString
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.ResourceSpans
import io.opentelemetry.proto.trace.v1.ScopeSpans
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.Status
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat
import java.util.UUID

/** A temporary folder with saved runners, its DefaultObservability and agent, as the host joins them. */
class Workspace(
  vararg runnerIds: String,
  val root: Path = Files.createTempDirectory("workspace"),
  make: Workspace.() -> DefaultObservability = {
    DefaultObservability(
      currentRoot = { open },
      databaseFile = { it.resolve(".observability/traces.db") },
      eligibleRunners = { runners.map { it.id }.toSet() },
      configurations = { runners },
    )
  },
) {
  /** The open folder; null once it is closed. */
  var open: Path? = root
  // Built with home() rather than the home property, which is declared further down and is not yet
  // set while this initializer runs.
  var runners: List<RunConfigurationResponse> = runnerIds.map { runner(it) }
  // Made after open and runners are set, so anything make reads from them during construction
  // already holds its value.
  val observability: DefaultObservability = make()
  val agent = ObservabilityAgent({ observability }, { root.toString() })
  val home = root.toString()

  fun runner(id: String, command: String = "node app.js", toolchain: String? = null, cwd: String = ".") =
    RunConfigurationResponse(
      id,
      home(),
      RunConfigurationRequest(id, toolchain, cwd, RunConfigurationRequest.Launch("shell", command, null, emptyList()), emptyMap()),
    )

  private fun home() = root.toString()

  /** Starts a capture of the batches' runners and posts each (runner to batch) as its exporter does; returns the capture id. */
  suspend fun captured(vararg batches: Pair<String, ExportTraceServiceRequest>): String {
    // A random UUID, so each call starts a capture under a new id.
    val id = captureId()
    // Each runner is named once, even when several batches share it.
    observability.start(home, StartRunnerCapture(id, batches.map { it.first }.distinct(), false))
    // check throws IllegalStateException unless the endpoint answers 200, so a refused post fails
    // the test here, before any read.
    for ((runner, batch) in batches) check(post(observability.launchEnvironment(home, runner), batch.toByteArray()).statusCode() == 200)
    return id
  }

  /** Calls an agent tool by name, as the chat does. */
  suspend fun tool(name: String, args: String = "{}"): ToolResult =
    checkNotNull(agent.tools[name]) { name }.call(Json.mapper.readTree(args), ToolContext("test"))

  companion object {
    fun captureId(): String = UUID.randomUUID().toString()

    // Writes value in hex, left-padded with zeros to bytes × 2 digits, then parses that into
    // bytes: hex(26, 8) gives seven zero bytes and then 0x1a. padStart never truncates, so a value
    // too large for the given bytes yields a longer id.
    fun hex(value: Long, bytes: Int): ByteString =
      ByteString.copyFrom(HexFormat.of().parseHex(value.toString(16).padStart(bytes * 2, '0')))

    /** One span of [trace]; ids are small numbers written as hex. */
    fun span(
      trace: Long,
      id: Long,
      parent: Long? = null,
      name: String = "GET",
      kind: Span.SpanKind = Span.SpanKind.SPAN_KIND_SERVER,
      startNs: Long = 1_700_000_000_000_000_000 + trace * 1_000_000_000,
      durationNs: Long = 1_000_000,
      error: Boolean = false,
    ): Span =
      Span.newBuilder()
        .setTraceId(hex(trace, 16))
        .setSpanId(hex(id, 8))
        .apply { if (parent != null) setParentSpanId(hex(parent, 8)) }
        .setName(name)
        .setKind(kind)
        .setStartTimeUnixNano(startNs)
        .setEndTimeUnixNano(startNs + durationNs)
        .apply { if (error) setStatus(Status.newBuilder().setCode(Status.StatusCode.STATUS_CODE_ERROR)) }
        .build()

    /** An OTLP export request of [spans] from [service]. */
    fun batch(service: String, spans: List<Span>): ExportTraceServiceRequest =
      ExportTraceServiceRequest.newBuilder()
        .addResourceSpans(
          ResourceSpans.newBuilder()
            .setResource(
              Resource.newBuilder().addAttributes(
                KeyValue.newBuilder().setKey("service.name").setValue(AnyValue.newBuilder().setStringValue(service)),
              ),
            )
            .addScopeSpans(ScopeSpans.newBuilder().addAllSpans(spans)),
        )
        .build()

    /** POSTs [body] to the endpoint of a launch [environment], with its headers, as an exporter does. */
    fun post(
      environment: Map<String, String>,
      body: ByteArray,
      contentType: String = "application/x-protobuf",
      extra: Map<String, String> = emptyMap(),
    ): HttpResponse<ByteArray> {
      // getValue throws NoSuchElementException when the environment has no traces endpoint.
      val request = HttpRequest.newBuilder(URI.create(environment.getValue("OTEL_EXPORTER_OTLP_TRACES_ENDPOINT")))
        .header("Content-Type", contentType)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body))
      // Headers arrive as comma-separated name=value pairs, each split at its first '=': a=b=c
      // gives header a with value b=c.
      environment["OTEL_EXPORTER_OTLP_TRACES_HEADERS"]?.split(',')?.forEach {
        request.header(it.substringBefore('='), it.substringAfter('='))
      }
      // extra headers are added after the environment's, so a test can send additional headers.
      extra.forEach { (name, value) -> request.header(name, value) }
      // Makes a new HttpClient for each call; send blocks until the whole response body has been
      // read.
      return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
    }
  }
}
