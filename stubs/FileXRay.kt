// Stands in for AWS X-Ray reached through the person's saved AWS connections: GetTraceSummaries
// (time window, the `service("a") OR service("b")` filter, paged), BatchGetTraces and the service
// graph, answered from the raw segment documents one JSON file holds per connection and region,
// read on every call (its form is in README.md, "Stand-ins"). A connection or region marked
// denied refuses every call with 403, as an identity without the X-Ray permissions is refused.
package com.altatix.stubs

import com.altatix.client.Json
import com.altatix.client.observability.XRayService
import com.altatix.observability.ObservationRefusal
import com.altatix.observability.discover.AwsTraceConnection
import com.altatix.observability.xray.XRayConnection
import com.altatix.observability.xray.XRayConnections
import com.altatix.observability.xray.XRayDocument
import com.altatix.observability.xray.XRaySummaries
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * open() only checks that the connection exists; each later call on the returned Connection
 * rereads the file through segments(), which is also where a removed connection gives 410 and a
 * denial gives 403. summaries() pages the matching trace ids five at a time and uses the offset as
 * the next token.
 */
class FileXRay(private val file: Path) : XRayConnections {
  /** The saved connections for discovery. */
  suspend fun connections(): List<AwsTraceConnection> =
    read().connections.map { c -> AwsTraceConnection(c.id, c.name, c.account, c.regions.map { it.name }) }

  override suspend fun open(connection: String): XRayConnection {
    read().connections.firstOrNull { it.id == connection }
      ?: throw ObservationRefusal(404, "There is no AWS connection `$connection`.")
    return Connection(connection)
  }

  private fun read(): XRayFile = Json.mapper.readValue(file.toFile(), XRayFile::class.java)

  private inner class Connection(val id: String) : XRayConnection {
    @Volatile
    private var open = true

    /** The region's segment documents, refused as X-Ray refuses an identity without [action]. */
    private fun segments(region: String, action: String): List<JsonNode> {
      check(open) { "the connection is closed" }
      val connection = read().connections.firstOrNull { it.id == id }
        ?: throw ObservationRefusal(410, "The AWS connection `$id` was removed.")
      val stored = connection.regions.firstOrNull { it.name == region }
      if (connection.denied || stored?.denied == true) {
        throw ObservationRefusal(
          403,
          "AccessDeniedException: ${connection.account ?: id} is not authorized to perform $action in $region",
        )
      }
      return stored?.segments.orEmpty()
    }

    override suspend fun summaries(region: String, fromMs: Long, toMs: Long, filter: String?, next: String?): XRaySummaries {
      // Only service("name") terms joined by OR are parsed; any other filter expression, which
      // X-Ray itself would accept, is refused here with 400.
      val wanted = filter?.split(" OR ")?.map {
        SERVICE.matchEntire(it.trim())?.groupValues?.get(1)
          ?: throw ObservationRefusal(400, "InvalidRequestException: cannot parse the filter expression $filter")
      }?.toSet()
      val ids = traces(segments(region, "xray:GetTraceSummaries")).filter { (_, docs) ->
        val start = (docs.minOf { it.path("start_time").asDouble() } * 1_000).toLong()
        start in fromMs..toMs && (wanted == null || docs.any { !it.subsegment && it.path("name").asString("") in wanted })
      }.keys.toList()
      val from = next?.toIntOrNull() ?: 0
      return XRaySummaries(ids.drop(from).take(PAGE), (from + PAGE).takeIf { it < ids.size }?.toString())
    }

    override suspend fun traces(region: String, ids: List<String>): List<XRayDocument> =
      traces(segments(region, "xray:BatchGetTraces")).filterKeys { it in ids }
        .map { (id, docs) -> XRayDocument(id, docs.map { Json.mapper.writeValueAsString(it) }) }

    override suspend fun services(region: String, fromMs: Long, toMs: Long): List<XRayService> =
      segments(region, "xray:GetServiceGraph")
        .filter { !it.subsegment && (it.path("start_time").asDouble() * 1_000).toLong() in fromMs..toMs }
        .groupBy { it.path("name").asString("") }
        .map { (name, docs) ->
          XRayService(
            name,
            docs.firstNotNullOfOrNull { it.get("origin")?.asString() },
            docs.size.toLong(),
            docs.count { d -> listOf("error", "fault", "throttle").any { d.path(it).asBoolean(false) } }.toLong(),
          )
        }
        .sortedWith(compareByDescending<XRayService> { it.requests }.thenBy { it.name })

    override fun close() {
      open = false
    }
  }

  private companion object {
    /** Trace ids per GetTraceSummaries page. */
    const val PAGE = 5
    val SERVICE = Regex("""service\("([^"]*)"\)""")

    val JsonNode.subsegment: Boolean
      get() = path("type").asString("") == "subsegment"

    /** Segment documents by trace id, most recent trace first. */
    fun traces(segments: List<JsonNode>): Map<String, List<JsonNode>> =
      segments.groupBy { it.path("trace_id").asString("") }.entries
        .sortedByDescending { (_, docs) -> docs.maxOf { it.path("start_time").asDouble() } }
        .associate { it.key to it.value }
  }

  private data class XRayFile(val connections: List<StoredConnection> = emptyList())

  private data class StoredConnection(
    val id: String,
    val name: String,
    val account: String? = null,
    val denied: Boolean = false,
    val regions: List<Region> = emptyList(),
  )

  private data class Region(val name: String, val denied: Boolean = false, val segments: List<JsonNode> = emptyList())
}
