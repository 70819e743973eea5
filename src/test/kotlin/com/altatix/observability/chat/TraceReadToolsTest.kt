/*
 * Runs the agent's trace-reading tools against seeded captures and pins their exact text. shop
 * holds six varied traces across runners api and web, and crowd holds 62 traces over 44 services
 * to force paging. seeded starts the capture from the given batches, passes its id to the test and
 * always closes the store afterwards. Tests check text fragments with has, or a ToolFailure's
 * message and remediation with fails. at and id compute expected times and trace ids.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.ToolFailure
import com.altatix.observability.Workspace
import com.altatix.observability.Workspace.Companion.batch
import com.altatix.observability.Workspace.Companion.span
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_INTERNAL
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TraceReadToolsTest {
  @Test
  fun `list_captures names the capture with its sources and spans`() = shop { w, c ->
    val text = w.tool("list_captures").text
    // 116 spans: checkout's 112 (seven plus 105 steps), inventory's 3 and web's 1.
    assertTrue(text.startsWith("Captures (1), newest first:\n- `$c` receiving, runner-otlp of api, web: 116 spans, started "), text)
  }

  @Test
  fun `capture_overview ranks and pages services and lists the calls between them`() = crowd { w, _ ->
    val first = w.tool("capture_overview").text
    // 44 services: checkout, inventory and q1..q42. Checkout's durations are 1..20 ms, so its p95
    // is the 19th smallest, 19.0 ms. Inventory's three requests are under the 20 that a p95 needs.
    first.has(
      "Services (44; ", "- api › checkout: 20 requests, 0 errors (0%), p95 19.0 ms, 20 spans\n" +
        "- api › inventory: 3 requests, 1 errors (33%), p95 n/a (under 20 requests), 3 spans\n- api › q1: 0 requests, 0 errors, p95 n/a, 1 spans",
      "- api › q36: ", "… 4 more services, quieter: capture_overview page=2",
      "Calls between services (1; caller → callee: calls, errors, p95 of the callee's span):\n- api › checkout → api › inventory: 3 calls, 1 errors, p95 1.0 ms",
    )
    // The first page lists 40 services: checkout, inventory and q1..q38. That leaves the four
    // services shown on page 2.
    assertEquals(40, first.lines().count { it.startsWith("- api") && "→" !in it })
    val second = w.tool("capture_overview", """{"page":2}""").text
    assertEquals(listOf("q39", "q40", "q41", "q42"), Regex("- api › (\\w+):").findAll(second).map { it.groupValues[1] }.toList())
    assertTrue("more services" !in second, second)
  }

  @Test
  fun `service_timeline folds quiet and alike buckets`() = runBlocking {
    val w = Workspace("api")
    // Spans start at 0, 1, 2, 3 and 9 seconds, and the last lasts 10 ms, so the timeline ends at
    // at(9, 10).
    w.captured("api" to batch("clock", listOf(span(1, 1, startNs = at(0, 0)), span(2, 1, startNs = at(1, 0), durationNs = 1_050_000),
      span(3, 1, startNs = at(2, 0)), span(4, 1, startNs = at(3, 0), durationNs = 2 * MS), span(5, 1, startNs = at(9, 0), durationNs = 10 * MS))))
    val text = w.tool("service_timeline", """{"service":"clock","buckets":10}""").text
    // 9010 ms split into 10 buckets gives 901 ms each, so the buckets start at 0, 901, 1802, 2703
    // and so on up to 8109 ms.
    assertTrue(text.startsWith("Timeline of clock: 10 buckets of 901 ms from 22:13:20.000Z on 2023-11-14 (fromNs $T) to toNs ${at(9, 10)}; SERVER spans"), text)
    // Buckets 0 to 2 each hold one request of about 1 ms (1.05 ms shows as 1.0), so they fold into
    // one line. Bucket 3 holds the 2 ms span at 3 s. Buckets 4 to 8 are empty, and bucket 9 holds
    // the 10 ms span at 9 s.
    assertEquals(listOf(
      "- 22:13:20.000Z ($T): 1 req, 0 err, p50 1.0 ms, p95 1.0 ms, p99 1.0 ms",
      "  … 2 more buckets like it, to 22:13:21.802Z (${at(1, 802)})",
      "- 22:13:22.703Z (${at(2, 703)}): 1 req, 0 err, p50 2.0 ms, p95 2.0 ms, p99 2.0 ms",
      "- 22:13:23.604Z (${at(3, 604)}) to 22:13:27.208Z (${at(7, 208)}): 5 buckets with no requests",
      "- 22:13:28.109Z (${at(8, 109)}): 1 req, 0 err, p50 10.0 ms, p95 10.0 ms, p99 10.0 ms",
    ), text.lines().drop(1))
    w.observability.close()
  }

  @Test
  fun `service_operations lists a service's operations most frequent first, paged`() = shop { w, _ ->
    val args = """{"sourceRef":"api","service":"checkout"""
    // args leaves the service string open, so each call closes it and may add a page.
    val first = w.tool("service_operations", "$args\"}").text
    // 109 operations: GET, POST, render, job and step1..step105. GET covers traces 1 to 4 at 10,
    // 20, 40 and 200 ms, hence p50 20 ms and p95 200 ms.
    first.has("Operations of api › checkout (109), most frequent first", "\n- GET [SERVER]: 4, 1 err, p50 20.0 ms, p95 200 ms, p99 200 ms, max 200 ms\n- POST [SERVER]: 1,",
      "\n… 79 more, less frequent: service_operations page=2")
    // A page holds 30 operations, so 109 splits into 30, 30, 30 and 19, and 79 remain after the
    // first page.
    assertEquals(30, first.lines().count { it.startsWith("- ") })
    val last = w.tool("service_operations", "$args\",\"page\":4}").text
    last.has("\n- step99 [INTERNAL]: 1, 0 err, p50 99.0 ms, p95 99.0 ms, p99 99.0 ms, max 99.0 ms")
    assertEquals(19, last.lines().count { it.startsWith("- ") })
    assertTrue("more" !in last, last)
  }

  @Test
  fun `find_traces filters, orders and pages whole traces`() = shop { w, c ->
    suspend fun find(args: String) = Regex("- trace (\\w+):").findAll(w.tool("find_traces", args).text).map { it.groupValues[1].toLong(16) }.toList()
    val all = w.tool("find_traces").text
    // Traces 1 to 6 last 10, 20, 40, 200, 50 and 110 ms. Sorted, the middle pair is 40 and 50, and
    // the reported median is 50.0 ms. Trace 4 has 5 spans: its root, three inventory calls and
    // render.
    all.has("6 traces match in capture `$c`; their median lasts 50.0 ms, the longest 200 ms. slowest first, 1–6:\n" +
      "- trace ${id(4)}: 200 ms, 5 spans, 1 ERROR, root checkout · GET, at 22:13:24.000Z on 2023-11-14 (startNs ${at(4, 0)})")
    assertEquals(listOf(4L, 6, 5, 3, 2, 1), find("{}"))
    assertEquals(listOf(5L), find("""{"sourceRef":"web"}"""))
    assertEquals(listOf(4L), find("""{"service":"inventory"}"""))
    assertEquals(listOf(4L, 3, 2, 1), find("""{"rootOperation":"GET"}"""))
    // Trace 4 starts exactly at toNs and is left out, while trace 2 starts at fromNs and stays.
    assertEquals(listOf(3L, 2), find("""{"fromNs":"${at(2, 0)}","toNs":"${at(4, 0)}"}"""))
    // Only traces of at least 45 ms remain: 200, 110 and 50 ms.
    assertEquals(listOf(4L, 6, 5), find("""{"minDurationMs":45}"""))
    assertEquals(listOf(4L, 3), find("""{"errors":true}"""))
    assertEquals(listOf(1L, 2, 3, 4, 5, 6), find("""{"order":"earliest"}"""))
    assertEquals(listOf(6L, 5, 4, 3, 2, 1), find("""{"order":"latest"}"""))
    // after counts positions in the slowest-first list, so after 4 returns positions 5 and 6.
    assertEquals(listOf(2L, 1), find("""{"after":4}"""))
  }

  @Test
  fun `find_traces pages past twenty with after`() = crowd { w, _ ->
    w.tool("find_traces").text.has("62 traces match", "slowest first, 1–20:", "\n… 42 more: find_traces with the same filters and after=20")
    val last = w.tool("find_traces", """{"after":60}""").text
    last.has("slowest first, 61–62:\n- trace ")
    assertTrue("more" !in last, last)
  }

  @Test
  fun `read_trace shows the tree, critical path, folds, a subtree and a page of children`() = shop { w, c ->
    val whole = w.tool("read_trace", """{"trace":"${id(4)}"}""").text
    // Trace 4's root lasts 200 ms, and its children cover 10..100 ms and 100..180 ms, 170 ms in
    // all, leaving 30 ms of self time. Checkout's self time is 30 + 80 = 110 ms. The three
    // inventory calls do not overlap, so they fold into one line.
    whole.has(
      "Trace ${id(4)} in capture `$c`: 5 spans across 2 services (checkout, inventory), 200 ms from 22:13:24.000Z on 2023-11-14, 1 ERROR.\n" +
        "Root: checkout · GET [SERVER].\nWhere the time went (self time by service): checkout 110 ms (55%), inventory 90.0 ms (45%)\n" +
        "Most self time: checkout · render 80.0 ms #0000000000000005; inventory · GET 40.0 ms #0000000000000003;",
      "self = not covered by children):\n* checkout · GET [SERVER] +0 ns 200 ms (self 30.0 ms) #0000000000000001\n" +
        "  * × 3 inventory · GET [SERVER] from +10.0 ms: 90.0 ms total, max 40.0 ms, self 90.0 ms, one after another, 1 ERROR · slowest #0000000000000003\n" +
        "  * checkout · render [INTERNAL] +100 ms 80.0 ms #0000000000000005",
    )
    assertEquals("Subtree of span 0000000000000003 under checkout · GET:\n* inventory · GET [SERVER] +40.0 ms 40.0 ms #0000000000000003",
      w.tool("read_trace", """{"trace":"${id(4)}","span":"0000000000000003"}""").text)
    val job = w.tool("read_trace", """{"trace":"${id(6)}"}""")
    // Trace 6 is the job root plus its 105 steps.
    assertEquals("106 spans", job.summary)
    // Steps start at +1 ms and the longest ends at 106 ms, which leaves the 110 ms root with 5 ms
    // of self time. The first page shows 30 children, so 75 remain.
    job.text.has("* checkout · job [INTERNAL] +0 ns 110 ms (self 5.0 ms) #0000000000000001\n  * checkout · step105 [INTERNAL] +1.0 ms 105 ms",
      "\n  … 75 more children (75 spans), each at most 75.0 ms: read_trace span=0000000000000001 page=2")
    val page = w.tool("read_trace", """{"trace":"${id(6)}","span":"0000000000000001","page":3}""").text
    // Children are ranked by duration: page 1 holds step105..step76, page 2 step75..step46 and
    // page 3 step45..step16. step16 has span id 17, hence #0000000000000011.
    page.has("Subtree of span 0000000000000001 (a root):\n* checkout · job", "\n  - checkout · step16 [INTERNAL] +1.0 ms 16.0 ms #0000000000000011\n",
      "\n  (children page 3, ranked by duration)\n  … 15 more children (15 spans), each at most 15.0 ms: read_trace span=0000000000000001 page=4")
    // The span id is given in upper case, and the failure repeats it in lower case.
    assertEquals("Trace ${id(4)} has no span 00000000000000ff. | use a span id exactly as read_trace printed it after #.",
      w.fails("read_trace", """{"trace":"${id(4)}","span":"00000000000000FF"}"""))
  }

  /**
   * With no other trace given, trace 4 is compared with trace 2, which has the median duration
   * among the other GET roots (10, 20 and 40 ms).
   */
  @Test
  fun `compare_traces sets a trace beside the median alike trace or the one given`() = shop { w, c ->
    assertEquals("Trace ${id(4)}: 200 ms, 5 spans, 1 ERROR.\nTrace ${id(2)}: 20.0 ms, 1 spans, 0 ERROR.\n\n" +
      "By service · operation (spans and self time in ${id(4)}, then in ${id(2)}; largest difference first):\n" +
      "- inventory · GET: 3 spans 90.0 ms vs 0 spans 0 ns (+90.0 ms)\n- checkout · render: 1 spans 80.0 ms vs 0 spans 0 ns (+80.0 ms)\n" +
      "- checkout · GET: 1 spans 30.0 ms vs 1 spans 20.0 ms (+10.0 ms)", w.tool("compare_traces", """{"trace":"${id(4)}"}""").text)
    w.tool("compare_traces", """{"trace":"${id(4)}","other":"${id(1)}"}""").text
      .has("Trace ${id(1)}: 10.0 ms, 1 spans, 0 ERROR.", "- checkout · GET: 1 spans 30.0 ms vs 1 spans 10.0 ms (+20.0 ms)")
    // Trace 5 is the only trace whose root is POST, so there is no alike trace to compare with.
    assertEquals("No other trace in capture `$c` has the root operation POST. | pick the other trace with find_traces and pass it as other.",
      w.fails("compare_traces", """{"trace":"${id(5)}"}"""))
  }

  @Test
  fun `reads name their remedy for no capture, an unknown capture and an unknown trace`() = runBlocking {
    val w = Workspace("api")
    // With no capture yet, list_captures still answers and puts the remedy in next, while
    // capture_overview fails with the same words.
    w.tool("list_captures").run { assertEquals("This folder has no trace capture yet. help the person start one: load the connect skill.", "$text $next") }
    assertEquals("This folder has no trace capture yet. | help the person start one: load the connect skill.", w.fails("capture_overview", "{}"))
    w.captured("api" to batch("checkout", listOf(span(1, 1))))
    assertEquals("There is no capture `nope` in this folder. | call list_captures.", w.fails("find_traces", """{"capture":"nope"}"""))
    assertEquals("Trace does not exist in this capture. | call list_captures for the captures, or find_traces for trace ids.",
      w.fails("read_trace", """{"trace":"${id(9)}"}"""))
    w.observability.close()
  }

  private companion object {
    const val MS = 1_000_000L
    const val T = 1_700_000_000_000_000_000L

    /**
     * Time in ns: at(4, 100) is T plus 4 s and 100 ms. Under span's default start, trace t starts
     * at at(t, 0).
     */
    fun at(second: Long, ms: Long) = T + second * 1_000_000_000 + ms * MS
    fun id(trace: Long) = "%032x".format(trace)

    fun String.has(vararg parts: String) = parts.forEach { assertTrue(it in this, this) }

    suspend fun Workspace.fails(name: String, args: String) = assertThrows<ToolFailure> { tool(name, args) }.let { "${it.message} | ${it.remediation}" }

    /**
     * The capture is started from the batches before the test runs, and close runs even when the
     * test throws.
     */
    fun seeded(w: Workspace, test: suspend (Workspace, String) -> Unit, vararg batches: Pair<String, ExportTraceServiceRequest>) =
      runBlocking { try { test(w, w.captured(*batches)) } finally { w.observability.close() } }

    /**
     * Traces 1-3 one GET each (3 an ERROR); 4 a GET calling inventory three times (one ERROR), then render; 5 web's POST
     * calling checkout; 6 a job with 105 overlapping steps.
     */
    fun shop(test: suspend (Workspace, String) -> Unit) = seeded(Workspace("api", "web"), test,
      "api" to batch("checkout", listOf(span(1, 1, durationNs = 10 * MS), span(2, 1, durationNs = 20 * MS), span(3, 1, durationNs = 40 * MS, error = true),
        span(4, 1, durationNs = 200 * MS), span(4, 5, 1, "render", SPAN_KIND_INTERNAL, at(4, 100), 80 * MS),
        span(5, 2, 1, "POST", startNs = at(5, 5), durationNs = 40 * MS), span(6, 1, name = "job", kind = SPAN_KIND_INTERNAL, durationNs = 110 * MS)) +
        (1..105L).map { span(6, it + 1, 1, "step$it", SPAN_KIND_INTERNAL, at(6, 1), it * MS) }),
      "api" to batch("inventory", listOf(span(4, 2, 1, startNs = at(4, 10), durationNs = 30 * MS), span(4, 3, 1, startNs = at(4, 40), durationNs = 40 * MS),
        span(4, 4, 1, startNs = at(4, 80), durationNs = 20 * MS, error = true))),
      "web" to batch("web", listOf(span(5, 1, name = "POST", durationNs = 50 * MS))),
    )

    /** checkout serves 20 GETs (i ms each), three of which call inventory (one ERROR), and 42 quiet services q1-q42. */
    fun crowd(test: suspend (Workspace, String) -> Unit) = seeded(Workspace("api"), test,
      "api" to batch("checkout", (1..20L).map { span(it, 1, durationNs = it * MS) }),
      "api" to batch("inventory", (1..3L).map { span(it, 2, 1, error = it == 2L) }),
      "api" to ExportTraceServiceRequest.newBuilder()
        .addAllResourceSpans((1..42L).flatMap { batch("q$it", listOf(span(100 + it, 1, kind = SPAN_KIND_INTERNAL))).resourceSpansList }).build(),
    )
  }
}
