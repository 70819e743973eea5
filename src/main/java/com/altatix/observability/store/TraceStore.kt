/*
 * Keeps captured trace spans in SQLite and answers summary queries over them. A capture is
 * inserted as 'receiving' by start, takes spans through append while in that state, and leaves it
 * through stop, recover or discardFailedStart; forget and expire delete captures that are no
 * longer receiving. Paged queries fix a snapshot, the highest span seq when the first page was
 * read, and carry it with the last key in a continuation token. Spans appended after the first
 * page therefore never shift later pages. Timeline, points, operations and dependencies read every
 * stored span of the capture and take no snapshot.
 */
package com.altatix.observability.store

import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.DependencyEdge
import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.OperationSummary
import com.altatix.client.observability.ServiceSummary
import com.altatix.client.observability.SpanView
import com.altatix.client.observability.Timeline
import com.altatix.client.observability.TimelineBucket
import com.altatix.client.observability.TracePoint
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.TraceSummary
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.SpanBatch
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.bind
import com.altatix.sqlite.execute
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.nio.file.Path
import java.sql.Connection
import java.sql.ResultSet
import java.util.Base64

/**
 * spanLimit caps how many spans one capture may hold. Spans past it are counted as rejected
 * instead of stored.
 */
class TraceStore(file: Path, private val spanLimit: Int = 10_000) : AutoCloseable {
  /**
   * The schema is version 1 and holds the three tables passed here under the name "observability".
   */
  private val db =
    SqliteDatabase.open(
      file,
      SqliteDatabase.Schema(
        1,
        listOf(Captures, CaptureSources, Spans),
        name = "observability",
      ),
    )

  fun recover(): Int =
    db.write {
      // Every capture still receiving becomes interrupted, ended now. The result is the number of
      // captures changed.
      jdbc.execute(
        "UPDATE captures SET state='interrupted', ended_at=? WHERE state='receiving'",
        System.currentTimeMillis(),
      )
    }

  fun expire(): Int = db.write {
    // The cutoff is 24 hours, 86,400,000 ms, before now. start writes no ended_at, so a receiving
    // capture's NULL comparison is not true and the row survives.
    val cutoff = System.currentTimeMillis() - 24 * 3_600_000
    jdbc.execute("DELETE FROM captures WHERE ended_at < ?", cutoff)
  }

  fun start(
    id: String,
    sourceKind: String,
    sourceRefs: List<String>,
    target: String? = null,
  ) {
    db.write {
      // The count and the insert share one write block, so the limit is checked against the rows
      // that block sees.
      val retained =
        jdbc.query("SELECT count(*) FROM captures") { it.getInt(1) }.single()
      // The limit counts captures in every state, so stopped captures must be forgotten or expire
      // to free a slot.
      if (retained >= 12)
        throw ObservationRefusal(
          409,
          "This workspace has 12 captures. Remove a stopped capture before starting another.",
        )
      jdbc.execute(
        "INSERT INTO captures(id,source,started_at,state,target) VALUES(?, ?, ?, 'receiving', ?)",
        id,
        sourceKind,
        System.currentTimeMillis(),
        target,
      )
      // One row is inserted per source ref, in list order. An empty list leaves the capture with
      // no sources.
      sourceRefs.forEach { jdbc.execute("INSERT INTO capture_sources VALUES(?,?)", id, it) }
    }
  }

  fun discardFailedStart(id: String): Int = db.write {
    // This only removes a capture that is still receiving, and returns 0 otherwise.
    jdbc.execute("DELETE FROM captures WHERE id=? AND state='receiving'", id)
  }

  fun stop(id: String): Int = db.write {
    // This returns 1 when the capture was receiving and 0 when it is unknown or already ended.
    jdbc.execute(
      "UPDATE captures SET state='stopped', ended_at=? WHERE id=? AND state='receiving'",
      System.currentTimeMillis(),
      id,
    )
  }

  fun forget(id: String): Int = db.write {
    // A receiving capture is never deleted here; stop it first. The result is the count deleted.
    jdbc.execute(
      "DELETE FROM captures WHERE id=? AND state!='receiving'",
      id,
    )
  }

