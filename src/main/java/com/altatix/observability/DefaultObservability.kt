/*
 * Serves trace capture and trace reading for whichever workspace is currently open. Every request
 * goes through access, which checks the given root against currentRoot and, under one Mutex on the
 * IO dispatcher, swaps in that root's Folder before running the request on it. Opening a Folder
 * creates the database directory, takes an OS file lock beside it, and recovers and expires the
 * TraceStore. At most one Capture is held in active at a time: stop ends it, and release ends it
 * when the workspace changes or on close. launchEnvironment reads active without the lock to add
 * variables to runner launches. Kubernetes and X-Ray endpoints validate their input and throw
 * ObservationRefusal with HTTP-style codes before contacting anything.
 */
package com.altatix.observability

import com.altatix.cache.CacheRegistry
import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.DependencyEdge
import com.altatix.client.observability.InstrumentationView
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.OperationSummary
import com.altatix.client.observability.ServiceSummary
import com.altatix.client.observability.SpanView
import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXRayCapture
import com.altatix.client.observability.Timeline
import com.altatix.client.observability.TraceDiscovery
import com.altatix.client.observability.TracePoint
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.TraceSummary
import com.altatix.client.observability.XRayService
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.observability.discover.TraceDiscoverer
import com.altatix.observability.discover.TraceSourceDirectory
import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentedRunner
import com.altatix.observability.instrument.Instrumenter
import com.altatix.observability.instrument.Instrumenters
import com.altatix.observability.kube.KubeTraceSource
import com.altatix.observability.kube.TraceBackendReader
import com.altatix.observability.kube.TraceQueryTunnels
import com.altatix.observability.otlp.RunnerTraceSource
import com.altatix.observability.store.TraceStore
import com.altatix.observability.xray.XRayConnections
import com.altatix.observability.xray.XRayTraceSource

import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns traces for the currently open workspace.
 * Locks prevent parallel app instances from
 * opening the same store.
 */
