package com.altatix.observability.discover

import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.observability.DiscoveredAws
import com.altatix.client.observability.TraceDiscovery
import com.altatix.observability.kube.TraceQueryTunnels
import com.altatix.observability.xray.XRayConnections
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Assembles a [TraceDiscovery] from the catalogued runners, clusters and AWS connections, read in
 * parallel.
 *
 * A failed AWS open or region read becomes an `error` on the entry that failed, and the rest of
 * the record still comes back.
 */
class TraceDiscoverer(
    internal val directory: TraceSourceDirectory,
    internal val tunnels: TraceQueryTunnels,
    private val xray: XRayConnections,
    private val now: () -> Long = { System.currentTimeMillis() },
    // Upper bound for each call made through [attempt].
    private val timeout: kotlin.time.Duration = 6.seconds,
    // Clock handed to the cache.
    ticker: (() -> Long)? = null,
) {
    /** Discovery records keyed by project root; see [MemoryCache.get]. */
    val cache: MemoryCache<String, TraceDiscovery> =
        MemoryCache(CoroutineScope(SupervisorJob() + Dispatchers.IO), POLICY, ticker)

    /** The cached record for [root], discovering only when there is none yet or [fresh] is set. */
    suspend fun discover(root: Path, fresh: Boolean): TraceDiscovery {
        val key = root.toString()
        if (fresh) cache.invalidate(key)
        return cache.get(key) { read(root) }
    }

    /** Reads all three sources concurrently and returns once every one of them has finished. */
    private suspend fun read(root: Path): TraceDiscovery = coroutineScope {
        // One permit pool is handed to both the cluster and the AWS reads.
        val guard = Semaphore(PARALLEL)
        // Each source is independent of the others, so they are read together.
        val catalogue = async { directory.runners(root) }
        val kubernetes = async { clustersLookups(this@TraceDiscoverer, guard) }
        val amazon = async { awsLookups(this@TraceDiscoverer, guard) }
        TraceDiscovery(
            runners = catalogue.await(),
            kubernetes = kubernetes.await(),
            aws = amazon.await(),
            generatedAt = now(),
        )
    }

    /** Probes every region of one connection over a single opened session. */
    internal suspend fun aws(connection: AwsTraceConnection): List<DiscoveredAws> {
        fun each(regions: List<String>, services: (String) -> Pair<List<String>, String?>): List<DiscoveredAws> =
            regions.map { region ->
                val (names, error) = services(region)
                DiscoveredAws(connection.id, connection.name, connection.account, region, names, error)
            }

        // Duplicates are dropped so each region is read and reported once. A connection with no
        // regions still gets one entry.
        val regions = connection.regions.distinct().ifEmpty { listOf(FALLBACK_REGION) }

        // A failed open is reported on every region, without reading any of them.
        val session = attempt { xray.open(connection.id) }
            .getOrElse { failure -> return each(regions) { emptyList<String>() to reason(failure) } }
        try {
            // Each region is read in parallel; a failed region does not cancel the others.
            val until = now()
            // attempt turns every non-cancellation failure into a Result, so no async here throws
            // and a sibling is never cancelled.
            val reads = coroutineScope {
                regions.associateWith { region ->
                    async {
                        // Every region shares one `until`, so all read the same window. For
                        // example, with until = 7_200_000 the window is 3_600_000 to 7_200_000.
                        attempt { session.services(region, until - HOUR_MS, until).map { it.name } }
                    }
                }.mapValues { it.value.await() }
            }
            return each(regions) { region ->
                val names = reads.getValue(region).getOrElse {
                    // This returns from the lambda only, giving that region an error while the
                    // other regions continue.
                    return@each emptyList<String>() to reason(it)
                }
                names to null
            }
        } finally {
            // NonCancellable lets the session close even when the caller is cancelled. runCatching
            // keeps a failing close from replacing the result or the original exception.
            withContext(NonCancellable) { runCatching { session.close() } }
        }
    }

    /** Runs [work] within [timeout], turning a timeout or an exception into a failed result. */
    internal suspend fun <T> attempt(work: suspend () -> T): Result<T> =
        try {
            Result.success(withTimeout(timeout) { work() })
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("did not answer in ${timeout.inWholeSeconds} s"))
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so it must be caught above.
            // Other cancellations are rethrown so that cancelling the caller still stops the work
            // instead of turning into a failed result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    // An exception without a message is reported by its class name.
    internal fun reason(failure: Throwable): String =
        failure.message ?: failure.javaClass.simpleName

    companion object {
        val POLICY = MemoryPolicy(16L, refreshAfter = Duration.ofSeconds(60L))
        private const val PARALLEL = 6
        private const val HOUR_MS = 3_600_000L
        private const val FALLBACK_REGION = "us-east-1"
    }
}
