/*
 * Tests the OTLP receiver that a runner capture opens: what it stores, which spans it rejects,
 * which requests it refuses and with what status, and that it refuses batches once the workspace
 * closes. rejected posts a body and reads rejectedSpans from the partial success of the protobuf
 * ExportTraceServiceResponse.
 */
package com.altatix.observability

import com.altatix.observability.CaptureSteps.runnerCapture
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OtlpReceiverTest {
  private fun rejected(env: Map<String, String>, body: ByteArray) =
    ExportTraceServiceResponse.parseFrom(Workspace.post(env, body).body()).partialSuccess.rejectedSpans

  @Test
  fun `a runner's spans are stored once and invalid ones come back rejected`() = runBlocking {
    val ws = Workspace("api")
    val (id, env) = ws.runnerCapture()
    val body = Workspace.batch("checkout", listOf(Workspace.span(1, 1), Workspace.span(1, 2, parent = 2))).toByteArray()
    // Posting the same body twice rejects the parented span each time, while the stored span is
    // not stored again, so spans stay 1 and rejected sums to 2.
    assertEquals(listOf(1L, 1L), List(2) { rejected(env, body) })
    val view = ws.observability.captures(ws.home).single()
    assertEquals(1 to 2L, view.spans to view.rejected)
    assertEquals("checkout", ws.observability.spans(ws.home, id, "0".repeat(31) + "1", null).items.single().service)
    ws.observability.close()
  }

  @Test
  fun `the receiver refuses foreign, mistyped, oversized and malformed requests`() = runBlocking {
    val ws = Workspace("api")
    val (_, env) = ws.runnerCapture()
    val body = Workspace.batch("checkout", listOf(Workspace.span(1, 1))).toByteArray()
    fun status(b: ByteArray = body, e: Map<String, String> = env, type: String = "application/x-protobuf", extra: Map<String, String> = emptyMap()) =
      Workspace.post(e, b, type, extra).statusCode()
    // 4001 spans, one more than the 4000-span batches the limit test posts without a refusal.
    val tooMany = Workspace.batch("checkout", (1..4001L).map { Workspace.span(it, 1) }).toByteArray()
    // In order: no headers variable 403, an Origin header 403, JSON 415, gzip 415, a body one byte
    // over 1 MiB 413, an unparsable body 400, and 4001 spans 413.
    assertEquals(
      listOf(403, 403, 415, 415, 413, 400, 413),
      listOf(
        status(e = env - "OTEL_EXPORTER_OTLP_TRACES_HEADERS"),
        status(extra = mapOf("Origin" to "null")),
        status(type = "application/json"),
        status(extra = mapOf("Content-Encoding" to "gzip")),
        status(ByteArray(1024 * 1024 + 1)),
        status("not protobuf".toByteArray()),
        status(tooMany),
      ),
    )
    // No refused request stored a span.
    assertEquals(0, ws.observability.captures(ws.home).single().spans)
    ws.observability.close()
  }

  @Test
  fun `past the span limit only new spans are rejected`() = runBlocking {
    val ws = Workspace("api")
    val (_, env) = ws.runnerCapture()
    // Three batches of 4000 distinct spans: the third keeps 2000 and rejects 2000 at the 10,000
    // total, and resending the first rejects nothing since its spans are already stored.
    val bodies = (0..2L).map { b -> Workspace.batch("checkout", (1..4000L).map { Workspace.span(b * 4000 + it, 1) }).toByteArray() }
    assertEquals(listOf(0L, 0L, 2000L, 0L), (bodies + bodies[0]).map { rejected(env, it) })
    val view = ws.observability.captures(ws.home).single()
    assertEquals(10_000 to 2000L, view.spans to view.rejected)
    ws.observability.close()
  }

  @Test
  fun `a batch is refused with 410 once the workspace closes`() = runBlocking {
    val ws = Workspace("api")
    val (_, env) = ws.runnerCapture()
    val body = Workspace.batch("checkout", listOf(Workspace.span(1, 1))).toByteArray()
    ws.open = null
    // Once no folder is open, the receiver answers 410 and the span is not stored.
    assertEquals(410, Workspace.post(env, body).statusCode())
    ws.open = ws.root
    assertEquals(0, ws.observability.captures(ws.home).single().spans)
    ws.observability.close()
  }
}