  fun captures(): List<CaptureView> = db.read {
    // All source refs are loaded in one query and grouped by capture, each list sorted by
    // source_ref. A capture with none gets an empty list.
    val sources =
      jdbc.query("SELECT capture,source_ref FROM capture_sources ORDER BY source_ref") {
          it.getString(1) to it.getString(2)
        }
        .groupBy({ it.first }, { it.second })
    jdbc.query(
      "SELECT c.*, (SELECT count(*) FROM spans WHERE capture=c.id) AS n\n      FROM captures c ORDER BY started_at DESC,id"
    ) {
        CaptureView(
          it.getString("id"),
          it.getString("source"),
          sources[it.getString("id")].orEmpty(),
          it.getLong("started_at"),
          it.getObject("ended_at")?.let { value -> (value as Number).toLong() },
          it.getString("state"),
          it.getInt("n"),
          it.getLong("rejected"),
          it.getString("target"),
        )
      }
  }

  fun append(id: String, source: String, batch: SpanBatch): Int = db.write {
    // Spans are only accepted while the capture is receiving; otherwise the call is refused with
    // 410.
    val receiving =
      jdbc.query("SELECT 1 FROM captures WHERE id=? AND state='receiving'", id) { true }
    if (receiving.isEmpty()) throw ObservationRefusal(410, "Capture has ended.")
    val current = jdbc.query("SELECT count(*) FROM spans WHERE capture=?", id) { it.getInt(1) }.single()
    // free can start at zero or below if the capture already holds spanLimit spans.
    var free = spanLimit - current
    var rejected = batch.rejected
    jdbc.prepareStatement(
      "INSERT INTO spans(capture,source_ref,trace_id,span_id,parent_id,service,operation,kind,status,start_ns,end_ns)\n      VALUES(?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(capture,trace_id,span_id) DO NOTHING"
    ).use { insert ->
      for (span in batch.spans) {
        // Once the budget is spent, a span already stored under this capture, trace and span id is
        // a duplicate and is ignored. Only a new one counts as rejected.
        if (free <= 0) {
          val isNew =
            jdbc.query(
                "SELECT 1 FROM spans WHERE capture=? AND trace_id=? AND span_id=?",
                id,
                span.traceId,
                span.spanId,
              ) { true }
              .isEmpty()
          if (isNew) rejected += 1
          continue
        }
        // executeUpdate gives 1 for a new row and 0 when ON CONFLICT skipped a duplicate, so
        // repeats do not use budget. Example: limit 10,000, 9,999 stored, three new spans: the
        // first is stored, free becomes 0, and the other two add 2 to batch.rejected.
        free -= insert.bind(
          id,
          source,
          span.traceId,
          span.spanId,
          span.parentId,
          span.service,
          span.operation,
          span.kind,
          span.status,
          span.startNs,
          span.endNs,
        ).executeUpdate()
      }
    }
    // The total, including the batch's own rejected count, is added to the capture's counter and
    // returned.
    if (rejected > 0) jdbc.execute("UPDATE captures SET rejected=rejected+? WHERE id=?", rejected, id)
    rejected
  }

