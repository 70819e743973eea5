/*
 * Tests the X-Ray tools through ConsoleSession, which is handed a JSON description of AWS
 * connections, their regions and the segment documents each region holds. One region is denied.
 * find_xray_services is checked across every region and for a single one. The capture test starts
 * reads from cards, waits with `until`, and replaces the description with `xray` to complete a
 * subsegment that was in progress.
 */
package com.altatix.observability.xray

import com.altatix.observability.ConsoleSession
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class XRayToolsTest {
  /**
   * The trace id's middle part is this moment in seconds, written as 8 hex digits, and segment
   * times are offsets back from it.
   */
  private val now = System.currentTimeMillis()

  /** A segment document (or with [type] subsegment, one sent alone) of [trace], [ago] ms before now. */
  private fun doc(trace: Int, id: String, name: String, more: String = "", ago: Long = 5_000, end: Boolean = true) =
    """{"trace_id":"1-${"%08x".format(now / 1000)}-${"%024x".format(trace)}","id":"$id","name":"$name",
    "start_time":${BigDecimal.valueOf(now - ago, 3)}${if (end) ""","end_time":${BigDecimal.valueOf(now - ago + 200, 3)}""" else ""}$more}"""

  /**
   * Trace 1: orders calls payments (not watched). Trace 2: orders with a subsegment still in progress (complete
   * when [done]) and a malformed subsegment sent alone. Trace 3: inventory only. Traces 4-7: orders, for a second page.
   */
  private fun xray(done: Boolean = false) = """{"connections":[{"id":"prod","name":"Production","account":"123456789012","regions":[
    {"name":"us-east-1","segments":[
      ${doc(1, "a000000000000001", "orders", ""","origin":"AWS::ECS::Container","subsegments":[${doc(1, "a000000000000002", "payments", ""","namespace":"remote"""")}]""")},
      ${doc(1, "b000000000000001", "payments", ""","parent_id":"a000000000000002","fault":true""")},
      ${doc(2, "c000000000000001", "orders", ""","subsegments":[${doc(2, "c000000000000002", "stock", if (done) "" else ""","in_progress":true""", end = done)}]""")},
      ${doc(2, "nothex", "cache", ""","type":"subsegment","parent_id":"c000000000000001"""")},
      ${doc(3, "d000000000000001", "inventory")}, ${(4..7).joinToString { doc(it, "e00000000000000$it", "orders") }}]},
    {"name":"eu-west-1","denied":true}]}]}"""

  @Test
  fun `find_xray_services lists every connection and region, or one region's services`() = runBlocking<Unit> {
    val s = ConsoleSession(xray = xray())
    val all = s.say("find_xray_services {}")
    assertTrue(all.contains("- connection `prod` Production (account 123456789012) in us-east-1: `orders`, `inventory`, `payments`\n"), all)
    assertTrue(all.contains("in eu-west-1: could not be read: AccessDeniedException: 123456789012 is not authorized to perform xray:GetServiceGraph in eu-west-1"), all)
    // orders counts six requests: traces 1, 2 and 4 to 7. payments' single fault shows as its one
    // error, and the list runs busiest first.
    val one = s.say("""find_xray_services {"connection":"prod","region":"us-east-1"}""")
    assertTrue(
      one.startsWith(
        "X-Ray services in us-east-1, last hour, busiest first:\n- `orders` (AWS::ECS::Container) · 6 requests · 0 errors or faults\n" +
          "- `inventory` · 1 requests · 0 errors or faults\n- `payments` · 1 requests · 1 errors or faults\n",
      ),
      one,
    )
    // A connection without a region is refused, with a remedy pointing back to the call with no
    // arguments.
    val alone = s.say("""find_xray_services {"connection":"prod"}""")
    assertTrue(alone.contains("Failed: region is required with connection.\nRemedy: call find_xray_services without arguments"), alone)
    s.say("quit")

    // With no connections the tool answers with a hint rather than a failure.
    val none = ConsoleSession(xray = """{"connections":[]}""")
    val hint = none.say("find_xray_services {}")
    assertTrue(hint.contains("There is no AWS connection to look through.") && hint.contains("next: say an AWS profile is connected in Tool → Cloud → Connect"), hint)
    none.say("quit")
  }

  @Test
  fun `an X-Ray capture reads while watched, stores each span once and shows a denied read`() = runBlocking<Unit> {
    val s = ConsoleSession(xray = xray())
    // Thirty-three names, one more than the allowed 32.
    val many = (1..33).joinToString { "\"s$it\"" }
    assertTrue(s.say("""show_observe_start {"why":"w","target":"xray","connection":"prod","region":"us-east-1","services":[$many]}""").contains("Failed: services is required for xray: 1 to 32 names."))
    // A bad region or service name still yields a card, but clicking it is refused with 400.
    for ((region, service, refusal) in listOf(
      Triple("Mars", "orders", "Refused (400): Mars is not an AWS region name."),
      Triple("us-east-1", "order\\\"s", "Refused (400): Choose X-Ray service names as its service graph names them."),
    )) {
      val card = s.card("""show_observe_start {"why":"w","target":"xray","connection":"prod","region":"$region","services":["$service"]}""")
      assertTrue(s.say("click $card").contains(refusal))
    }

    s.say("click " + s.card("""show_observe_start {"why":"w","target":"xray","connection":"prod","region":"us-east-1","services":["orders"]}"""))
    // Eight spans come first: trace 1's three documents, trace 2's orders segment, and traces 4 to
    // 7. The stock subsegment is still in progress, and the cache subsegment sent alone is the one
    // rejected.
    s.until { s.latest().spans >= 8 }
    assertEquals(8 to 1L, s.latest().let { it.spans to it.rejected })
    // Completing stock makes it the ninth span. The rejected count stays at one, so each span is
    // stored once across reads.
    s.xray(xray(done = true))
    s.until(15) { s.latest().spans > 8 }
    val view = s.latest()
    assertEquals(9 to 1L, view.spans to view.rejected)
    val services = s.observability.services(s.root, view.id, null).items.map { it.sourceRef to it.service }
    // Every span is filed under the watched orders service, payments included.
    assertEquals(setOf("orders" to "orders", "orders" to "payments"), services.toSet())
    s.say("stop")

    // eu-west-1 denies reads, so the capture records the refused call as its problem.
    s.say("click " + s.card("""show_observe_start {"why":"w","target":"xray","connection":"prod","region":"eu-west-1","services":["orders"]}"""))
    s.until { s.latest().problem != null }
    val listed = s.say("list_captures {}")
    assertTrue(listed.contains("Last read failed: X-Ray in eu-west-1 refused xray:GetTraceSummaries: AccessDeniedException"), listed)
    s.say("quit")
  }
}
