package com.altatix.observability

import com.altatix.client.observability.StartRunnerCapture
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RunnerCaptureTest {
  @Test
  fun `a runner's OTLP batch reaches the capture overview`() = runBlocking {
    val workspace = Workspace("api")
    val observability = workspace.observability
    observability.start(workspace.home, StartRunnerCapture(Workspace.captureId(), listOf("api"), false))
    val environment = observability.launchEnvironment(workspace.home, "api")
    val spans = listOf(Workspace.span(1, 1), Workspace.span(1, 2, parent = 1, name = "query", kind = io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_INTERNAL))
    val response = Workspace.post(environment, Workspace.batch("checkout", spans).toByteArray())
    assertEquals(200, response.statusCode())
    assertFalse(ExportTraceServiceResponse.parseFrom(response.body()).hasPartialSuccess())

    val overview = workspace.tool("capture_overview").text
    assertTrue(overview.contains("api › checkout"), overview)
    assertTrue(overview.contains("2 spans"), overview)
    observability.close()
  }
}
