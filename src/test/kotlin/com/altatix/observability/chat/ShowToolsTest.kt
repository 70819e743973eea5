/*
 * Checks the agent's show_ tools and its choice and skill tools. Each call returns text plus a
 * card widget whose kind, title and payload must match, and bad input raises a ToolFailure with
 * the expected message. shown gives every test a folder with runner api and a capture holding one
 * checkout span of trace 1, then closes the store afterwards. card asserts that a widget exists
 * and that its id starts with the ToolContext name "test/".
 */
package com.altatix.observability.chat

import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.observability.Workspace
import com.altatix.observability.Workspace.Companion.batch
import com.altatix.observability.Workspace.Companion.span
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ShowToolsTest {
  /**
   * Trace 1 as 32 hex digits: thirty-one zeros and then 1.
   */
  private val trace = "%032x".format(1)

  @Test
  fun `show_observe_trace shows a read trace's waterfall and fails on an unknown trace before any card`() = shown { w, c ->
    val result = w.tool("show_observe_trace", """{"trace":"${trace.uppercase()}","why":"the slow query"}""")
    // The tool was given the id in upper case but answers in lower case.
    assertEquals("The person now sees trace $trace's waterfall.", result.text)
    // The card title holds only the first 8 digits of the trace id.
    result.card("observe_trace", "Trace 00000000", mapOf("root" to w.home, "captureId" to c, "traceId" to trace, "why" to "the slow query"))
    // Trace 9 was never posted, so the call fails and returns no card.
    val failure = assertThrows<ToolFailure> { w.tool("show_observe_trace", """{"trace":"${"%032x".format(9)}"}""") }
    assertEquals("Trace does not exist in this capture.", failure.message)
  }

  @Test
  fun `show_observe_latency shows one service's latency or the whole capture's`() = shown { w, c ->
    w.tool("show_observe_latency", """{"sourceRef":"api","service":"checkout","why":"p95 rose"}""").card("observe_latency", "Latency: checkout",
      mapOf("root" to w.home, "captureId" to c, "sourceRef" to "api", "service" to "checkout", "why" to "p95 rose"))
    val whole = w.tool("show_observe_latency")
    assertEquals("The person now sees the capture's latency over time.", whole.text)
    // With no arguments the card covers the whole capture, and its sourceRef, service and why are
    // null.
    whole.card("observe_latency", "Latency: all services", mapOf("root" to w.home, "captureId" to c, "sourceRef" to null, "service" to null, "why" to null))
  }

  @Test
  fun `show_observe_services shows the capture's service map`() = shown { w, c ->
    val result = w.tool("show_observe_services", """{"capture":"$c","why":"who calls whom"}""")
    assertEquals("The person now sees the service map of capture $c.", result.text)
    result.card("observe_services", "Service map", mapOf("root" to w.home, "captureId" to c, "why" to "who calls whom"))
  }

  @Test
  fun `show_choices asks with 2 to 6 options`() = shown { w, _ ->
    val result = w.tool("show_choices", """{"question":"Which runner?","options":["api"," web ",""]}""")
    assertEquals("stop here and wait for the person's choice.", result.next)
    // " web " is trimmed and the empty option is dropped, leaving two options.
    result.card("choices", "Which runner?", mapOf("question" to "Which runner?", "options" to listOf("api", "web")))
    // A single option is below the minimum of two.
    assertEquals("Give 2 to 6 options.", assertThrows<ToolFailure> { w.tool("show_choices", """{"question":"Q","options":["a"]}""") }.message)
  }

  @Test
  fun `request_skills hands over the named skills' bodies and tools, and names the skills for an unknown one`() = shown { w, _ ->
    val text = w.tool("request_skills", """{"skills":["performance","connect"]}""").text
    assertTrue(text.startsWith("Skill `performance`, tools: list_captures, capture_overview, service_timeline, service_operations, find_traces, " +
      "read_trace, compare_traces, show_observe_trace, show_observe_latency, show_observe_services\n\n# Diagnosing performance\n"), text)
    assertTrue("\n\nSkill `connect`, tools: list_observe_sources, " in text && "# Connecting a source" in text, text)
    val failure = assertThrows<ToolFailure> { w.tool("request_skills", """{"skills":["traces","nope"]}""") }
    // The unknown skill is named in the message, and the known skills are listed in the
    // remediation.
    assertEquals("There is no skill `nope`. | the skills are connect, traces, performance.", "${failure.message} | ${failure.remediation}")
  }

  private fun ToolResult.card(kind: String, title: String, payload: Map<String, Any?>) {
    // checkNotNull reports the tool's text when the tool returned no widget.
    val card = checkNotNull(widget) { text }
    assertTrue(card.id.startsWith("test/"), card.id)
    assertEquals(listOf(kind, title, payload), listOf(card.kind, card.title, card.payload))
  }

  private fun shown(test: suspend (Workspace, String) -> Unit) = runBlocking {
    val w = Workspace("api")
    try { test(w, w.captured("api" to batch("checkout", listOf(span(1, 1))))) } finally { w.observability.close() }
  }
}
