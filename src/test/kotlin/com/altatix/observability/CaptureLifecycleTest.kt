/*
 * Tests a capture's life across starting, refusing, receiving, stopping, forgetting, closing and
 * reopening, against Workspace fixtures and the observability service. CaptureSteps holds the
 * helpers the capture tests share. runnerCapture starts a capture and returns the launch
 * environment that points a runner at the receiver. refusal turns an ObservationRefusal into its
 * status. sql reads or changes the database file directly with plain JDBC, bypassing the service.
 */
package com.altatix.observability

import com.altatix.client.observability.StartRunnerCapture
import com.altatix.observability.CaptureSteps.refusal
import com.altatix.observability.CaptureSteps.runnerCapture
import com.altatix.observability.CaptureSteps.sql
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import com.altatix.observability.store.TraceStore
import java.net.ConnectException
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Steps the capture tests share. */
internal object CaptureSteps {
  /** Starts a capture of [runners] and returns its id and the first runner's launch environment. */
  suspend fun Workspace.runnerCapture(vararg runners: String = arrayOf("api")): Pair<String, Map<String, String>> {
    val id = Workspace.captureId()
    observability.start(home, StartRunnerCapture(id, runners.toList(), false))
    // The environment is read after the start because only a runner of an active capture gets the
    // OTLP variables.
    return id to observability.launchEnvironment(home, runners[0])
  }

  /** The status of the refusal [block] ends in, or 0 when it succeeds. */
  suspend fun refusal(block: suspend () -> Any?): Int =
    try { block(); 0 } catch (refused: ObservationRefusal) { refused.status }

  /** A one-number SQL statement run on [file] with plain JDBC. */
  fun sql(file: Path, statement: String): Int = DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
    c.createStatement().use { if (it.execute(statement)) it.resultSet.use { r -> r.next(); r.getInt(1) } else it.updateCount }
  }
}

class CaptureLifecycleTest {
  /**
   * .observability/traces.db under the workspace root, and the same path is passed to
   * DefaultObservability in the tests that build their own.
   */
  private val db = { root: Path -> root.resolve(".observability/traces.db") }

  @Test
  fun `start, stop and forget a runner capture`() = runBlocking {
    val ws = Workspace("api")
    val o = ws.observability
    val (id, env) = ws.runnerCapture()
    assertEquals("receiving", o.captures(ws.home).single().state)
    Workspace.post(env, Workspace.batch("checkout", listOf(Workspace.span(1, 1))).toByteArray())
    // Forgetting a capture that is still receiving is refused with 409.
    assertEquals(409, refusal { o.forget(ws.home, id) })
    val stopped = o.stop(ws.home, id)
    // The one posted span was stored, and stopping set endedAt.
    assertEquals(listOf("stopped", 1, true), listOf(stopped.state, stopped.spans, stopped.endedAt != null))
    // After stop, the receiver no longer accepts connections on the capture's endpoint.
    assertThrows<ConnectException> { Workspace.post(env, ByteArray(0)) }
    o.forget(ws.home, id)
    assertTrue(o.captures(ws.home).isEmpty())
    o.close()
    // The forgotten capture's spans are gone from the file once the service is closed.
    assertEquals(0, sql(db(ws.root), "SELECT count(*) FROM spans"))
  }

  @Test
  fun `start refuses bad selections, repeats and a second capture, and undoes a failed start`() = runBlocking {
    val ended = mutableListOf<String>()
    val notifier = object : Notifier {
      override fun begin(work: Work) = object : Running {
        override fun done(message: String?) { ended += "done" }
        override fun failed(message: String) { ended += "failed" }
        override fun cancelled() { ended += "cancelled" }
      }
    }
    // The runner ids api and web are the only ones a start may select, and the notifier records
    // how each announced piece of work ends.
    val ws = Workspace(make = { DefaultObservability({ open }, db, { setOf("api", "web") }, notifier) })
    val o = ws.observability
    val id = Workspace.captureId()
    suspend fun start(id: String, vararg refs: String) = refusal { o.start(ws.home, StartRunnerCapture(id, refs.toList(), false)) }
    // The four 400s are an id not made by captureId, no runners, a repeated runner, and the
    // unknown runner ghost.
    assertEquals(listOf(400, 400, 400, 400), listOf(start("capture-1", "api"), start(id), start(id, "api", "api"), start(id, "ghost")))
    // Of the four refusals, exactly one was announced and ended as failed, and none left a capture
    // behind.
    assertEquals(listOf("failed"), ended)
    assertTrue(o.captures(ws.home).isEmpty())
    // The order of runners does not matter: web then api is accepted, and restarting with api then
    // web returns the same view.
    assertEquals(0, start(id, "web", "api"))
    val view = o.captures(ws.home).single()
    assertEquals(view, o.start(ws.home, StartRunnerCapture(id, listOf("api", "web"), false)))
    // While this capture is active, a different selection under its id and a new capture id are
    // both refused with 409.
    assertEquals(listOf(409, 409), listOf(start(id, "api"), start(Workspace.captureId(), "api")))
    o.close()
    // Closing the service ends the active capture's work as done.
    assertEquals(listOf("failed", "done"), ended)
  }