  fun services(id: String, after: String?): ObservationPage<ServiceSummary> = db.read {
    // The scope ties a token to this capture's service list.
    val cursor = jdbc.cursor(id, "$id/services", after)
    // Grouping is by source_ref and service. The key is min(seq) as 16-digit hex, so text order
    // follows numeric order and the empty first-page key sorts before all. p95 needs 20 or more
    // SERVER spans: rank = (95*total+99)/100, e.g. 20 gives 1999/100 = 19, the 19th shortest.
    // Below that, duration is null. LIMIT 101 reads one row past a page to tell if another
    // follows.
    val rows =
      jdbc.query(
        """WITH observed AS (
          SELECT * FROM spans WHERE capture=? AND seq<=?
        ), servers AS (
          SELECT source_ref,service,end_ns-start_ns AS duration,
            row_number() OVER (PARTITION BY source_ref,service ORDER BY end_ns-start_ns) AS rank,
            count(*) OVER (PARTITION BY source_ref,service) AS total FROM observed WHERE kind='SERVER'
        ), groups AS (
          SELECT source_ref,service,printf('%016x',min(seq)) AS key,count(*) AS spans,
            sum(kind='SERVER') AS requests,sum(kind='SERVER' AND status='ERROR') AS errors
          FROM observed GROUP BY source_ref,service
        ) SELECT g.*,s.duration FROM groups g LEFT JOIN servers s ON s.source_ref=g.source_ref AND s.service=g.service
            AND s.total>=20 AND s.rank=(95*s.total+99)/100 WHERE g.key>? ORDER BY g.key LIMIT 101""",
        id,
        cursor.snapshot,
        cursor.last,
      ) {
        it.getString("key") to
          ServiceSummary(
            it.getString("source_ref"),
            it.getString("service"),
            it.getInt("spans"),
            it.getInt("requests"),
            it.getInt("errors"),
            it.getString("duration"),
          )
      }
    // Paging uses the hex key, which is then dropped from each item.
    val page = cursor.page(rows) { it.first }
    ObservationPage(page.items.map { it.second }, page.next)
  }

  fun traces(
    id: String,
    query: TraceQuery,
  ): ObservationPage<TraceSummary> =
    db.read {
      filter(query.sourceRef, query.service)
      // Negative duration or time bounds are refused. Null bounds pass as 0.
      if ((query.minDurationNs ?: 0L) < 0 || (query.fromNs ?: 0L) < 0 || (query.toNs ?: 0L) < 0) throw ObservationRefusal(400, "Invalid time filter.")
      // Each filter is written with its length before its text, so differing filters give
      // differing scopes and a token is refused by any other query.
      val cursor = jdbc.cursor(id, "$id/traces/${query.sourceRef?.length}:${query.sourceRef.orEmpty()}/${query.service?.length}:${query.service.orEmpty()}/${query.fromNs}/${query.toNs}/${query.minDurationNs}/${query.errors}", query.after)
      // HAVING max(...) keeps a trace if any of its spans matches the source and service filters.
      // fromNs is inclusive and toNs exclusive on the trace's first start. The duration runs from
      // first start to last end. errors demands at least one ERROR span. The root is the earliest
      // parentless span, ties broken by span_id, and a trace without one gets null root fields.
      val rows = jdbc.query("""WITH page AS (
          SELECT trace_id,min(start_ns) AS first,max(end_ns) AS last,count(*) AS n,sum(status='ERROR') AS errs,group_concat(DISTINCT service) AS names
          FROM spans WHERE capture=? AND seq<=? AND trace_id>? GROUP BY trace_id
          HAVING max((? IS NULL OR source_ref=?) AND (? IS NULL OR service=?))
            AND (? IS NULL OR min(start_ns)>=?) AND (? IS NULL OR min(start_ns)<?)
            AND (? IS NULL OR max(end_ns)-min(start_ns)>=?) AND (?=0 OR sum(status='ERROR')>0)
          ORDER BY trace_id LIMIT 101
        ), $ROOTS SELECT page.*,roots.service AS root_service,roots.operation AS root_operation
        FROM page LEFT JOIN roots ON roots.trace_id=page.trace_id AND roots.k=1 ORDER BY page.trace_id""",
        id, cursor.snapshot,
        cursor.last, query.sourceRef, query.sourceRef,
        query.service, query.service, query.fromNs, query.fromNs, query.toNs, query.toNs,
        query.minDurationNs, query.minDurationNs, query.errors, id, cursor.snapshot,
      ) {
        TraceSummary(
          it.getString("trace_id"),
          it.getString("first"),
          it.getString("last"),
          it.getInt("n"),
          it.getInt("errs"),
          it.getString("names").split(',').sorted(),
          Cursor("$id/${it.getString("trace_id")}", cursor.snapshot, "").token(""),
          it.getString("root_service"),
          it.getString("root_operation"),
          (it.getLong("last") - it.getLong("first")).toString(),
        )
      }
      cursor.page(rows) { it.traceId }
    }

