/*
 * Provides OpenTelemetry tracing for Node apps without code changes by installing the
 * instrumentation packages into a versioned directory and adding them to a launch environment.
 * `status` and `install` both judge readiness by whether `register` can resolve the bootstrap file
 * under `home`. `install` runs npm into a work directory from `InstallDirectory.make` and checks
 * the bootstrap there before returning a fresh `status`. `environment` then builds on that
 * installation by adding a `--require` of the bootstrap to `NODE_OPTIONS`, plus the loader hook
 * when the app is ESM.
 */
package com.altatix.observability.instrument

import com.altatix.client.Json
import com.altatix.notification.Notifier
import com.altatix.observability.ObservationRefusal
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * Traces a Node app with OpenTelemetry's auto-instrumentations node module. An
 * app counts as Node through the `node` toolchain or when its command runs
 * through node, npm, npx, pnpm, yarn, tsx, ts-node, or nodemon. ESM apps also
 * get that module's loader hook.
 *
 * The packages are installed with `npm` without saving a package-lock.
 */
class NodeInstrumenter(
    private val directory: Path,
    private val versions: InstrumentVersions = InstrumentVersions.PINNED,
    private val processes: Processes = Processes.LOCAL,
    private val npm: () -> Path? = { Executables.find("npm") },
    notifier: Notifier = Notifier.NONE,
) : Instrumenter {
    override val id = "node"
    override val label = "Node.js"
    override val mode = Instrumenter.ZERO_CODE

    private val installs = Installs(notifier, label)

    // The directory name carries the auto-instrumentations version, so changing
    // `versions.nodeAuto` points at a different, initially empty install.
    val home: Path
        get() = directory.resolve("node-${versions.nodeAuto}")

    private val modules: Path
        get() = home.resolve("node_modules/@opentelemetry")

    override fun detects(runner: InstrumentedRunner): Boolean =
        runner.toolchain == "node" || runner.program in PROGRAMS

    override suspend fun status(runners: List<InstrumentedRunner>): InstrumentStatus {
        // Readiness requires a resolvable bootstrap file, not just an existing directory.
        val ready = register() != null
        return InstrumentStatus(
            installed = ready,
            version = versions.nodeAuto,
            path = if (ready) home.toString() else null,
            problem = when {
                ready -> null
                // A problem is only reported when npm cannot be found; any other not-installed
                // state leaves it null.
                npm() == null -> NO_NODE
                else -> null
            },
        )
    }

    override suspend fun install(runners: List<InstrumentedRunner>, root: String?): InstrumentStatus {
        installs.run(root, { register() != null }) {
            val npm = npm() ?: throw ObservationRefusal(409, NO_NODE)
            runInterruptible(Dispatchers.IO) {
                InstallDirectory.make(home) { work -> installInto(npm, work) }
            }
        }
        return status(runners)
    }

    private fun installInto(npm: Path, work: Path) {
        val outcome = processes.run(
            argv = listOf(
                npm.toString(),
                "install", "--prefix", work.toString(),
                "--no-save", "--no-package-lock", "--no-audit", "--no-fund",
                "@opentelemetry/auto-instrumentations-node@${versions.nodeAuto}",
                "@opentelemetry/sdk-node@${versions.nodeSdk}",
                "@opentelemetry/exporter-trace-otlp-proto@${versions.nodeSdk}",
            ),
            cwd = work,
            environment = emptyMap(),
            timeoutSeconds = INSTALL_SECONDS,
        )
        if (!outcome.ok) {
            throw outcome.refusal("installing Node instrumentation", "Tracing could not be installed for this Node app. Try again.")
        }
        // This checks the freshly installed tree under `work` rather than `home`, using the same
        // lookup as `status`.
        val at = work.resolve("node_modules/@opentelemetry")
        if (register(at) == null) {
            throw ObservationRefusal(502, "Tracing was installed, but part of it is missing. Try again.")
        }
    }

    override fun environment(runner: InstrumentedRunner, own: Map<String, String>): Map<String, String> {
        val register = register() ?: return emptyMap()
        val added = linkedMapOf<String, String>()

        // `options` is updated so that the loader append sees the `--require` entry already
        // merged. When both appends return the same key, the later pair replaces the earlier one
        // in `added`.
        var options = own
        InstrumentEnv.append(options, "NODE_OPTIONS", "--require ${InstrumentEnv.quoted(register.toString())}", "auto-instrumentations-node")
            ?.let { option ->
                added[option.first] = option.second
                options = options + option
            }

        // The hook is passed as a file URI via `toUri`, taken from the `home` install.
        val hook = modules.resolve("instrumentation/hook.mjs")
        if (esm(runner) && Files.isRegularFile(hook)) {
            InstrumentEnv.append(options, "NODE_OPTIONS", "--experimental-loader=${hook.toUri()}", "instrumentation/hook.mjs")
                ?.let { option -> added[option.first] = option.second }
        }

        // Entries in `added` come last, so on a key clash they override what `common` produced.
        return InstrumentEnv.common(runner, own) + added
    }

    /**
     * The CommonJS bootstrap, read from the `./register` entry of the module's
     * `exports` map in its `package.json`, with `build/src/register.js` as the
     * fallback. The first of these that exists as a file wins.
     */
    private fun register(at: Path = modules): Path? {
        val pkg = at.resolve("auto-instrumentations-node")
        val manifest = pkg.resolve("package.json")
        if (!Files.isRegularFile(manifest)) return null
        val exports: JsonNode? = runCatching {
            Json.mapper.readTree(Files.readString(manifest))
                .path("exports").path("./register")
        }.getOrNull()
        // Candidates are tried in order and non-string nodes are skipped. For example,
        // `{"require": "./build/src/register.js"}` fails the first path and matches the second.
        val declared = exports?.let { entry ->
            listOf(entry.path("require").path("default"), entry.path("require"), entry.path("default").path("default"))
                .firstOrNull { it.isString }?.asString()
        }
        // `normalize` collapses `./` segments. The fixed fallback is used when the declared path
        // is absent or not a file.
        return listOfNotNull(declared, "build/src/register.js")
            .map { pkg.resolve(it).normalize() }
            .firstOrNull { Files.isRegularFile(it) }
    }

    /**
     * Whether the nearest `package.json` from the command's directory up to the
     * runner's root declares ESM (`"type": "module"`).
     */
    private fun esm(runner: InstrumentedRunner): Boolean {
        var dir: Path? = runner.cwd
        // The walk stops at the first `package.json` found and never climbs above `runner.root`.
        // If `cwd` lies outside the root, the result is false at once.
        while (dir != null && dir.startsWith(runner.root)) {
            val manifest = dir.resolve("package.json")
            if (Files.isRegularFile(manifest)) {
                // An unreadable or malformed manifest counts as not ESM rather than failing the
                // launch.
                return runCatching {
                    Json.mapper.readTree(Files.readString(manifest)).path("type").asString() == "module"
                }.getOrDefault(false)
            }
            dir = dir.parent
        }
        return false
    }

    private companion object {
        const val NO_NODE = "Tracing a Node app needs Node.js 22.15 or later on this machine. Install it, then try again."
        // Programs that launch a Node app.
        val PROGRAMS = setOf("node", "npm", "npx", "pnpm", "yarn", "tsx", "ts-node", "nodemon")
        /**
         * Ten minutes for the npm install.
         */
        const val INSTALL_SECONDS = 600L
    }
}