  @Test
  fun `a 13th capture is refused`() = runBlocking {
    val ws = Workspace("api")
    // Twelve stopped captures are kept, so the thirteenth start is refused with 409 and the count
    // stays 12.
    repeat(12) { ws.observability.stop(ws.home, ws.runnerCapture().first) }
    assertEquals(409, refusal { ws.runnerCapture() })
    assertEquals(12, ws.observability.captures(ws.home).size)
    ws.observability.close()
  }

  @Test
  fun `only a runner of the active capture in the open folder gets the OTLP variables`() = runBlocking {
    val ws = Workspace("api", "web")
    val o = ws.observability
    // Before any capture starts, no runner gets variables.
    assertTrue(o.launchEnvironment(ws.home, "api").isEmpty())
    val (_, env) = ws.runnerCapture("api")
    assertEquals("http/protobuf", env["OTEL_EXPORTER_OTLP_TRACES_PROTOCOL"])
    assertTrue(env.getValue("OTEL_EXPORTER_OTLP_TRACES_ENDPOINT").startsWith("http://127.0.0.1:"))
    assertTrue(o.launchEnvironment(ws.home, "web").isEmpty())
    // Only the open folder's home counts, so another folder gets nothing.
    assertTrue(o.launchEnvironment(Files.createTempDirectory("other").toString(), "api").isEmpty())
    // With no folder open, even the active capture's runner gets nothing.
    ws.open = null
    assertTrue(o.launchEnvironment(ws.home, "api").isEmpty())
    o.close()
  }

  @Test
  fun `revisions follow changes until release, which finishes the capture, and the folder is locked`() = runBlocking {
    val ws = Workspace("api")
    val o = ws.observability
    val revisions = o.revisions(ws.home)
    // UNDISPATCHED starts collecting at once, so the collected list begins with the revision
    // current before the capture.
    val all = async(start = CoroutineStart.UNDISPATCHED) { revisions.toList() }
    val first = revisions.first()
    val (id, env) = ws.runnerCapture()
    val started = revisions.first()
    Workspace.post(env, Workspace.batch("checkout", listOf(Workspace.span(1, 1))).toByteArray())
    // Revisions increase: starting the capture and receiving a span each advance them.
    assertTrue(first < started && started < revisions.first())
    val second = DefaultObservability({ ws.root }, db, { emptySet() })
    // A second service on the same root is refused with 409 while the folder is locked.
    assertEquals(409, refusal { second.captures(ws.home) })
    ws.open = null
    o.workspaceChanged()
    // Closing the folder ends the flow, and its first element is still the revision seen before
    // the capture.
    assertEquals(first, withTimeout(5_000) { all.await() }.first())
    ws.open = ws.root
    // Releasing the folder stopped the capture.
    assertEquals("stopped", o.captures(ws.home).single { it.id == id }.state)
    val (other, _) = ws.runnerCapture()
    o.close()
    assertEquals("stopped", o.captures(ws.home).single { it.id == other }.state)
    // close also stops the active capture, and calling close a second time does not fail.
    o.close()
  }

  @Test
  fun `reopening marks a receiving capture interrupted and removes captures ended over a day ago`() = runBlocking {
    val ws = Workspace("api")
    val file = db(ws.root)
    Files.createDirectories(file.parent)
    // The span's trace id is 32 hex digits and its span id is 16, with no parent.
    val span = ObservedSpan("0".repeat(31) + "1", "0".repeat(15) + "1", null, "checkout", "GET", "SERVER", "UNSET", 1, 2)
    TraceStore(file).use { store ->
      listOf("left", "old", "recent").forEach { store.start(it, "runner-otlp", listOf("api")) }
      store.append("old", "api", SpanBatch(listOf(span), 0))
      store.stop("old")
      store.stop("recent")
    }
    // 3,600,000 is an hour in milliseconds, so ended_at is shifted as milliseconds.
    val hour = 3_600_000
    // old ends 25 hours back and recent 23, on either side of one day.
    sql(file, "UPDATE captures SET ended_at=ended_at-${25 * hour} WHERE id='old'")
    sql(file, "UPDATE captures SET ended_at=ended_at-${23 * hour} WHERE id='recent'")
    val views = ws.observability.captures(ws.home).associate { it.id to it.state }
    // old is removed, recent stays stopped, and left becomes interrupted.
    assertEquals(mapOf("left" to "interrupted", "recent" to "stopped"), views)
    ws.observability.close()
    // Removing old also removed its one span.
    assertEquals(0, sql(file, "SELECT count(*) FROM spans"))
  }
}
