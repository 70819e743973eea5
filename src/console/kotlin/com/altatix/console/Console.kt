/*
 * A line-driven console over one folder's observability: main parses the arguments, builds a
 * Console and feeds each standard-input line to handle. handle either runs a built-in command or
 * calls a chat tool by name with JSON arguments. Tool results are printed, and any card is kept in
 * widgets so that click can later do what its button does, starting runner, kube or X-Ray captures
 * through observability. run launches saved runners on the background scope with the capture's
 * launch environment and records their state in states, which the Runners view reports to the
 * agent. quit comes last: it cancels and joins the background jobs before closing observability.
 */
package com.altatix.console

import com.altatix.cache.CacheRegistry
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.DiscoveredRunner
import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXRayCapture
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.WidgetResponse
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import com.altatix.observability.DefaultObservability
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.chat.ObservabilityAgent
import com.altatix.observability.chat.ObserveRunner
import com.altatix.observability.chat.ObserveRunners
import com.altatix.observability.discover.AwsTraceConnection
import com.altatix.observability.discover.ClusterRef
import com.altatix.observability.discover.TraceSourceDirectory
import com.altatix.observability.instrument.Instrumenters
import com.altatix.observability.kube.TraceQueryTunnels
import com.altatix.observability.xray.XRayConnections
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.stubs.FileCluster
import com.altatix.stubs.FileXRay
import java.io.PrintStream
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.system.exitProcess
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** One open folder as the host app joins it. */
class Console(
  folder: Path,
  runnersFile: Path? = null,
  kubeFile: Path? = null,
  xrayFile: Path? = null,
  home: Path = Path.of(System.getProperty("user.home")),
  private val out: PrintStream = System.out,
) {
  /**
   * Made absolute and normalized once, because rootText keys every observability call and runner
   * working directories resolve against root.
   */
  private val root = folder.toAbsolutePath().normalize()
  private val rootText = root.toString()
  /**
   * readRunners reads rootText, so this must stay below it. Without a runners file the list is
   * empty, and the file is read only here, so later edits to it are not seen.
   */
  private val saved: List<RunConfigurationResponse> = runnersFile?.let(::readRunners).orEmpty()
  /**
   * cluster and aws are null when their file was not given. Observability then gets the NONE
   * tunnels and connections, and the directory lists none.
   */
  private val cluster = kubeFile?.let(::FileCluster)
  private val aws = xrayFile?.let(::FileXRay)
  /**
   * Maps a runner id to its last run state ("running", "exited …" or "failed to start: …"). It is
   * a concurrent map because run writes it from the caller and from background coroutines while
   * Runners.list reads it.
   */
  private val states = ConcurrentHashMap<String, String>()
  /**
   * Keeps cards in the order they were first shown, so click without an id takes the latest. show
   * and click are its only users, both on the handle path.
   */
  private val widgets = LinkedHashMap<String, WidgetResponse>()
  // The revisions watch and the launched runners; quitting cancels them, which kills the runners.
  private val jobs = SupervisorJob()
  /**
   * Dispatchers.IO because the runner coroutines block on process output; the SupervisorJob keeps
   * one failing child from cancelling the others.
   */
  private val background = CoroutineScope(jobs + Dispatchers.IO)
  private val notifier = PrintingNotifier()

  /**
   * Each folder's traces go to .observability/traces.db under it, and group runners are never
   * eligible. The cache registry is created fresh here and not kept.
   */
  val observability: DefaultObservability = DefaultObservability(
    currentRoot = { root },
    databaseFile = { it.resolve(".observability/traces.db") },
    eligibleRunners = { saved.filterNot { it.group }.map { it.id }.toSet() },
    notifier = notifier,
    tunnels = cluster ?: TraceQueryTunnels.NONE,
    configurations = { saved },
    instrumenters = Instrumenters.standard(home.resolve(".altatix/observability"), notifier),
    xray = aws ?: XRayConnections.NONE,
    directory = Directory(),
  ).also { it.registerCaches(CacheRegistry()) }

  /**
   * The lambdas let the agent read the current observability and root on each use; its tools are
   * what call looks up by name.
   */
  val agent = ObservabilityAgent({ observability }, { rootText }, Runners(), cluster)

  init {
    // An open capture page watches the revisions; kube and X-Ray captures read only while watched.
    background.launch {
      try {
        // The empty collector only keeps the watch open until quit cancels jobs; only an
        // ObservationRefusal is reported.
        observability.revisions(rootText).collect {}
      } catch (refusal: ObservationRefusal) {
        out.println("The folder could not be opened: ${refusal.message}")
      }
    }
  }

  /** Handles one typed line; false after quit. */
  suspend fun handle(line: String): Boolean {
    // Splits at the first space: "forget  abc " gives word "forget" and rest "abc", and a line
    // with no space gives an empty rest.
    val word = line.trim().substringBefore(' ')
    val rest = line.trim().substringAfter(' ', "").trim()
    // The catches run from specific to general. CancellationException is rethrown before the
    // Exception catch so that cancellation is never printed as an error.
    try {
      when (word) {
        "" -> Unit
        "quit", "exit" -> {
          // Returning false ends main's read loop.
          quit()
          return false
        }
        "help" -> help()
        "click" -> click(rest.split(Regex("\\s+")).filter { it.isNotEmpty() })
        "run" -> run(rest)
        "stop" -> stop()
        "forget" -> observability.forget(rootText, rest).also { out.println("Forgot capture $rest.") }
        else -> call(word, rest)
      }
    } catch (failure: ToolFailure) {
      out.println("Failed: ${failure.message}")
      failure.remediation?.let { out.println("Remedy: $it") }
    } catch (refusal: ObservationRefusal) {
      out.println("Refused (${refusal.status}): ${refusal.message}")
    } catch (cancel: CancellationException) {
      throw cancel
    } catch (failure: Exception) {
      // Only the first line of a message is shown; an exception without a message prints itself.
      out.println("Error: ${failure.message?.lineSequence()?.first() ?: failure}")
    }
    return true
  }

  private suspend fun call(name: String, json: String) {
    // An unknown name prints a hint and returns normally, so handle keeps going.
    val tool = agent.tools[name] ?: return out.println("No command or tool `$name`; type help.")
    // Blank argument text becomes an empty object, and malformed JSON throws and is printed by
    // handle's last catch. The "chat" conversation makes card ids start with "chat/".
    val result = tool.call(Json.mapper.readTree(json.ifBlank { "{}" }), ToolContext("chat"))
    show(result)
  }

  private fun show(result: ToolResult) {
    out.println(result.text)
    out.println("summary: ${result.summary}")
    result.next?.let { out.println("next: $it") }
    // Keeping the card by its id is what lets a later click find it.
    result.widget?.let { widget ->
      widgets[widget.id] = widget
      out.println("card ${widget.id} (${widget.kind}) ${widget.title}: ${Json.mapper.writeValueAsString(widget.payload)}")
      out.println("  click ${widget.id} to press it")
    }
  }

  /** Does what the card's button does: `click [CARD] [N]`, CARD an id or its start, the last card without it. */
  private suspend fun click(words: List<String>) {
    val wanted = words.firstOrNull()
    // A card matches on a prefix of its whole id or of the part after '/'. With an id like
    // chat/3f…, "click 3f" finds it, and the latest match wins.
    val widget = widgets.values.lastOrNull { wanted == null || it.id.startsWith(wanted) || it.id.substringAfter('/').startsWith(wanted) }
      ?: return out.println(if (wanted == null) "No card was shown yet." else "No card $wanted was shown.")
    // A payload that is not a map throws here, and handle prints it as an error.
    val payload = widget.payload as Map<*, *>
    // Starting a capture uses a fresh UUID as its id, and runner captures always ask for
    // instrumentation. A target other than runners, kube or xray prints nothing.
    when (widget.kind) {
      "observe_start" -> when (payload["target"]) {
        "runners" -> started(observability.start(rootText, StartRunnerCapture(UUID.randomUUID().toString(), strings(payload["runnerIds"]), true)))
        "kube" -> startKube(widget.id, payload, words.getOrNull(1)?.toIntOrNull())
        "xray" -> started(
          observability.startXRay(
            rootText,
            StartXRayCapture(
              UUID.randomUUID().toString(), payload["connection"] as String, payload["region"] as String,
              strings(payload["services"]), "${strings(payload["services"]).joinToString()} in ${payload["region"]}",
            ),
          ),
        )
      }
      "observe_instrument" -> observability.install(rootText, payload["id"] as String).let {
        // Prints the version and path when the instrumentation is installed, else its problem if
        // there is one.
        out.println("${it.label} instrumentation: " + if (it.installed) "installed ${it.version.orEmpty()} at ${it.path}" else "not installed${it.problem?.let { p -> ": $p" }.orEmpty()}")
      }
      "choices" -> {
        val options = strings(payload["options"])
        // N is 1-based. With options [a, b], "click CARD 2" picks b, while 3, a non-number or no N
        // lists the options instead.
        val pick = words.getOrNull(1)?.toIntOrNull()?.let { options.getOrNull(it - 1) }
        if (pick != null) out.println("Picked: $pick") else options.forEachIndexed { i, o -> out.println("  click ${widget.id} ${i + 1}: $o") }
      }
      else -> out.println("The ${widget.kind} card has no button.")
    }
  }

  /** Starts on the context's only backend, or on backend [pick] of several, which are listed without it. */
  private suspend fun startKube(card: String, payload: Map<*, *>, pick: Int?) {
    // The payload's context must be text; profile may be absent.
    val context = payload["context"] as String
    val profile = payload["profile"] as String?
    val backends = observability.kubeBackends(rootText, context, profile)
    if (backends.isEmpty()) return out.println("No Jaeger or Tempo query service was found in $context.")
    // A lone backend is taken without N. With several, N picks one (1-based), and a missing or
    // out-of-range N lists them and returns.
    val backend = if (backends.size == 1) backends[0] else pick?.let { backends.getOrNull(it - 1) }
      ?: return backends.forEachIndexed { i, b -> out.println("  click $card ${i + 1}: ${b.kind} `${b.service}` in ${b.namespace}, port ${b.port}") }
    // The payload's guesses win; only without them are the backend's services queried.
    val services = strings(payload["guesses"]).ifEmpty { observability.kubeServices(rootText, context, profile, backend) }
    // Labels the target: objectKind "Deployment" with objectName "api" gives "Deployment api". pod
    // stands in for objectName, and with neither the context is used.
    val picked = listOfNotNull(payload["objectKind"], payload["objectName"] ?: payload["pod"]).joinToString(" ").ifBlank { context }
    val request = StartKubeCapture(
      UUID.randomUUID().toString(), context, profile, backend, picked,
      payload["namespace"] as String?, payload["pod"] as String?, services,
    )
    started(observability.startKube(rootText, request))
  }

  private fun started(view: CaptureView) {
    out.println("Capture ${view.id} started: ${describe(view)}")
    // A runner-otlp capture receives only from runners started afterwards with run.
    if (view.source == "runner-otlp") out.println("Start its runners now (run RUNNER) so they send their traces to it.")
  }

  /** Launches the runner's command in the background with the capture's launch environment. */
  private fun run(id: String) {
    // Runners are matched by exact id.
    val configuration = saved.firstOrNull { it.id == id } ?: return out.println("No runner `$id`.")
    val launch = configuration.definition.launch
    // A shell launch runs through sh -c, and a group has no command of its own. Any other mode
    // runs the executable with its args, dropping a missing executable.
    val command = when (launch.mode) {
      "shell" -> listOf("sh", "-c", launch.command.orEmpty())
      "group" -> return out.println("`$id` is a group; run its members.")
      else -> listOfNotNull(launch.executable) + launch.args
    }
    // The instrumenters add to the launch's own environment, the machine's with the runner's over it.
    val added = observability.launchEnvironment(configuration, System.getenv() + configuration.definition.environment)
    // The runner's cwd resolves against the folder. When a key is in both maps, the instrumenters'
    // value wins.
    val spec = ProcessSpec(command, root.resolve(configuration.definition.cwd).normalize(), configuration.definition.environment + added, true)
    // Set before launching so the runner list shows it as running at once.
    states[id] = "running"
    // An empty addition means no capture is receiving from the runner.
    out.println("Started $id" + if (added.isEmpty()) " (no capture is receiving from it)." else ", sending to the running capture.")
    background.launch {
      // Duration.INFINITE lets the process run until it exits or quit cancels the scope; only an
      // IOException becomes a failed-start state.
      states[id] = try {
        "exited " + LocalProcesses().stream(spec, Duration.INFINITE) { out.println("[$id] ${it.text}") }
      } catch (failure: java.io.IOException) {
        "failed to start: ${failure.message}"
      }
      out.println("[$id] ${states[id]}")
    }
  }

  private suspend fun stop() {
    // Only the first capture in the receiving state is stopped.
    val running = observability.captures(rootText).firstOrNull { it.state == "receiving" }
      ?: return out.println("No capture is running.")
    out.println("Capture ${running.id} stopped: ${describe(observability.stop(rootText, running.id))}")
  }

  private suspend fun quit() {
    // Joining first lets the watch and runner coroutines finish before observability closes under
    // them.
    jobs.cancelAndJoin()
    observability.close()
    out.println("Closed.")
  }

  private fun help() {
    out.println("Lines: TOOL {json} · click CARD [N] · run RUNNER · stop · forget CAPTURE · quit")
    // Lists the saved runner ids, or "none", then each tool's name and title.
    out.println("Runners: " + saved.joinToString { it.id }.ifEmpty { "none" })
    agent.tools.tools.forEach { out.println("  ${it.name}: ${it.title}") }
  }

  private fun describe(view: CaptureView) =
    "${view.state}, ${view.source} of ${view.sourceRefs.joinToString()}, ${view.spans} spans" +
      view.problem?.let { " (last read failed: $it)" }.orEmpty()

  /**
   * Anything but a list gives an empty list; its elements become text through toString.
   */
  private fun strings(value: Any?): List<String> = (value as? List<*>).orEmpty().map { it.toString() }

  /**
   * Reads the runners file as a JSON array of objects with id and definition, and gives every
   * runner this folder as its root.
   */
  private fun readRunners(file: Path): List<RunConfigurationResponse> =
    Json.mapper.readTree(file.toFile()).map {
      RunConfigurationResponse(it["id"].asString(), rootText, Json.mapper.treeToValue(it["definition"], RunConfigurationRequest::class.java))
    }

  private val RunConfigurationResponse.group get() = definition.launch.mode == "group"

  /** The runners file as the chat's runner list, with the state of the runs this console launched. */
  private inner class Runners : ObserveRunners {
    /**
     * Builds the command text the way run builds the command and takes the state from states, or
     * "never run". Only the environment keys in ObserveRunner.SETTINGS are passed on.
     */
    override suspend fun list(root: Path) = saved.map {
      val launch = it.definition.launch
      val command = if (launch.mode == "shell") launch.command.orEmpty() else (listOfNotNull(launch.executable) + launch.args).joinToString(" ")
      ObserveRunner(
        it.id, it.definition.name, it.definition.toolchain, command, states[it.id] ?: "never run", it.group,
        it.definition.environment.filterKeys { key -> key in ObserveRunner.SETTINGS },
      )
    }
  }

  private inner class Directory : TraceSourceDirectory {
    /**
     * Runners come from the runners file, whatever root is asked for.
     */
    override suspend fun runners(root: Path) = saved.map { DiscoveredRunner(it.id, it.definition.name) }

    /**
     * Without a kube or X-Ray file there are no clusters or AWS connections.
     */
    override suspend fun clusters(): List<ClusterRef> = cluster?.clusters().orEmpty()

    override suspend fun awsConnections(): List<AwsTraceConnection> = aws?.connections().orEmpty()
  }

  private inner class PrintingNotifier : Notifier {
    /**
     * Prints the start at once; the returned Running prints how the work ended under the same kind
     * and label.
     */
    override fun begin(work: Work): Running {
      out.println("[${work.kind}] ${work.label}…")
      return object : Running {
        override fun done(message: String?) = out.println("[${work.kind}] ${work.label}: done${message?.let { ", $it" }.orEmpty()}")

        override fun failed(message: String) = out.println("[${work.kind}] ${work.label}: failed, $message")

        override fun cancelled() = out.println("[${work.kind}] ${work.label}: cancelled")
      }
    }
  }
}

