/*
 * Installs the OpenTelemetry Java agent jar and adds it to a run's environment. `install` hands a
 * readiness check and `download` to `Installs`, then reports `status`. `download` first reads a
 * published checksum. It then streams the jar into a work directory given by
 * `InstallDirectory.make`, hashing the bytes as they are written, and refuses any file that is too
 * large or does not match the checksum. `environment` adds `JAVA_TOOL_OPTIONS` only once the jar
 * exists on disk.
 */
package com.altatix.observability.instrument

import com.altatix.notification.Notifier
import com.altatix.observability.ObservationRefusal
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Java tracing through the OpenTelemetry Java agent.
 *
 * The agent is attached at launch: `-javaagent` is appended to
 * `JAVA_TOOL_OPTIONS`, which the JVM reads, so instrumentation needs no code
 * changes.
 *
 * The agent is downloaded from the Maven repository and checked against the
 * checksum published alongside it before it is kept.
 */
class JavaInstrumenter(
    private val directory: Path,
    private val version: String = InstrumentVersions.PINNED.java,
    private val repository: URI = URI.create("https://repo1.maven.org/maven2/"),
    private val http: HttpClient =
        HttpClient
            .newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build(),
    notifier: Notifier = Notifier.NONE,
) : Instrumenter {
    override val id = "java"
    override val label = "Java"
    override val mode = Instrumenter.ZERO_CODE

    private val installs = Installs(notifier, label)

    /**
     * The path includes the version, so a different `version` points at a different file, which
     * reads as not installed until it is downloaded.
     */
    val jar: Path get() = directory.resolve("java-$version").resolve("opentelemetry-javaagent.jar")

    /**
     * Either test is enough; a runner whose program is `mvnw` matches even if its toolchain is not
     * in `TOOLCHAINS`.
     */
    override fun detects(runner: InstrumentedRunner): Boolean = runner.toolchain in TOOLCHAINS || runner.program in PROGRAMS

    override suspend fun status(runners: List<InstrumentedRunner>): InstrumentStatus {
        val ready = Files.isRegularFile(jar)
        // `path` is null whenever the jar is missing, so callers never receive a path to a file
        // that does not exist.
        return InstrumentStatus(installed = ready, version = version, path = jar.toString().takeIf { Files.isRegularFile(jar) })
    }

    override suspend fun install(
        runners: List<InstrumentedRunner>,
        root: String?,
    ): InstrumentStatus {
        // `HttpClient.send` blocks, so the download runs interruptibly on the IO dispatcher; the
        // result is then re-read from disk through `status`.
        installs.run(root, ready = { Files.isRegularFile(jar) }, work = {
            runInterruptible(Dispatchers.IO) { download() }
        })
        return status(runners)
    }

    override fun environment(
        runner: InstrumentedRunner,
        own: Map<String, String>,
    ): Map<String, String> {
        // Without the jar this returns no variables at all, not even the common ones.
        if (!Files.isRegularFile(jar)) return emptyMap()
        // `InstrumentEnv.append` may return null, and `listOfNotNull` drops it; in that case only
        // the common variables are returned.
        return InstrumentEnv.common(runner, own) +
            listOfNotNull(
                InstrumentEnv.append(
                    own,
                    "JAVA_TOOL_OPTIONS",
                    "-javaagent:" + InstrumentEnv.quoted(jar.toString()),
                    "opentelemetry-javaagent",
                ),
            )
    }

    private fun download() {
        val name = "opentelemetry-javaagent-$version.jar"
        val coordinates = "io/opentelemetry/javaagent/opentelemetry-javaagent"
        val artifact = repository.resolve("$coordinates/$version/$name")
        // The checksum is fetched before any jar bytes, so a missing or unreadable checksum stops
        // the install before a file is written.
        val (algorithm, expected) = checksum(artifact)

        InstallDirectory.make(jar.parent) { work ->
            val file = work.resolve(jar.fileName)

            val response =
                http.send(
                    HttpRequest.newBuilder(artifact).timeout(Duration.ofMinutes(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream(),
                )
            // The streamed body is closed before throwing, so the connection is not left open.
            if (response.statusCode() != 200) {
                response.body().close()
                throw unavailable("$name answered ${response.statusCode()}")
            }

            val digest = MessageDigest.getInstance(algorithm)
            var size = 0L
            // The digest is computed while the file is written, so the download is read only once.
            DigestInputStream(response.body(), digest).use { input ->
                Files.newOutputStream(file).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // The limit is checked before each write, so a body reaching `MAX_BYTES`
                        // plus one byte is refused with at most `MAX_BYTES` written.
                        if (size > MAX_BYTES) throw ObservationRefusal(502, NOT_KEPT)
                        output.write(buffer, 0, read)
                    }
                }
            }
            val actual = HexFormat.of().formatHex(digest.digest())
            // `HexFormat.of()` yields lowercase hex and the expected value was lowercased, so
            // letter case cannot cause a mismatch.
            if (actual != expected) throw ObservationRefusal(502, NOT_KEPT)
        }
    }

    /** The first checksum published beside the artifact, paired with its digest algorithm. */
    private fun checksum(artifact: URI): Pair<String, String> {
        // Checksums are tried from SHA-512 down to SHA-1; a 404 moves to the next one, and any
        // other non-200 status stops the search.
        for ((extension, algorithm) in CHECKSUMS) {
            val response =
                http.send(
                    HttpRequest
                        .newBuilder(URI.create("$artifact.$extension"))
                        .timeout(Duration.ofSeconds(30))
                        .GET()
                        .build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
            if (response.statusCode() == 404) continue
            if (response.statusCode() != 200) {
                throw unavailable("the checksum answered ${response.statusCode()}")
            }
            // Only the first whitespace-separated token is kept, so a body of the form `<hex>
            // <filename>` yields just the hex.
            val digest = response.body().trim().split(Regex("\\s+")).first().lowercase()
            if (digest.matches(HEX)) return algorithm to digest
            throw unavailable("the $extension checksum could not be read")
        }
        throw unavailable("no checksum is published for $version")
    }

    private fun unavailable(detail: String): ObservationRefusal {
        // The detail goes to stderr only; the caller's refusal carries a general message.
        System.err.println("Trace instrumentation: the Java agent's download failed: $detail")
        return ObservationRefusal(
            502,
            "Tracing for Java could not be downloaded. Check the connection, then try again.",
        )
    }

    private companion object {
        const val NOT_KEPT =
            "The download for Java tracing was not the published file, so it was not kept. Try again."

        /** Toolchains and programs whose runs launch a JVM. */
        val TOOLCHAINS = setOf("gradle", "maven", "android")
        val PROGRAMS = setOf("java", "gradle", "gradlew", "mvn", "mvnw")

        val CHECKSUMS =
            listOf("sha512" to "SHA-512", "sha256" to "SHA-256", "sha1" to "SHA-1")
        /**
         * The lengths span 40 hex characters (SHA-1) to 128 (SHA-512).
         */
        val HEX = Regex("[0-9a-f]{40,128}")

        /** Largest agent download that is accepted. */
        const val MAX_BYTES = 256L * 1024 * 1024
    }
}
