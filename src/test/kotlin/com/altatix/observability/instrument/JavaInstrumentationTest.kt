/*
 * Runs the Java agent install end to end against a local HTTP server that serves the pinned agent
 * jar and its checksum files. It then checks that only instrumented captures add the agent to
 * JAVA_TOOL_OPTIONS. The `files` map is the server's whole state. Each step puts or removes
 * entries before calling install, so the order of the steps decides what the instrumenter
 * downloads and checks.
 */
package com.altatix.observability.instrument

import com.altatix.observability.ObservationRefusal
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JavaInstrumentationTest {
  private val version = InstrumentVersions.PINNED.java
  private val jar = "opentelemetry-javaagent-$version.jar"
  private val agent = "agent bytes".toByteArray()

  /** The repository's files by name; what is absent answers 404. */
  private val files = mutableMapOf<String, ByteArray>()
  /**
   * Port 0 lets the OS choose a free port. Requests are answered by their last path segment alone,
   * so whatever folder layout the instrumenter asks for maps to one key of `files`.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val body = files[exchange.requestURI.path.substringAfterLast('/')]
      // An absent file sends length -1, which the JDK server takes as no response body. A present
      // file sends its exact size.
      exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    start()
  }

  /**
   * Hex digest of the served agent bytes, in the form a checksum file carries.
   */
  private fun digest(algorithm: String) = HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(agent))

  @Test
  fun `the card installs the checked agent and captured launches get it`() = runBlocking {
    val told = Told()
    val workspace = instrumented("api" to "java -jar app.jar", notifier = told) {
      Instrumenters(listOf(JavaInstrumenter(it, repository = URI("http://127.0.0.1:${server.address.port}/"), notifier = told)))
    }
    val installs = workspace.root.resolve(".installs")
    assertTrue(workspace.tool("list_instrumentation").text.contains("`java` Java (zero-code) for api: not installed (pins $version)"))
    assertEquals("observe_instrument", workspace.tool("show_observe_instrument", """{"id":"java","why":"api"}""").widget?.kind)

    // A wrong digest, or no checksum at all, is refused and nothing is kept.
    files[jar] = agent
    // Sixty-four zeros is a well-formed SHA-256 hex string that does not match the agent, so the
    // first pass fails on the digest check. The second pass removes the file, so it fails because
    // no checksum is published at all.
    files["$jar.sha256"] = "${"0".repeat(64)}  $jar".toByteArray()
    for (published in listOf(true, false)) {
      if (!published) files.remove("$jar.sha256")
      val refusal = assertThrows<ObservationRefusal> { runBlocking { workspace.observability.install(workspace.home, "java") } }
      assertEquals(502, refusal.status)
      // After either failure the installs folder must be absent or empty, so no unchecked agent is
      // kept.
      assertFalse(Files.exists(installs) && Files.list(installs).use { it.count() } > 0)
    }

    // The first published checksum is the one checked: a wrong SHA-1 after a right SHA-256 does not matter.
    files["$jar.sha256"] = digest("SHA-256").toByteArray()
    // This SHA-1 file holds a wrong digest. The install still succeeds because the SHA-256 file is
    // found first and is the one checked.
    files["$jar.sha1"] = "1".repeat(40).toByteArray()
    val view = workspace.observability.install(workspace.home, "java")
    // The agent is kept under a folder named for the pinned version, and the jar's own name drops
    // the version.
    val kept = installs.resolve("java-$version/opentelemetry-javaagent.jar")
    assertTrue(view.installed)
    assertEquals(kept.toString(), view.path)
    assertArrayEquals(agent, Files.readAllBytes(kept))
    assertEquals("done", told.events.last())
    assertEquals("installed", workspace.tool("show_observe_instrument", """{"id":"java","why":"api"}""").summary)

    val configuration = workspace.runners.single()
    // A capture without instrumentation adds no agent to the launch. It is stopped before the
    // instrumented capture starts.
    val plain = workspace.capture(instrument = false)
    assertNull(workspace.observability.launchEnvironment(configuration, emptyMap())["JAVA_TOOL_OPTIONS"])
    workspace.observability.stop(workspace.home, plain.id)
    assertEquals(listOf("api"), workspace.capture(instrument = true).instrumented)
    val options = workspace.observability.launchEnvironment(configuration, mapOf("JAVA_TOOL_OPTIONS" to "-Xmx1g"))
    // The agent option is appended after the runner's own JAVA_TOOL_OPTIONS, separated by a space.
    assertEquals("-Xmx1g -javaagent:$kept", options["JAVA_TOOL_OPTIONS"])
    // Passing back an environment that already carries the agent yields no JAVA_TOOL_OPTIONS, so a
    // relaunch does not add -javaagent a second time.
    assertNull(workspace.observability.launchEnvironment(configuration, options)["JAVA_TOOL_OPTIONS"])
    workspace.observability.close()
  }

  /**
   * Stops the server with no delay after each test, freeing its port.
   */
  @AfterEach
  fun stop() = server.stop(0)
}