  fun timeline(
    id: String,
    sourceRef: String?,
    service: String?,
    buckets: Int,
  ): Timeline =
    db.read {
      filter(sourceRef, service)
      // The bucket count must lie in 10..240.
      if (buckets !in 10..240)
        throw ObservationRefusal(400, "A timeline has 10 to 240 buckets.")
      jdbc.requireCapture(id)
      val serverSpans = jdbc.population(id, sourceRef, service, "kind='SERVER'")
      // SERVER spans are used when any match; otherwise parentless spans are used, and quality
      // tells which.
      val (quality, spans) =
        if (serverSpans.isNotEmpty()) "server" to serverSpans
        else "root" to jdbc.population(id, sourceRef, service, "parent_id IS NULL")
      if (spans.isEmpty())
        return@read Timeline("0", "0", "0", quality, emptyList())
      val start = spans.minOf { it.start }
      val end = spans.maxOf { it.start + it.duration }
      // Width is the ceiling of the range over the bucket count, at least 1. Example: start 0, end
      // 1000, 10 buckets gives (1000+9)/10 = 100.
      val width = maxOf(1L, (end - start + buckets - 1) / buckets)
      val timelineBuckets =
        spans
          .groupBy { span ->
            ((span.start - start) / width).coerceAtMost((buckets - 1).toLong()).toInt()
          }
          .let { grouped ->
            (0 until buckets).map { index ->
              val items = grouped[index].orEmpty()
              val sorted = items.map(Timed::duration).sorted()
              TimelineBucket(
                (start + index * width).toString(),
                items.size,
                items.count { it.error },
                NearestRank.of(sorted, 50)?.toString(),
                NearestRank.of(sorted, 95)?.toString(),
                NearestRank.of(sorted, 99)?.toString(),
              )
            }
          }
      Timeline(start.toString(), end.toString(), width.toString(), quality, timelineBuckets)
    }

  fun points(
    id: String,
    sourceRef: String?,
    service: String?,
  ): List<TracePoint> =
    db.read {
      filter(sourceRef, service)
      jdbc.requireCapture(id)
      // Every trace of the capture is returned unpaged, ordered by first start then trace id.
      // Long.MAX_VALUE as the roots snapshot admits every stored span.
      jdbc.query("""WITH page AS (
          SELECT trace_id,min(start_ns) AS first,max(end_ns) AS last,count(*) AS n,sum(status='ERROR') AS errs
          FROM spans WHERE capture=? GROUP BY trace_id HAVING max((? IS NULL OR source_ref=?) AND (? IS NULL OR service=?))
        ), $ROOTS SELECT page.*,roots.service AS root_service,roots.operation AS root_operation
        FROM page LEFT JOIN roots ON roots.trace_id=page.trace_id AND roots.k=1 ORDER BY page.first,page.trace_id""",
        id,
        sourceRef,
        sourceRef,
        service,
        service,
        id,
        Long.MAX_VALUE,
      ) {
        TracePoint(
          it.getString("trace_id"),
          it.getString("first"),
          (it.getLong("last") - it.getLong("first")).toString(),
          it.getInt("n"),
          it.getInt("errs"),
          it.getString("root_service"),
          it.getString("root_operation"),
        )
      }
    }

  fun operations(
    id: String,
    sourceRef: String,
    service: String,
  ): List<OperationSummary> =
    db.read {
      filter(sourceRef, service)
      // Both filters are required here, unlike the other queries.
      if (sourceRef.isBlank() || service.isBlank()) throw ObservationRefusal(400, "Choose a source and a service.")
      jdbc.requireCapture(id)
      val timings =
        jdbc.query(
          "SELECT operation,kind,end_ns-start_ns,status='ERROR' FROM spans WHERE capture=? AND source_ref=? AND service=?",
          id,
          sourceRef,
          service,
        ) {
          Triple(it.getString(1) to it.getString(2), it.getLong(3), it.getBoolean(4))
        }
      val summaries =
        timings.groupBy { it.first }.map { (identity, values) ->
          val sorted = values.map { it.second }.sorted()
          OperationSummary(
            identity.first,
            identity.second,
            values.size,
            values.count { it.third },
            NearestRank.of(sorted, 50)?.toString(),
            NearestRank.of(sorted, 95)?.toString(),
            NearestRank.of(sorted, 99)?.toString(),
            sorted.last().toString(),
          )
        }
      // The most frequent operations come first, then the list is ordered by operation and kind.
      summaries.sortedWith(compareByDescending<OperationSummary> { it.count }.thenBy { it.operation }.thenBy { it.kind })
    }