class DefaultObservability(
  internal val currentRoot: () -> Path?,
  private val databaseFile: (Path) -> Path,
  internal val eligibleRunners: suspend (Path) -> Set<String>,
  internal val notifier: Notifier = Notifier.NONE,
  private val tunnels: TraceQueryTunnels = TraceQueryTunnels.NONE,
  private val configurations: suspend (Path) -> List<RunConfigurationResponse> = { emptyList() },
  private val instrumenters: Instrumenters = Instrumenters.NONE,
  private val xray: XRayConnections = XRayConnections.NONE,
  directory: TraceSourceDirectory = TraceSourceDirectory.NONE,
) : Observability {
  // Its cache is what registerCaches exposes; discovery itself runs outside lifecycle, see
  // discover.
  private val discoverer = TraceDiscoverer(directory, tunnels, xray)
  // Serializes every access block, workspaceChanged and close, so folder is only swapped or closed
  // while no request is running on it.
  private val lifecycle = Mutex()
  // The open workspace's Folder, or null; only read or written while holding lifecycle.
  private var folder: Folder? = null

  // Volatile because launchEnvironment and views read it without holding lifecycle.
  @Volatile
  internal var active: Capture? = null

  /** Registers the trace discovery cache with the app caches. */
  fun registerCaches(registry: CacheRegistry) {
    // The label is how the cache is listed among the app caches.
    registry.register("Trace discovery", discoverer.cache)
  }

  /**
   * Environment additions for one runner launch
   * while a capture of this workspace is active;
   * empty otherwise.
   */
  fun launchEnvironment(root: String, runner: String): Map<String, String> {
    // Returns empty unless the active capture belongs to this root and that root is still the open
    // workspace, e.g. a capture on /a with /b now open gives no variables even when root is "/a".
    val wanted = active ?: return emptyMap()
    if (wanted.root.toString() != root || currentRoot() != wanted.root) {
      return emptyMap()
    }
    // An input that is not RunnerTraceSettings contributes nothing.
    return (wanted.input as? RunnerTraceSettings)?.environment(runner) ?: emptyMap()
  }

  /**
   * [launchEnvironment] plus the environment of the configuration's zero-code
   * instrumenter, when the active capture instruments launches.
   */
  fun launchEnvironment(
    configuration: RunConfigurationResponse,
    inherited: Map<String, String>,
  ): Map<String, String> {
    val base = launchEnvironment(configuration.root, configuration.id)
    // Instrumenter variables are only layered on a non-empty base, so no matching capture means no
    // instrumentation either.
    if (base.isEmpty()) return base
    val wanted = active ?: return base
    if (!wanted.instrument) return base
    val runner = InstrumentedRunner.of(configuration)
    val instrumenter = instrumenters.of(runner) ?: return base
    // Only zero-code instrumenters inject environment; every other mode keeps the base.
    if (instrumenter.mode != Instrumenter.ZERO_CODE) return base
    // A failing instrumenter leaves the base environment as it is.
    val extra = runCatching { instrumenter.environment(runner, inherited) }.getOrDefault(emptyMap())
    // On a duplicate key the instrumenter's value wins, since the right-hand map of plus overrides
    // the left.
    return base + extra
  }

  override suspend fun instrumentation(root: String): List<InstrumentationView> {
    // The empty block only validates root and opens its folder, turning a wrong or missing
    // workspace into a 409 before configurations are read.
    access(root) {}
    val runners = configurations(Path.of(root))
      .map(InstrumentedRunner::of)
      .filterNot { it.group }
    // Runners with no instrumenter fall into the null group, which mapNotNull drops; views follow
    // the order of instrumenters.all, and an id missing there gets index -1 and sorts first.
    return runners.groupBy { instrumenters.of(it) }
      .mapNotNull { (instrumenter, mine) ->
        instrumenter?.let { it.view(mine, it.status(mine)) }
      }
      .sortedBy { view -> instrumenters.all.indexOfFirst { it.id == view.id } }
  }

  override suspend fun install(root: String, instrumenter: String): InstrumentationView {
    access(root) {}
    val chosen = instrumenters.find(instrumenter)
      ?: throw ObservationRefusal(404, "There is no instrumentation \"$instrumenter\".")
    val runners = configurations(Path.of(root))
      .map(InstrumentedRunner::of)
      .filter { !it.group && instrumenters.of(it) === chosen }
    val status = chosen.install(runners, root)
    return chosen.view(runners, status)
  }

  private fun Instrumenter.view(
    runners: List<InstrumentedRunner>,
    status: InstrumentStatus,
  ) = InstrumentationView(
    id = id,
    label = label,
    mode = mode,
    installed = status.installed,
    version = status.version,
    runners = runners.map(InstrumentedRunner::id),
    path = status.path,
    problem = status.problem,
  )

  /**
   * The runners among [ids] whose zero-code instrumenter is installed, sorted.
   * An instrumenter whose status fails counts as not installed.
   */
  private suspend fun instrumentable(root: String, ids: List<String>): List<String> {
    val runners = configurations(Path.of(root))
      .map(InstrumentedRunner::of)
      .filter { it.id in ids && !it.group }
    return buildList {
      // A status call that throws counts as not installed, so those runners are left out instead
      // of failing the start.
      for ((instrumenter, mine) in runners.groupBy { instrumenters.of(it) }) {
        if (instrumenter?.mode == Instrumenter.ZERO_CODE &&
          runCatching { instrumenter.status(mine).installed }.getOrDefault(false)
        ) {
          addAll(mine.map { it.id })
        }
      }
    }.sorted()
  }

  override suspend fun revisions(root: String): Flow<Long> =
    access(root) { revisionsOf(it) }

  override suspend fun captures(root: String): List<CaptureView> =
    access(root) { opened -> runInterruptible { opened.views() } }

  // Overlays the active capture's current problem and instrumented runners on its stored row;
  // every other capture is returned as stored.
  internal fun Folder.views(): List<CaptureView> {
    val wanted = active
    val problem = (wanted?.input as? CaptureProblem)?.problem()
    return store.captures().map { stored ->
      if (wanted != null && stored.id == wanted.id) {
        stored.copy(problem = problem, instrumented = wanted.instrumented)
      } else {
        stored
      }
    }
  }

  override suspend fun start(root: String, request: StartRunnerCapture): CaptureView {
    access(root) {}
    // Computed before the capture starts, e.g. runnerIds [b, a] with both instrumenters installed
    // gives [a, b]; without instrument the list is empty.
    val instrumented = if (request.instrument) instrumentable(root, request.runnerIds) else emptyList()
    return start(
      root,
      request.id,
      launches = Launches(request.instrument, instrumented),
    ) {
      // The eligibility lambda re-reads the workspace's runners each time the source calls it.
      RunnerTraceSource(request.runnerIds) { eligibleRunners(Path.of(root)) }
    }
  }

  override suspend fun startKube(root: String, request: StartKubeCapture): CaptureView {
    // All checks run before start, so a bad request never opens or touches the workspace folder.
    checkCluster(request.context, request.profile)
    checkBackend(request.backend)
    // The target must be non-blank and at most 2048 characters.
    if (request.target.isBlank() || request.target.length > 2048) {
      throw ObservationRefusal(400, "Say what was picked, in at most 2048 characters.")
    }
    request.namespace?.let { if (!NAME.matches(it)) throw ObservationRefusal(400, "Invalid namespace.") }
    request.pod?.let { if (!NAME.matches(it)) throw ObservationRefusal(400, "Invalid pod name.") }
    // The source is given the folder's subscriber count and its changed callback, both bound to
    // the Folder opened for this start.
    return start(root, request.id, target = request.target) { opened ->
      KubeTraceSource(
        request,
        tunnels,
        watched = opened.revisions.subscriptionCount,
        changed = opened::changed,
      )
    }
  }

  override suspend fun kubeBackends(root: String, context: String, profile: String?): List<KubeTraceBackend> {
    access(root) {}
    checkCluster(context, profile)
    return tunnels.backends(context, profile)
  }

  override suspend fun kubeServices(
    root: String,
    context: String,
    profile: String?,
    backend: KubeTraceBackend,
  ): List<String> {
    access(root) {}
    checkCluster(context, profile)
    checkBackend(backend)
    // The tunnel is opened before try, so a failed open throws directly and has nothing to close.
    val opened = tunnels.open(context, profile, backend)
    try {
      return TraceBackendReader.of(backend.kind).services(opened)
    } catch (problem: CancellationException) {
      throw problem
    } catch (problem: Exception) {
      // Falls back to the exception's class name when it carries no message.
      val detail = problem.message ?: problem::class.java.simpleName
      throw ObservationRefusal(
        502,
        "${backend.service} in ${backend.namespace} did not list its services: $detail",
      )
    } finally {
      // NonCancellable lets the tunnel close even when this call is being cancelled.
      withContext(NonCancellable) { opened.close() }
    }
  }

  override suspend fun startXRay(root: String, request: StartXRayCapture): CaptureView {
    checkXRay(request.connection, request.region)
    if (request.services.any { !XRayTraceSource.NAME.matches(it) }) {
      throw ObservationRefusal(
        400,
        "Choose X-Ray service names as its service graph names them.",
      )
    }
    if (request.target.isBlank() || request.target.length > 2048) {
      throw ObservationRefusal(400, "Say what was picked, in at most 2048 characters.")
    }
    return start(root, request.id, target = request.target) { opened ->
      XRayTraceSource(
        request,
        xray,
        watched = opened.revisions.subscriptionCount,
        changed = opened::changed,
      )
    }
  }

  override suspend fun xrayServices(
    root: String,
    connection: String,
    region: String,
  ): List<XRayService> {
    access(root) {}
    checkXRay(connection, region)
    val client = xray.open(connection)
    try {
      val now = System.currentTimeMillis()
      // Asks for the last hour: from now minus 3,600,000 ms up to now.
      return client.services(region, now - XRAY_SERVICES_MS, now)
    } finally {
      withContext(NonCancellable) { client.close() }
    }
  }

  override suspend fun discover(root: String, fresh: Boolean): TraceDiscovery =
    discoverer.discover(access(root) { opened -> opened.root }, fresh)

  private fun checkXRay(connection: String, region: String) {
    if (connection.isBlank() || connection.length > 128) {
      throw ObservationRefusal(400, "Choose an AWS connection.")
    }
    // For example "us-east-1" matches as two letters followed by the groups "-east" and "-1";
    // "useast" fails because it has no dash group.
    if (!REGION.matches(region)) {
      throw ObservationRefusal(400, "$region is not an AWS region name.")
    }
  }

  override suspend fun kubeDiagnose(
    root: String,
    context: String,
    profile: String?,
    namespace: String?,
    kind: String?,
    name: String?,
  ): KubeTracingDiagnosis {
    access(root) {}
    checkCluster(context, profile)
    val workload = listOfNotNull(namespace, name)
    // Namespace and name must match NAME when given; kind is only length-checked, at most 40
    // characters.
    if (workload.any { !NAME.matches(it) } || (kind != null && kind.length > 40)) {
      throw ObservationRefusal(400, "Choose a namespace and workload by name.")
    }
    return tunnels.diagnose(context, profile, namespace, kind, name)
  }

  private fun checkCluster(context: String, profile: String?) {
    if (context.isBlank() || context.length > 512) {
      throw ObservationRefusal(400, "Choose a kubeconfig context.")
    }
    // A null profile is allowed; a given one must be non-blank and at most 128 characters.
    if (profile != null && (profile.isBlank() || profile.length > 128)) {
      throw ObservationRefusal(400, "Invalid profile.")
    }
  }

  private fun checkBackend(backend: KubeTraceBackend) {
    // Only Jaeger or Tempo backends on a valid TCP port with DNS-style namespace and service names
    // pass.
    if (!(
        backend.kind in setOf("jaeger", "tempo") &&
          NAME.matches(backend.namespace) &&
          NAME.matches(backend.service) &&
          backend.port in 1..65535
        )
    ) {
      throw ObservationRefusal(400, "Choose a Jaeger or Tempo query service.")
    }
  }

  /** Starts a capture from an already made source. */
  internal suspend fun startSource(root: String, id: String, source: CaptureSource): CaptureView =
    start(root, id) { source }

  private suspend fun start(
    root: String,
    id: String,
    target: String? = null,
    launches: Launches? = null,
    make: (Folder) -> CaptureSource,
  ): CaptureView =
    access(root, StartCaptureLambda(make, this, id, root, target, launches))

  // Finishes only when id is the active capture; stopping an inactive one just returns its stored
  // row, or 404 if it is unknown.
  override suspend fun stop(root: String, id: String): CaptureView =
    access(root) { opened ->
      if (active?.id == id) finish(opened)
      opened.store.captures().firstOrNull { it.id == id }
        ?: throw ObservationRefusal(404, "Capture does not exist.")
    }

  override suspend fun forget(root: String, id: String) =
    access(root) { opened ->
      if (active?.id == id) {
        throw ObservationRefusal(409, "Stop this capture before deleting it.")
      }
      opened.store.forget(id)
      // Bumps the revision so subscribers to revisions see the deletion.
      opened.changed()
    }

  override suspend fun services(
    root: String,
    capture: String,
    after: String?,
  ): ObservationPage<ServiceSummary> =
    access(root) { opened -> servicesOf(opened, capture, after) }

  override suspend fun traces(
    root: String,
    capture: String,
    query: TraceQuery,
  ): ObservationPage<TraceSummary> =
    access(root, TracesLookup(capture, query))

  override suspend fun spans(
    root: String,
    capture: String,
    trace: String,
    after: String?,
  ): ObservationPage<SpanView> =
    access(root) { opened -> spansOf(opened, capture, trace, after) }

  override suspend fun span(
    root: String,
    capture: String,
    trace: String,
    span: String,
    snapshot: String?,
  ): SpanView =
    access(root) { opened -> runInterruptible { opened.store.span(capture, trace, span, snapshot) } }

  override suspend fun timeline(
    root: String,
    capture: String,
    sourceRef: String?,
    service: String?,
    buckets: Int,
  ): Timeline =
    access(root) { opened -> runInterruptible { opened.store.timeline(capture, sourceRef, service, buckets) } }

  override suspend fun points(
    root: String,
    capture: String,
    sourceRef: String?,
    service: String?,
  ): List<TracePoint> =
    access(root) { opened -> runInterruptible { opened.store.points(capture, sourceRef, service) } }

  override suspend fun operations(
    root: String,
    capture: String,
    sourceRef: String,
    service: String,
  ): List<OperationSummary> =
    access(root) { opened -> runInterruptible { opened.store.operations(capture, sourceRef, service) } }

  override suspend fun dependencies(root: String, capture: String): List<DependencyEdge> =
    access(root) { opened -> runInterruptible { opened.store.dependencies(capture) } }

  /** Runs [block] on the folder of [root], opening it first when another root was open. */
  private suspend fun <T> access(root: String, block: suspend (Folder) -> T): T =
    withContext(Dispatchers.IO) {
      lifecycle.withLock {
        // A null workspace and a mismatched root both refuse with 409 before anything is opened.
        val current = currentRoot() ?: throw ObservationRefusal(409, "Open a workspace first.")
        if (current.toString() != root) throw ObservationRefusal(409, "Workspace changed. Reopen Observability.")
        if (folder?.root != current) {
          // The old folder is released, ending its capture, before the new one opens; if
          // openFolder then throws, folder stays null and the next access tries again.
          release()
          folder = runInterruptible { openFolder(current) }
        }
        block(checkNotNull(folder))
      }
    }

  private fun openFolder(root: Path): Folder {
    val file = databaseFile(root)
    // On POSIX file systems the created directories are private to the owner; elsewhere they get
    // default permissions.
    Files.createDirectories(
      file.parent,
      *if (file.parent.fileSystem.supportedFileAttributeViews().contains("posix")) {
        arrayOf(
          PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rwx------"),
          ),
        )
      } else {
        emptyArray()
      },
    )
    // The lock file sits beside the database, so it is per workspace.
    val lease = FileChannel.open(
      file.resolveSibling("observability.lock"),
      StandardOpenOption.CREATE,
      StandardOpenOption.WRITE,
    )
    try {
      val locked = try {
        // tryLock returns null when another process holds the lock and throws when this JVM
        // already does; both become the 409 below.
        lease.tryLock() != null
      } catch (_: OverlappingFileLockException) {
        false
      }
      if (!locked) throw ObservationRefusal(409, "Another app instance is observing this workspace.")
      // recover runs before expire; a failure in either closes the store, and the outer catch then
      // closes the channel, which drops the lock.
      return TraceStore(file).let { store ->
        try {
          store.recover()
          store.expire()
          Folder(root, store, lease)
        } catch (failure: Throwable) {
          store.close()
          throw failure
        }
      }
    } catch (failure: Throwable) {
      lease.close()
      throw failure
    }
  }

  suspend fun workspaceChanged() =
    withContext(Dispatchers.IO) { lifecycle.withLock { if (folder?.root != currentRoot()) release() } }

  suspend fun close() = withContext(Dispatchers.IO) { lifecycle.withLock { release() } }

  private suspend fun finish(folder: Folder) {
    // NonCancellable makes the teardown run to the end even when the caller is cancelled.
    withContext(NonCancellable) {
      val wanted = active ?: return@withContext
      // active is cleared and admission revoked before the input closes, so launchEnvironment
      // stops adding variables first.
      active = null
      wanted.admission.revoke()
      try {
        wanted.input.close()
        folder.store.stop(wanted.id)
        folder.changed()
        wanted.work.done()
      } catch (failure: Throwable) {
        // On failure the work is marked failed, the store is recovered and subscribers are
        // notified before the error propagates.
        wanted.work.failed("Could not finish trace capture.")
        folder.store.recover()
        folder.changed()
        throw failure
      }
    }
  }

  private suspend fun release() {
    val wanted = folder ?: return
    // folder is cleared first, and the null revision tells subscribers that this folder is gone.
    folder = null
    wanted.revisions.value = null
    try {
      finish(wanted)
    } finally {
      // Nested finally blocks close the store and then the lease even if finish or the store close
      // throws.
      try {
        wanted.store.close()
      } finally {
        wanted.lease.close()
      }
    }
  }

  private companion object {
    /**
     * Lowercase DNS-style names of 1 to 253 characters that start and end alphanumeric, e.g.
     * "my-app.v1" matches and "-app" does not.
     */
    val NAME = Regex("""[a-z0-9]([-a-z0-9.]{0,251}[a-z0-9])?""")
    val REGION = Regex("""[a-z]{2,}(-[a-z0-9]+)+""")

    /** How far back the X-Ray service listing looks. */
    const val XRAY_SERVICES_MS = 60 * 60 * 1000L
  }

  /**
   * One workspace's database and the lock
   * that keeps other app instances out.
   */
  internal data class Folder(
    val root: Path,
    val store: TraceStore,
    val lease: FileChannel,
  ) {
    /** Starts at [System.nanoTime]; null once the folder is released. */
    val revisions = MutableStateFlow<Long?>(System.nanoTime())

    /**
     * Once revisions is null after release it stays null, because null plus one is still null.
     */
    fun changed() = revisions.update { it?.plus(1L) }
  }

  // The single running capture, with the root it belongs to and the input that finish closes.
  internal data class Capture(
    val id: String,
    val root: Path,
    val input: AutoCloseable,
    val admission: CaptureAdmission,
    val work: Running,
    /** Whether launches under this capture ask for instrumentation. */
    val instrument: Boolean = false,
    /** The runners configured to launch instrumented under this capture. */
    val instrumented: List<String>? = null,
  )

  // Carries the instrument flag and the instrumentable runner ids from start into the capture
  // being built.
  internal data class Launches(val instrument: Boolean, val instrumented: List<String>)

}
