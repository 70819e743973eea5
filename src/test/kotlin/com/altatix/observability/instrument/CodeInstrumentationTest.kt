/*
 * Tests how the standard instrumenters handle Deno, which needs nothing installed, and Go and
 * Rust, which the program sets up in its own code. It also checks that the code-setup card accepts
 * only valid file lists. Each test builds a workspace with `instrumented`, drives it through tool
 * calls and `observability`, and closes it at the end.
 */
package com.altatix.observability.instrument

import com.altatix.chatagent.ToolFailure
import com.altatix.observability.ObservationRefusal
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CodeInstrumentationTest {
  @Test
  fun `Deno needs nothing installed, Go and Rust are set up in code`() = runBlocking {
    val workspace = instrumented("edge" to "deno run main.ts", "svc" to "go run .", "rs" to "cargo run") { Instrumenters.standard(it) }
    val listed = workspace.tool("list_instrumentation").text
    assertTrue(listed.contains("`deno` Deno (zero-code) for edge: installed"), listed)
    assertTrue(listed.contains("`go` Go (code) for svc: the program sets up OpenTelemetry in its code"), listed)
    assertTrue(listed.contains("`rust` Rust (code) for rs: the program sets up"), listed)
    // Go has nothing to install, so both paths refuse it: the direct install fails with status
    // 400, and the install card fails the tool call with a ToolFailure.
    assertEquals(400, assertThrows<ObservationRefusal> { runBlocking { workspace.observability.install(workspace.home, "go") } }.status)
    assertThrows<ToolFailure> { runBlocking { workspace.tool("show_observe_instrument", """{"id":"go","why":"svc"}""") } }

    // Launch environments change only once an instrumented capture is running. Deno then gets
    // OTEL_DENO set to true, but a runner that already sets OTEL_DENO gets no value back, so its
    // own setting stands.
    workspace.capture(instrument = true)
    val (edge, svc) = workspace.runners
    assertEquals("true", workspace.observability.launchEnvironment(edge, emptyMap())["OTEL_DENO"])
    assertEquals(null, workspace.observability.launchEnvironment(edge, mapOf("OTEL_DENO" to "false"))["OTEL_DENO"])
    // Go gets no OTEL_SERVICE_NAME at launch, because its setup lives in the program's code.
    assertEquals(null, workspace.observability.launchEnvironment(svc, emptyMap())["OTEL_SERVICE_NAME"])
    workspace.observability.close()
  }

  @Test
  fun `the code setup card takes 1 to 4 files inside the folder`() = runBlocking {
    val workspace = instrumented("svc" to "go run .") { Instrumenters.standard(it) }
    suspend fun setup(toolchain: String, paths: List<String>) =
      workspace.tool("show_observe_code_setup", """{"toolchain":"$toolchain","why":"w","files":[${paths.joinToString { """{"path":"$it","snippet":"x"}""" }}]}""")
    val card = setup("go", listOf("cmd/main.go")).widget!!
    assertEquals("observe_code_setup", card.kind)
    assertEquals(listOf(mapOf("path" to "cmd/main.go", "snippet" to "x")), (card.payload as Map<*, *>)["files"])
    // Every case must fail: an unknown toolchain, no files, five files (one more than four), a
    // path that climbs out with `..`, and an absolute path under the workspace root.
    for ((toolchain, paths) in listOf("zig" to listOf("a"), "go" to emptyList(), "rust" to List(5) { "f$it.rs" }, "go" to listOf("../x.go"), "go" to listOf("${workspace.root}/main.go"))) {
      assertThrows<ToolFailure>("$toolchain $paths") { runBlocking { setup(toolchain, paths) } }
    }
    workspace.observability.close()
  }
}