/** `java -jar … FOLDER [--runners FILE] [--kube FILE] [--xray FILE]`: reads lines from standard input. */
fun main(args: Array<String>) {
  // Pairs each flag with the argument after it. A missing value becomes an empty path, which
  // happens only when the usage check below fails anyway.
  val files = args.drop(1).chunked(2).associate { it[0] to Path.of(it.getOrElse(1) { "" }) }
  // The folder plus flag pairs makes an odd count: [dir, --kube, k.yaml] passes, while [dir,
  // --kube] or an unknown flag prints the usage and exits with 2.
  if (args.isEmpty() || args.size % 2 == 0 || files.keys.any { it !in setOf("--runners", "--kube", "--xray") }) {
    System.err.println("Usage: java -jar observability.jar FOLDER [--runners FILE] [--kube FILE] [--xray FILE]")
    exitProcess(2)
  }
  runBlocking {
    val console = Console(Path.of(args[0]), files["--runners"], files["--kube"], files["--xray"])
    println("Observability of ${Path.of(args[0]).toAbsolutePath().normalize()}. Type the chat model's tool calls; help lists them.")
    // Reads standard input on the IO dispatcher. End of input counts as quit, so closing standard
    // input still closes everything, and the loop ends when handle returns false.
    while (console.handle(withContext(Dispatchers.IO) { readlnOrNull() } ?: "quit")) Unit
  }
}