  fun dependencies(
    id: String,
  ): List<DependencyEdge> =
    db.read {
      jdbc.requireCapture(id)
      // Each child span is joined to its parent in the same trace. Only pairs that differ in
      // source or service form an edge. A child whose parent was never stored gives no edge, and
      // the duration and error flag are the child's.
      val observations =
        jdbc.query(
          """SELECT p.source_ref,p.service,c.source_ref,c.service,c.end_ns-c.start_ns,c.status='ERROR'
        FROM spans c JOIN spans p ON p.capture=c.capture AND p.trace_id=c.trace_id AND p.span_id=c.parent_id
        WHERE c.capture=? AND (p.source_ref!=c.source_ref OR p.service!=c.service)""",
          id,
        ) {
          listOf(it.getString(1), it.getString(2), it.getString(3), it.getString(4)) to (it.getLong(5) to it.getBoolean(6))
        }
      val edges =
        observations.groupBy { it.first }.map { (identity, values) ->
          val durations = values.map { it.second.first }.sorted()
          DependencyEdge(
            identity[0],
            identity[1],
            identity[2],
            identity[3],
            values.size,
            values.count { it.second.second },
            NearestRank.of(durations, 95)?.toString(),
          )
        }
      // Edges are sorted by call count descending, then by the four endpoint names.
      edges.sortedWith(compareByDescending<DependencyEdge> { it.calls }.thenBy { it.fromSourceRef }.thenBy { it.fromService }.thenBy { it.toSourceRef }.thenBy { it.toService })
    }

  fun spans(
    id: String,
    trace: String,
    after: String?,
  ): ObservationPage<SpanView> = db.read {
    val cursor = jdbc.cursor(id, "$id/$trace", after)
    // The snapshot is bound twice: once for the parent_observed check and once to limit which
    // spans are listed.
    val rows =
      jdbc.query(
        SPAN_SELECT + " AND s.span_id>? ORDER BY s.span_id LIMIT 101",
        cursor.snapshot,
        id,
        trace,
        cursor.snapshot,
        cursor.last,
      ) { it.spanView() }
    // Only a first page with no rows means the trace is unknown. A later empty page is returned as
    // it is.
    if (rows.isEmpty() && after == null) throw ObservationRefusal(404, "Trace does not exist in this capture.")
    cursor.page(rows) { it.spanId }
  }

  fun span(
    id: String,
    trace: String,
    span: String,
    snapshot: String?,
  ): SpanView =
    db.read {
      // A null snapshot reads at the current highest seq. A token's key is checked but not used.
      val cursor = jdbc.cursor(id, "$id/$trace", snapshot)
      jdbc.query(
        SPAN_SELECT + " AND s.span_id=?",
        cursor.snapshot,
        id,
        trace,
        cursor.snapshot,
        span,
      ) { it.spanView() }.singleOrNull() ?: throw ObservationRefusal(404, "Span was not observed in this trace snapshot.")
    }

  internal fun ResultSet.spanView(): SpanView =
    SpanView(
      getString("trace_id"),
      getString("span_id"),
      getString("parent_id"),
      getString("source_ref"),
      getString("service"),
      getString("operation"),
      getString("kind"),
      getString("status"),
      getString("start_ns"),
      getString("end_ns"),
      if (getString("parent_id") == null) null else getBoolean("parent_observed"),
    )

  private fun filter(sourceRef: String?, service: String?) {
    // Source refs are capped at 128 characters and services at 120.
    if ((sourceRef?.length ?: 0) > 128 || (service?.length ?: 0) > 120) {
      throw ObservationRefusal(400, "Invalid service filter.")
    }
  }

  private fun Connection.requireCapture(captureId: String) {
    if (query("SELECT 1 FROM captures WHERE id=?", captureId) { true }.isEmpty()) {
      throw ObservationRefusal(404, "Capture does not exist.")
    }
  }

