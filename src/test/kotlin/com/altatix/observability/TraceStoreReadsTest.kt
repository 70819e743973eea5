/*
 * Drives DefaultObservability's read side end to end. Each test starts a runner capture and posts
 * OTLP protobuf batches over HTTP to the capture's exporter endpoint. It then reads services,
 * traces, spans, a single span and the timeline back from the store. Snapshots and page tokens are
 * checked by posting late spans after a first read and confirming that later reads at that
 * snapshot or token still see the earlier data. Refusals are asserted through the status code that
 * refusal reports, and close runs after every test.
 */
package com.altatix.observability

import com.altatix.client.observability.TraceQuery
import com.altatix.observability.CaptureSteps.refusal
import com.altatix.observability.CaptureSteps.runnerCapture
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_CLIENT
import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_INTERNAL
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TraceStoreReadsTest {
  private val ws = Workspace("api")
  private val o = ws.observability
  private val home = ws.home
  /**
   * Start time in ns of trace 0 under Workspace.span's default, which starts trace t at base plus
   * t seconds, so trace 10 starts at base + 10_000_000_000.
   */
  private val base = 1_700_000_000_000_000_000

  /**
   * Writes the 16-byte id of trace t as 32 lowercase hex digits, the form the reads return:
   * trace(10) is thirty zeros then 0a.
   */
  private fun trace(t: Long) = Workspace.hex(t, 16).toByteArray().joinToString("") { "%02x".format(it) }
  private fun query(service: String? = null, from: Long? = null, to: Long? = null, min: Long? = null, errors: Boolean = false, after: String? = null) =
    TraceQuery(null, service, from, to, min, errors, after)

  /** Traces 1..[count]: a checkout SERVER root of t ms (trace 25 failing) calling db for 0.5 ms; trace 26 a worker root. */
  private suspend fun traffic(count: Long = 25): Pair<String, Map<String, String>> {
    // All spans go out in one export request, so with the default count of 25 the 51 spans (25
    // checkout, 25 db, 1 worker) arrive together.
    val (id, env) = ws.runnerCapture()
    val request = ExportTraceServiceRequest.newBuilder()
      .addAllResourceSpans(Workspace.batch("checkout", (1..count).map { Workspace.span(it, 1, durationNs = it * 1_000_000, error = it == 25L) }).resourceSpansList)
      .addAllResourceSpans(Workspace.batch("db", (1..count).map { Workspace.span(it, 2, parent = 1, name = "query", kind = SPAN_KIND_CLIENT, durationNs = 500_000) }).resourceSpansList)
      .addAllResourceSpans(Workspace.batch("worker", listOf(Workspace.span(26, 1, name = "sweep", kind = SPAN_KIND_INTERNAL))).resourceSpansList)
    Workspace.post(env, request.build().toByteArray())
    return id to env
  }

  @AfterEach
  fun close() = runBlocking { o.close() }

  @Test
  fun `services give counts and a p95 once 20 server spans are seen`() = runBlocking {
    // At first checkout has only 19 server spans, one short of the 20 a p95 needs, so the p95 is
    // expected to be null.
    val (id, env) = traffic(19)
    assertNull(o.services(home, id, null).items.first { it.service == "checkout" }.serverP95Ns)
    // Adds traces 20..25 to the same capture, bringing checkout to 25 server spans, with trace 25
    // failing.
    Workspace.post(env, Workspace.batch("checkout", (20..25L).map { Workspace.span(it, 1, durationNs = it * 1_000_000, error = it == 25L) }).toByteArray())
    val services = o.services(home, id, null).items.associateBy { it.service }
    assertEquals(listOf(25, 25, 1), services.getValue("checkout").let { listOf(it.observedSpans, it.serverSpans, it.serverErrors) })
    // Durations are 1..25 ms, and the expected p95 is the 24th smallest (ceil(0.95 × 25) = 24): 24
    // ms, given in ns as a string.
    assertEquals("24000000", services.getValue("checkout").serverP95Ns)
    // db's 19 spans are CLIENT spans, so none count as server spans and it gets no p95.
    assertEquals(listOf(19, 0, null), services.getValue("db").let { listOf(it.observedSpans, it.serverSpans, it.serverP95Ns) })
  }

  @Test
  fun `traces are filtered by service, window, duration and errors`() = runBlocking {
    val id = traffic().first
    fun ids(vararg q: TraceQuery) = runBlocking { q.map { o.traces(home, id, it).items.map { t -> t.traceId } } }
    val all = o.traces(home, id, query()).items
    // 26 traces: 25 checkout roots that each call db, plus the worker trace 26.
    assertEquals(listOf(26, "checkout", "GET", listOf("checkout", "db")), all.let { listOf(it.size, it[0].rootService, it[0].rootOperation, it[0].services) })
    // Trace 12 starts exactly at the window's end and is left out, while traces 10 and 11 fall
    // inside; the 20 ms minimum keeps trace 20 itself.
    assertEquals(
      listOf(listOf(trace(26)), listOf(trace(10), trace(11)), (20..25L).map(::trace), listOf(trace(25))),
      ids(query("worker"), query(from = base + 10_000_000_000, to = base + 12_000_000_000), query(min = 20_000_000), query(errors = true)),
    )
    // A negative minimum duration is refused with 400.
    assertEquals(400, refusal { o.traces(home, id, query(min = -1)) })
  }

  @Test
  fun `pages continue at their snapshot and tokens only serve their own query`() = runBlocking {
    val (id, env) = ws.runnerCapture()
    // 101 services with one single-span trace each, one more than a page of 100 holds.
    val request = ExportTraceServiceRequest.newBuilder()
    (1..101L).forEach { request.addAllResourceSpans(Workspace.batch("s$it", listOf(Workspace.span(it, 1))).resourceSpansList) }
    Workspace.post(env, request.build().toByteArray())
    val services = o.services(home, id, null)
    val traces = o.traces(home, id, query())
    // This trace is posted after the first pages were read. The second pages still hold just one
    // item, so they continue at the first page's snapshot and leave the late trace out.
    Workspace.post(env, Workspace.batch("late", listOf(Workspace.span(500, 1))).toByteArray())
    assertEquals(listOf(100, 1), listOf(services.items.size, o.services(home, id, services.next).items.size))
    assertEquals(listOf(100, 1), listOf(traces.items.size, o.traces(home, id, query(after = traces.next)).items.size))
    // A traces token is refused once the filters change, a services token is refused for traces,
    // and a token cut short by two characters is refused as well.
    assertEquals(
      listOf(400, 400, 400),
      listOf(
        refusal { o.traces(home, id, query(errors = true, after = traces.next)) },
        refusal { o.traces(home, id, query(after = services.next)) },
        refusal { o.traces(home, id, query(after = traces.next!!.dropLast(2))) },
      ),
    )
  }

  @Test
  fun `spans and span read a trace at its snapshot, unknown ones are 404`() = runBlocking {
    val (id, env) = traffic()
    // The snapshot is taken before the extra db span is posted, so reads at it see only trace 1's
    // two spans.
    val snapshot = o.traces(home, id, query()).items.first().snapshot
    Workspace.post(env, Workspace.batch("db", listOf(Workspace.span(1, 3, parent = 1))).toByteArray())
    val spans = o.spans(home, id, trace(1), snapshot).items
    // The root has no parent, hence null, while the db span's parent, span 1, is present.
    assertEquals(listOf(null, true), spans.map { it.parentObserved })
    // Without a snapshot the late span 3 is included.
    assertEquals(3, o.spans(home, id, trace(1), null).items.size)
    assertEquals("query", o.span(home, id, trace(1), spans[1].spanId, snapshot).operation)
    // Span id 3 written as 16 hex digits: the late span posted above.
    val late = "0".repeat(15) + "3"
    // Span 3 is missing at the snapshot but found without one, so that read is expected to give 0
    // instead of 404; trace 99 was never posted.
    assertEquals(
      listOf(404, 0, 404, 404),
      listOf(
        refusal { o.span(home, id, trace(1), late, snapshot) },
        refusal { o.span(home, id, trace(1), late, null) },
        refusal { o.span(home, id, trace(99), late, null) },
        refusal { o.spans(home, id, trace(99), null) },
      ),
    )
  }

  @Test
  fun `the timeline counts server spans, else root spans, in 10 to 240 buckets`() = runBlocking {
    val id = traffic().first
    val timeline = o.timeline(home, id, null, null, 10)
    // Checkout has server spans, so its 25 requests and its one failure are spread over the 10
    // buckets.
    assertEquals(listOf("server", 10, 25, 1), listOf(timeline.population, timeline.buckets.size, timeline.buckets.sumOf { it.requests }, timeline.buckets.sumOf { it.errors }))
    // worker has no server span, only its INTERNAL root, so the timeline counts root spans instead
    // and finds one.
    assertEquals("root" to 1, o.timeline(home, id, null, "worker", 240).let { it.population to it.buckets.sumOf { b -> b.requests } })
    // Bucket counts outside 10..240 are refused with 400.
    assertEquals(listOf(400, 400), listOf(9, 241).map { refusal { o.timeline(home, id, null, null, it) } })
  }
}
