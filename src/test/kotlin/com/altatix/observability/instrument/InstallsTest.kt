package com.altatix.observability.instrument

import com.altatix.client.observability.StartRunnerCapture
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import com.altatix.observability.DefaultObservability
import com.altatix.observability.Workspace
import com.altatix.observability.ObservationRefusal
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A Notifier that writes down what it is told. */
class Told : Notifier {
  val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

  override fun begin(work: Work): Running {
    events += "begin ${work.label}"
    return object : Running {
      override fun done(message: String?) { events += "done" }
      override fun failed(message: String) { events += "failed $message" }
      override fun cancelled() { events += "cancelled" }
    }
  }
}

/** A workspace with [runners] (id to command), its DefaultObservability given [instrumenters] for an install directory, as the host builds it. */
fun instrumented(vararg runners: Pair<String, String>, notifier: Notifier = Notifier.NONE, instrumenters: (Path) -> Instrumenters): Workspace =
  Workspace(make = {
    DefaultObservability(
      currentRoot = { open },
      databaseFile = { it.resolve(".observability/traces.db") },
      eligibleRunners = { this.runners.map { it.id }.toSet() },
      notifier = notifier,
      configurations = { this.runners },
      instrumenters = instrumenters(root.resolve(".installs")),
    )
  }).apply { this.runners = runners.map { (id, command) -> runner(id, command) } }

/** Starts a runner capture of every runner, with or without instrumented launches. */
suspend fun Workspace.capture(instrument: Boolean) =
  observability.start(home, StartRunnerCapture(Workspace.captureId(), runners.map { it.id }, instrument))

/** Writes an executable shell script; `%` in [body] stands for the shell's `$`. */
fun script(file: Path, body: String): Path {
  Files.createDirectories(file.parent)
  Files.writeString(file, "#!/bin/sh\n${body.replace('%', '$')}\n")
  file.toFile().setExecutable(true)
  return file
}

class InstallsTest {
  @Test
  fun `two clicks at once install once and tell the notifier`() = runBlocking {
    val told = Told()
    val bin = Files.createTempDirectory("bin")
    val log = bin.resolve("log")
    script(bin.resolve("npm"), """
      echo "$*" >> "$log"; sleep 0.3
      m="$3/node_modules/@opentelemetry/auto-instrumentations-node/build/src"; mkdir -p "%m"
      echo '{}' > "%m/../../package.json"; touch "%m/register.js"
    """.trimIndent())
    val workspace = instrumented("web" to "node app.js", notifier = told) { Instrumenters(listOf(NodeInstrumenter(it, npm = { bin.resolve("npm") }, notifier = told))) }
    val views = (1..2).map { async(Dispatchers.Default) { workspace.observability.install(workspace.home, "node") } }.awaitAll()
    assertTrue(views.all { it.installed }, views.toString())
    assertEquals(1, Files.readAllLines(log).size)
    assertEquals(listOf("begin Node.js instrumentation", "done"), told.events)
    workspace.observability.close()
  }

  @Test
  fun `an install that fails unexpectedly is refused with a general message`() = runBlocking {
    val told = Told()
    val workspace = instrumented("api" to "mvn spring-boot:run") { Instrumenters(listOf(JavaInstrumenter(it, repository = URI("http://127.0.0.1:1/"), notifier = told))) }
    val refusal = assertThrows<ObservationRefusal> { runBlocking { workspace.observability.install(workspace.home, "java") } }
    assertEquals(502 to "Could not install tracing for Java. Try again.", refusal.status to refusal.message)
    assertEquals("failed ${refusal.message}", told.events.last())
    workspace.observability.close()
  }
}