  // Continuation tokens are URL-safe base64 of "scope|snapshot|last key".
  private fun Connection.cursor(captureId: String, scope: String, token: String?): Cursor {
    // With no token, the snapshot is the capture's highest seq, or 0 before any span, and the last
    // key is empty.
    requireCapture(captureId)
    if (token == null)
      return Cursor(
        scope,
        query("SELECT coalesce(max(seq),0) FROM spans WHERE capture=?", captureId) { it.getLong(1) }.single(),
        "",
      )
    // Tokens of 2048 characters or more, or that fail to decode or match TOKEN, give null and are
    // refused below.
    val decoded = if (token.length < 2048) runCatching { Base64.getUrlDecoder().decode(token).decodeToString().let { TOKEN.matchEntire(it)?.destructured?.toList() } }.getOrNull() else null
    val snapshot = decoded?.getOrNull(1)?.toLongOrNull()
    // The scope must equal this query's exactly. The key must be empty or a 16- or 32-digit
    // lowercase hex id.
    if (decoded == null || decoded[0] != scope || snapshot == null ||
        snapshot < 0 || decoded[2].isNotEmpty() && !ID.matches(decoded[2])) {
      throw ObservationRefusal(400, "Invalid continuation for this query.")
    }
    return Cursor(scope, snapshot, decoded[2])
  }

  /**
   * predicate is put into the SQL text itself. Callers pass only the fixed strings seen in
   * timeline.
   */
  private fun Connection.population(captureId: String, sourceRef: String?, service: String?, predicate: String): List<Timed> =
    query(
      "SELECT start_ns,end_ns,status='ERROR' FROM spans WHERE capture=?\n        AND (? IS NULL OR source_ref=?) AND (? IS NULL OR service=?) AND $predicate",
      captureId,
      sourceRef,
      sourceRef,
      service,
      service,
    ) {
      Timed(it.getLong(1), it.getLong(2) - it.getLong(1), it.getBoolean(3))
    }

  override fun close() = db.close()

  private companion object {
    // This matches ids of 16 or 32 lowercase hex digits, the only keys a token may carry.
    val ID = Regex("(?:[0-9a-f]{16}|[0-9a-f]{32})")

    // The scope may hold a bar of its own (from a source or service filter), so the last two bars
    // split a token.
    val TOKEN = Regex("(.*)\\|(.*)\\|(.*)", RegexOption.DOT_MATCHES_ALL)

    // ROOTS reads the page CTE, so it must follow it. It takes the capture and snapshot as its
    // last two parameters.
    const val ROOTS =
      "roots AS (SELECT trace_id,service,operation,\n      row_number() OVER (PARTITION BY trace_id ORDER BY start_ns,span_id) AS k\n      FROM spans WHERE capture=? AND seq<=? AND parent_id IS NULL AND trace_id IN (SELECT trace_id FROM page))"

    // Parameters bind in the order snapshot for the parent check, capture, trace, then snapshot
    // for the listed spans.
    const val SPAN_SELECT =
      "SELECT s.*, EXISTS(SELECT 1 FROM spans p WHERE p.capture=s.capture AND p.trace_id=s.trace_id\n      AND p.span_id=s.parent_id AND p.seq<=?) AS parent_observed FROM spans s WHERE s.capture=? AND s.trace_id=? AND s.seq<=?"
  }

  private data class Cursor(val scope: String, val snapshot: Long, val last: String) {
    fun token(key: String): String =
      Base64.getUrlEncoder().withoutPadding().encodeToString("$scope|$snapshot|$key".encodeToByteArray())

    /**
     * Queries fetch at most 101 rows. 101 means more follow, so the extra row is dropped and the
     * token keys on the 100th item.
     */
    fun <T> page(rows: List<T>, key: (T) -> String): ObservationPage<T> =
      if (rows.size <= 100) ObservationPage(rows, null)
      else
        ObservationPage(rows.dropLast(1), rows.dropLast(1).last().let { token(key(it)) })
  }

  /**
   * duration is end_ns minus start_ns, and error marks status ERROR.
   */
  private data class Timed(val start: Long, val duration: Long, val error: Boolean)
}
