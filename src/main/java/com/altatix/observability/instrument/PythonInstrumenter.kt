package com.altatix.observability.instrument

import com.altatix.notification.Notifier
import com.altatix.observability.ObservationRefusal
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Python, zero-code: OpenTelemetry's auto-instrumentation, loaded through
 * `PYTHONPATH`, so the runner's command stays exactly as given.
 *
 * It is installed into `python-<distro>-py<minor>`, one home per distro version
 * and Python minor version of the runner's interpreter.
 */
internal class PythonInstrumenter(
    private val directory: Path,
    private val versions: InstrumentVersions = InstrumentVersions.PINNED,
    private val processes: Processes = Processes.LOCAL,
    notifier: Notifier = Notifier.NONE,
) : Instrumenter {
    override val id = "python"
    override val label = "Python"
    override val mode = Instrumenter.ZERO_CODE
    private val installs = Installs(notifier, label)

    /** Python version per (interpreter, run directory). */
    private val known = ConcurrentHashMap<Pair<List<String>, Path>, String>()

    override fun detects(runner: InstrumentedRunner): Boolean =
        runner.toolchain == "python" ||
            runner.program?.let { PYTHON.matches(it) || it in PROGRAMS } == true

    // -- Status ---------------------------------------------------------------

    override suspend fun status(runners: List<InstrumentedRunner>): InstrumentStatus =
        runInterruptible(Dispatchers.IO) {
            // A runner whose Python cannot be read reports that error instead.
            val homes = runners.map { runCatching { home(it) }.getOrElse { cause ->
                return@runInterruptible InstrumentStatus(
                    installed = false,
                    version = versions.pythonDistro,
                    problem = cause.message,
                )
            } }.distinct()
            // No runners means nothing is installed. Every distinct home must be ready.
            val installed = homes.isNotEmpty() && homes.all { ready(it) }
            InstrumentStatus(
                installed = installed,
                version = versions.pythonDistro,
                path = homes.firstOrNull()?.toString()?.takeIf { installed },
                problem = if (runners.isEmpty()) "No Python runner in this folder." else null,
            )
        }

    // -- Install --------------------------------------------------------------

    override suspend fun install(runners: List<InstrumentedRunner>, root: String?): InstrumentStatus {
        // Refused before any work: the home depends on a runner's Python.
        if (runners.isEmpty()) throw ObservationRefusal(
            409,
            "Save a Python runner first: the instrumentation is installed for its Python.",
        )
        installs.run(root, { status(runners).installed }) {
            // One install per home, filled with the Python of its first runner.
            runInterruptible(Dispatchers.IO) {
                // Grouping by home runs the version probe for every runner. Runners that share a
                // home get one install, made with the interpreter of the first runner.
                for ((home, runner) in runners.groupBy(::home).mapValues { (_, group) -> group.first() }) {
                    // Homes that are already ready are skipped, so a repeat install only fills the
                    // ones still missing.
                    if (!ready(home)) {
                        val python = interpreter(runner)
                        InstallDirectory.make(home) { work -> fill(python, runner.cwd, work) }
                    }
                }
            }
        }
        return status(runners)
    }

    // -- Env ------------------------------------------------------------------

    override fun environment(runner: InstrumentedRunner, own: Map<String, String>): Map<String, String> =
        runCatching { home(runner) }.getOrNull()?.takeIf(::ready)?.let { home ->
            InstrumentEnv.common(runner, own) + mapOf(
                // Ours first: of two sitecustomize on PYTHONPATH, only the first is used.
                InstrumentEnv.prepend(
                    own,
                    "PYTHONPATH",
                    listOf(home.resolve(AUTO).toString(), home.toString()),
                ),
                "OTEL_TRACES_EXPORTER" to "otlp_proto_http",
            )
        } ?: emptyMap()

    // -- The home -------------------------------------------------------------

    private fun ready(home: Path): Boolean = Files.isRegularFile(home.resolve(AUTO).resolve("sitecustomize.py"))

    /** One home per (distro, Python minor): the instrumentation depends on both. */
    private fun home(runner: InstrumentedRunner): Path =
        directory.resolve("python-${versions.pythonDistro}-py${version(runner)}")

    private fun version(runner: InstrumentedRunner): String {
        val python = interpreter(runner)
        // Probed once per interpreter and directory. If the probe throws, getOrPut stores nothing,
        // so the next call runs it again.
        return known.getOrPut(python to runner.cwd) {
            val out = processes.run(
                python + listOf("-c", "import sys; print('%d.%d' % sys.version_info[:2])"),
                runner.cwd,
                emptyMap(),
                60,
            )
            // The last line that looks like "3.12" is taken, so output printed before it is
            // skipped. A non-zero exit refuses even when a version was printed.
            out.output.lines().map { it.trim() }.lastOrNull { VERSION.matches(it) }
                ?.takeIf { out.ok }
                ?: throw out.refusal(
                    "running ${python.joinToString(" ")}",
                    "This runner's Python could not be run in ${runner.cwd}. Check the runner, then try again.",
                )
        }
    }

    /**
     * The interpreter the runner will use: the `python` word of its command
     * (a relative one resolved against the runner's directory), else the Python
     * of a `.venv` or `venv` between the runner's directory and its root, else
     * `python3`.
     */
    internal fun interpreter(runner: InstrumentedRunner): List<String> {
        // Words are matched by their last path segment, so "/usr/bin/python3.11" and
        // "C:\Python312\python.exe" match. Words before the interpreter are kept and those after
        // it dropped: ["uv", "run", "python", "app.py"] gives ["uv", "run", "python"].
        val i = runner.words.indexOfFirst { PYTHON.matches(it.substringAfterLast('/').substringAfterLast('\\')) }
        if (i >= 0) {
            return runner.words.take(i + 1).mapIndexed { at, word ->
                when {
                    at == i && (word.startsWith("./") || word.startsWith("../")) ->
                        runner.cwd.resolve(word).normalize().toString()
                    else -> word
                }
            }
        }
        var dir: Path? = runner.cwd
        // Walks up from the runner's directory, and a nearer venv wins. If cwd is not under root,
        // nothing is searched and python3 is used.
        while (dir != null && dir.startsWith(runner.root)) {
            val here: Path = dir
            // In the same directory, .venv is preferred over venv.
            listOf(".venv", "venv")
                .map { here.resolve(it).resolve(if (File.pathSeparatorChar == ';') "Scripts/python.exe" else "bin/python") }
                .firstOrNull { Files.isRegularFile(it) }
                ?.let { return listOf(it.toString()) }
            dir = dir.parent
        }
        return listOf("python3")
    }

    /**
     * Install the distro and the exporter into [work], then the instrumentations
     * the bootstrap lists for the libraries in use.
     */
    private fun fill(python: List<String>, cwd: Path, work: Path) {
        val pins = listOf(
            "opentelemetry-distro==${versions.pythonDistro}",
            "opentelemetry-exporter-otlp-proto-http==${versions.pythonExporter}",
        )
        // The distro goes in first because the bootstrap below is imported from it, through
        // PYTHONPATH set to work.
        pip(python, cwd, work, pins)

        // Lists the instrumentation packages for the libraries this project uses
        val listed = processes.run(
            python + listOf("-c", "from opentelemetry.instrumentation.bootstrap import run; run()", "-a", "requirements"),
            cwd,
            mapOf("PYTHONPATH" to work.toString()),
            120,
        )
        if (!listed.ok) throw listed.refusal("listing instrumentations", "Tracing could not be set up for this Python app. Try again.")
        // Only pinned requirement lines such as "opentelemetry-instrumentation-flask==0.48b0" are
        // kept. Any other bootstrap output is ignored.
        val needed = listed.output.lines().map { it.trim() }
            .filter { REQUIREMENT.matches(it) }
        // The pins are passed again so that --upgrade cannot move the distro or the exporter off
        // their versions.
        if (needed.isNotEmpty()) pip(python, cwd, work, pins + needed, upgrade = true)

        // A successful pip is not enough. This is the same file ready() checks, so a home without
        // it would never be used.
        if (!Files.isRegularFile(work.resolve(AUTO).resolve("sitecustomize.py"))) {
            throw ObservationRefusal(502, "Tracing was installed, but part of it is missing. Try again.")
        }
    }

    private fun pip(python: List<String>, cwd: Path, target: Path, packages: List<String>, upgrade: Boolean = false) {
        val out = processes.run(
            python + listOf(
                "-m", "pip", "install",
                "--disable-pip-version-check", "--no-input",
                "--target", target.toString(),
            ) + (if (upgrade) listOf("--upgrade") else emptyList()) + packages,
            cwd,
            emptyMap(),
            600,
        )
        if (!out.ok) {
            throw out.refusal(
                "installing Python instrumentation",
                "Tracing could not be installed for this Python app. Try again.",
            )
        }
    }

    private companion object {
        const val AUTO = "opentelemetry/instrumentation/auto_instrumentation"
        /**
         * Matches python, python3, python3.12 and python.exe, but not python2 or pythonw.
         */
        val PYTHON = Regex("python(3(\\.\\d+)?)?(\\.exe)?")

        /** Programs that run a Python app without being `python` themselves. */
        val PROGRAMS = setOf(
            "uvicorn", "gunicorn", "flask", "hypercorn", "daphne", "celery",
            "uv", "poetry", "pipenv", "pdm", "hatch",
        )
        val VERSION = Regex("\\d+\\.\\d+")
        val REQUIREMENT = Regex("opentelemetry-[a-z0-9_.-]+(==|>=|~=)[A-Za-z0-9_.+-]+")
    }
}
