/*
 * Checks the Node.js instrumenter against a shell script named npm, and against a folder where no
 * npm exists. The script logs its arguments and lays out the package tree that the instrumenter
 * reads. Install finds the register file through the package manifest's `./register` export.
 * Launches of instrumented captures then append `--require` for that file to NODE_OPTIONS, and ES
 * module runners also get the loader hook.
 */
package com.altatix.observability.instrument

import com.altatix.observability.ObservationRefusal
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NodeInstrumentationTest {
  private val versions = InstrumentVersions.PINNED

  @Test
  fun `npm installs the pinned packages and launches require the register file`() = runBlocking {
    val bin = Files.createTempDirectory("bin")
    val log = bin.resolve("log")
    // A fake npm: the package's manifest points ./register at its file, and the loader hook is there.
    script(bin.resolve("npm"), """
      echo "$*" > "$log"
      m="$3/node_modules/@opentelemetry"; mkdir -p "%m/auto-instrumentations-node/dist" "%m/instrumentation"
      echo '{"exports":{"./register":{"require":{"default":"./dist/register.cjs"}}}}' > "%m/auto-instrumentations-node/package.json"
      touch "%m/auto-instrumentations-node/dist/register.cjs" "%m/instrumentation/hook.mjs"
    """.trimIndent())
    val workspace = instrumented("web" to "node app.js") {
      // npm is looked up with the script's folder passed as the search path, so the test decides
      // whether it can be found.
      Instrumenters(listOf(NodeInstrumenter(it, npm = { Executables.find("npm", bin.toString()) })))
    }
    val esm = workspace.root.resolve("esm")
    Files.createDirectories(esm)
    // `"type":"module"` in this folder's package.json makes the runner started here an ES module
    // app, which also gets the loader hook.
    Files.writeString(esm.resolve("package.json"), """{"type":"module"}""")
    // Adds a second runner whose working directory is the module folder, so one install serves
    // both runners.
    workspace.runners = listOf(workspace.runners[0], workspace.runner("esm", "node server.mjs", cwd = "esm"))

    val view = workspace.observability.install(workspace.home, "node")
    assertEquals(listOf("web", "esm"), view.runners)
    // node_modules sits under a folder named for the pinned auto-instrumentations version. The
    // view's path is that folder, two levels above `@opentelemetry`.
    val modules = workspace.root.resolve(".installs/node-${versions.nodeAuto}/node_modules/@opentelemetry")
    assertEquals(modules.parent.parent.toString(), view.path)
    val argv = Files.readString(log)
    // All three packages must appear on npm's command line with their pins. The exporter shares
    // the SDK's version.
    for (pin in listOf("auto-instrumentations-node@${versions.nodeAuto}", "sdk-node@${versions.nodeSdk}", "exporter-trace-otlp-proto@${versions.nodeSdk}")) {
      assertTrue(argv.contains("@opentelemetry/$pin"), argv)
    }

    workspace.capture(instrument = true)
    // The required file is the one the manifest's `./register` require export names
    // (`dist/register.cjs`), not a fixed file name.
    val register = "--require ${modules.resolve("auto-instrumentations-node/dist/register.cjs")}"
    val own = mapOf("NODE_OPTIONS" to "--max-old-space-size=512")
    assertEquals("--max-old-space-size=512 $register", workspace.observability.launchEnvironment(workspace.runners[0], own)["NODE_OPTIONS"])
    // The ES module runner gets the same `--require`, followed by `--experimental-loader` with the
    // hook file given as a file URI.
    assertEquals(
      "--max-old-space-size=512 $register --experimental-loader=${modules.resolve("instrumentation/hook.mjs").toUri()}",
      workspace.observability.launchEnvironment(workspace.runners[1], own)["NODE_OPTIONS"],
    )
    workspace.observability.close()
  }

  @Test
  fun `without npm the status says what is missing`() = runBlocking {
    // An empty folder, so npm cannot be found there.
    val empty = Files.createTempDirectory("bin")
    val workspace = instrumented("web" to "npm start") {
      Instrumenters(listOf(NodeInstrumenter(it, npm = { Executables.find("npm", empty.toString()) })))
    }
    assertTrue(workspace.tool("list_instrumentation").text.contains("Problem: Tracing a Node app needs Node.js"))
    // Without npm the install is refused with 409. An instrumented capture then instruments no
    // runner and adds no NODE_OPTIONS.
    assertEquals(409, assertThrows<ObservationRefusal> { runBlocking { workspace.observability.install(workspace.home, "node") } }.status)
    assertEquals(emptyList<String>(), workspace.capture(instrument = true).instrumented)
    assertNull(workspace.observability.launchEnvironment(workspace.runners.single(), emptyMap())["NODE_OPTIONS"])
    workspace.observability.close()
  }
}
