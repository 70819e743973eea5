/*
 * Drives the Python instrumenter through a shell script placed as the workspace venv's python. The
 * script answers the version probe, the bootstrap listing and pip. It fails the probe while
 * `broken` exists and pip while `nopip` exists. The test walks three states in order, each leaving
 * markers and the log for the next: a broken interpreter, then a failing pip, then a working
 * install whose launches get PYTHONPATH.
 */
package com.altatix.observability.instrument

import com.altatix.observability.ObservationRefusal
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PythonInstrumentationTest {
  @Test
  fun `pip installs for the venv's Python, probed once, and launches get PYTHONPATH`() = runBlocking {
    val told = Told()
    val workspace = instrumented("app" to "flask run", notifier = told) { Instrumenters.standard(it, told) }
    val bin = workspace.root.resolve(".venv/bin")
    val log = bin.resolve("log")
    // A fake interpreter: it fails its probe while `broken` exists and pip while `nopip` exists.
    script(bin.resolve("python"), """
      d=%(dirname "%0"); echo "%*" >> "%d/log"
      case "%2" in
        *version_info*) [ -f "%d/broken" ] && { echo "ERROR: bad interpreter"; exit 1; }; echo 3.12 ;;
        *bootstrap*) echo "opentelemetry-instrumentation-flask==0.1b0" ;;
        pip) [ -f "%d/nopip" ] && { echo "ERROR: no network"; exit 1; }
          while [ "%1" != --target ]; do shift; done
          mkdir -p "%2/opentelemetry/instrumentation/auto_instrumentation"; touch "%2/opentelemetry/instrumentation/auto_instrumentation/sitecustomize.py" ;;
      esac
    """.trimIndent())
    val install = suspend { workspace.observability.install(workspace.home, "python") }

    // While `broken` exists the probe exits 1. The same message then appears as a Problem in the
    // listing, as the install's refusal, and in the notifier's failure.
    Files.createFile(bin.resolve("broken"))
    val unreadable = "This runner's Python could not be run in ${workspace.root}. Check the runner, then try again."
    assertTrue(workspace.tool("list_instrumentation").text.contains("Problem: $unreadable"))
    assertEquals(unreadable, assertThrows<ObservationRefusal> { runBlocking { install() } }.message)
    assertEquals("failed $unreadable", told.events.last())

    Files.delete(bin.resolve("broken"))
    // The log is cleared so the probe count below covers only the two later installs.
    Files.delete(log)
    Files.createFile(bin.resolve("nopip"))
    val refusal = assertThrows<ObservationRefusal> { runBlocking { install() } }
    // A failing pip gives 502 with a general message, and nothing is left in the installs folder.
    assertEquals(502 to "Tracing could not be installed for this Python app. Try again.", refusal.status to refusal.message)
    assertTrue(Files.list(workspace.root.resolve(".installs")).use { it.count() } == 0L)

    Files.delete(bin.resolve("nopip"))
    // The install folder name carries both the pinned distro version and the Python version the
    // probe printed, here 3.12.
    val home = workspace.root.resolve(".installs/python-${InstrumentVersions.PINNED.pythonDistro}-py3.12")
    assertEquals(home.toString(), install().path)
    val calls = Files.readAllLines(log)
    // Two installs ran since the log was cleared, yet the version probe appears only once, so its
    // result is reused.
    assertEquals(1, calls.count { "version_info" in it }, calls.toString())
    // The last pip call upgrades and ends with the package that the bootstrap step listed.
    assertTrue(calls.last().contains("--upgrade") && calls.last().endsWith("opentelemetry-instrumentation-flask==0.1b0"), calls.last())

    workspace.capture(instrument = true)
    val path = workspace.observability.launchEnvironment(workspace.runners.single(), mapOf("PYTHONPATH" to "/own"))["PYTHONPATH"]
    // The auto-instrumentation folder comes first, then the install folder, then the runner's own
    // PYTHONPATH, joined with the platform's path separator.
    assertEquals(listOf("$home/opentelemetry/instrumentation/auto_instrumentation", "$home", "/own").joinToString(File.pathSeparator), path)

    // A runner that names its interpreter by a Windows path is probed with that one, not the venv's.
    workspace.runners = listOf(workspace.runner("app", "C:\\Python312\\python.exe app.py"))
    // The interpreter named in the command is the one probed. Where that path cannot be run, the
    // listing reports it as the Problem.
    assertTrue(workspace.tool("list_instrumentation").text.contains("Problem: Cannot run program \"C:\\Python312\\python.exe\""))
    workspace.observability.close()
  }
}
