/*
 * End-to-end console test. A runner definition in runners.json launches a new JVM that runs
 * Exporter, and the console is driven with typed tool calls and commands. The printed text is
 * checked for the runner list, the runner's output, the capture overview and the stop summary. The
 * jar placed in the pinned Java instrumenter folder names Exporter as its Premain-Class, so the
 * child JVM starts with -javaagent while premain does nothing.
 */
package com.altatix.console

import com.altatix.observability.Workspace
import com.altatix.observability.instrument.InstrumentVersions
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConsoleTest {
  @Test
  fun `a person captures a runner's spans by typing the chat's tool calls`() = runBlocking {
    val folder = Files.createTempDirectory("console")
    // The current JVM's java binary and class path let the child run Exporter from the test
    // classes.
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val args = listOf("-cp", System.getProperty("java.class.path"), Exporter::class.java.name)
    // Values are escaped with quote because paths may hold backslashes or quotes that would break
    // the JSON.
    val runners = Files.writeString(
      folder.resolve("runners.json"),
      """[{"id":"api","definition":{"name":"api","toolchain":null,"cwd":".","environment":{"JAVA_TOOL_OPTIONS":"-Dgreeter.own=1","OTEL_SERVICE_NAME":"shop"},
        "launch":{"mode":"exec","command":null,"executable":${quote(java)},"args":[${args.joinToString { quote(it) }}]}}}]""",
    )
    // An agent jar that loads the runner's own class, standing where the Java instrumenter installs its agent.
    val agent = Files.createDirectories(folder.resolve(".altatix/observability/java-${InstrumentVersions.PINNED.java}"))
    JarOutputStream(Files.newOutputStream(agent.resolve("opentelemetry-javaagent.jar")), Manifest().apply {
      mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
      mainAttributes[Attributes.Name("Premain-Class")] = Exporter::class.java.name
    }).close()
    val bytes = ByteArrayOutputStream()
    val console = Console(folder, runners, home = folder, out = PrintStream(bytes, true))
    fun said() = bytes.toString()

    console.handle("list_observe_sources {}")
    assertTrue(said().contains("`api` api: `$java -cp") && said().contains("last run: never run"), said())
    console.handle("""show_observe_start {"why":"see it","target":"runners","runnerIds":["api"]}""")
    // The card id is read from the console's echo of the tool call and is then clicked.
    val card = Regex("""card (\S+) \(observe_start\)""").find(said())!!.groupValues[1]
    console.handle("click $card")
    console.handle("run api")
    // Polls up to 300 times, 100 ms apart, which is about 30 seconds, for the runner to exit.
    for (i in 1..300) if (!said().contains("[api] exited")) delay(100)
    // The runner's own JAVA_TOOL_OPTIONS is kept, and the javaagent flag is appended after it.
    assertTrue(said().contains("[api] Picked up JAVA_TOOL_OPTIONS: -Dgreeter.own=1 -javaagent:"), said())
    // 200 is the status the receiver answered to the batch, and shop comes from OTEL_SERVICE_NAME
    // in runners.json.
    assertTrue(said().contains("[api] exported 200 as shop\n[api] exited 0"), said())

    console.handle("list_observe_sources {}")
    assertTrue(said().contains("last run: exited 0 ·"), said())
    console.handle("capture_overview {}")
    // Two spans: the checkout batch's root span and its query child.
    assertTrue(said().contains("api › checkout") && said().contains("2 spans"), said())
    console.handle("stop")
    assertTrue(said().contains("stopped: stopped, runner-otlp of api, 2 spans"), said())
    // handle answers false to quit.
    assertFalse(console.handle("quit"))
  }

  /**
   * Backslashes are escaped before quotes, so the backslash added before a quote is not doubled.
   */
  private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

/** The runner's program: exports one batch to the endpoint its launch environment names. */
object Exporter {
  @JvmStatic
  fun main(args: Array<String>) {
    // A checkout batch of two spans, the second naming parent 1 and the operation query.
    val batch = Workspace.batch("checkout", listOf(Workspace.span(1, 1), Workspace.span(1, 2, parent = 1, name = "query")))
    println("exported " + Workspace.post(System.getenv(), batch.toByteArray()).statusCode() + " as " + System.getenv("OTEL_SERVICE_NAME"))
  }

  /**
   * An empty premain lets the jar serve as a javaagent without loading anything.
   */
  @JvmStatic
  fun premain(args: String?) = Unit
}
