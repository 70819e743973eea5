package com.altatix.observability.chat

import com.altatix.chatagent.ToolFailure
import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.SpanView
import com.altatix.observability.Observability
import com.altatix.observability.ObservationRefusal
import java.util.concurrent.CancellationException

/**
 * How the observe tools read: the [com.altatix.observability.Observability] endpoint and
 * the open folder. A failure carries its remediation, so the agent relays a next step
 * rather than a raw status.
 *
 * @param observability supplies the endpoint for each call
 * @param root the folder the endpoint resolves, or null when none is open
 * @param clusters how the cluster tools reach the clusters; may be null
 */
class ObserveAccess(
    private val observability: () -> Observability,
    private val root: () -> String?,
    val clusters: ObserveClusters? = null,
) {
    /** Runs [work] against the endpoint with the open folder. */
    suspend fun <T> call(work: suspend Observability.(String) -> T): T {
        // The folder is checked before the endpoint is fetched, so with no open folder the work
        // never runs and the agent gets the remedy.
        val folder = root() ?: throw ToolFailure(
            message = "No folder is open.",
            remediation = "ask the person to open their project's folder first.",
        )
        // Only ObservationRefusal is translated. Any other exception passes through unchanged for
        // the caller to handle.
        return try {
            work(observability(), folder)
        } catch (refusal: ObservationRefusal) {
            throw ToolFailure(
                refusal.message,
                if (refusal.status == 404) "call list_captures for the captures, or find_traces for trace ids." else null,
            )
        }
    }

    /**
     * [call], but a read the clusters recognize as refused renders as the fact "the cluster
     * could not be read". Anything not refused by the cluster propagates.
     */
    suspend fun <T> cluster(work: suspend Observability.(String) -> T): T =
        try {
            call(work)
        } catch (failure: ToolFailure) {
            // ToolFailure is rethrown as is, so its remediation survives and is not treated as a
            // cluster refusal.
            throw failure
        } catch (e: CancellationException) {
            // Cancellation must propagate, or the coroutine's cancel would surface as a cluster
            // fact.
            throw e
        } catch (e: Exception) {
            // With no clusters, or a failure they don't recognize, the original exception is
            // rethrown.
            val refused = clusters?.unreadable(e) ?: throw e
            throw ToolFailure("The cluster could not be read: $refused")
        }

    /** The open folder path. */
    fun folder(): String? = root()

    /**
     * Resolves [id] to a capture of this folder, by default the one receiving, else the
     * first. Unknown ids and an empty folder name the remedy instead of a status.
     */
    suspend fun capture(id: String?): CaptureView {
        val captures = call { captures(it) }
        if (id != null) {
            // An explicit id must match exactly; it never falls back to the receiving or first
            // capture.
            return captures.firstOrNull { it.id == id }
                ?: throw ToolFailure(
                    "There is no capture `$id` in this folder.",
                    "call list_captures.",
                )
        }
        // A receiving capture wins; otherwise the first in the endpoint's order.
        return captures.firstOrNull { it.state == "receiving" }
            ?: captures.firstOrNull()
            ?: throw ToolFailure(
                "This folder has no trace capture yet.",
                "help the person start one: load the connect skill.",
            )
    }

    /** Every span of [trace], across pages. */
    suspend fun spans(
        capture: String,
        trace: String,
    ): List<SpanView> {
        val all = mutableListOf<SpanView>()
        var after: String? = null
        do {
            // Each page is its own call, so a failure on any page discards the spans gathered so
            // far. A null cursor ends the loop.
            val page = call { spans(it, capture, trace, after) }
            all += page.items
            after = page.next
        } while (after != null)
        return all
    }
}
