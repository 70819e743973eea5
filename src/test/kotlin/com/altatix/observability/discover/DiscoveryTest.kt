/*
 * Checks that discovery through a ConsoleSession reports saved runners, Kubernetes trace backends
 * and AWS X-Ray regions. It also checks the reasons given for an unreachable cluster and a denied
 * region. Results are cached per folder until fresh is asked for.
 */
package com.altatix.observability.discover

import com.altatix.client.observability.DiscoveredAws
import com.altatix.client.observability.DiscoveredCluster
import com.altatix.client.observability.DiscoveredRunner
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.observability.ConsoleSession
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class DiscoveryTest {
  /**
   * Builds the cluster JSON: context prod with one service whose ports vary, and context lab,
   * which did not answer.
   */
  private fun cluster(vararg ports: Int) = """{"contexts":[
    {"name":"prod","profile":"prod-admin","services":[{"namespace":"tracing","name":"query","ports":[${ports.joinToString()}]}]},
    {"name":"lab","unreachable":"i/o timeout"}]}"""

  @Test
  fun `discover reads runners, clusters and AWS regions, cached per folder until fresh`() = runBlocking<Unit> {
    // The X-Ray segment spans the five seconds before the test runs, and region eu-west-1 is
    // marked denied.
    val s = ConsoleSession(
      kube = cluster(16686),
      xray = """{"connections":[{"id":"prod","name":"Production","regions":[
        {"name":"us-east-1","segments":[{"trace_id":"1-00000001-000000000000000000000001","id":"a000000000000001","name":"orders",
          "start_time":${System.currentTimeMillis() / 1000 - 5},"end_time":${System.currentTimeMillis() / 1000}}]},
        {"name":"eu-west-1","denied":true}]}]}""",
      runners = """[{"id":"api","definition":{"name":"API","toolchain":null,"cwd":".","environment":{},
        "launch":{"mode":"shell","command":"node app.js","executable":null,"args":[]}}}]""",
    )
    val jaeger = KubeTraceBackend("jaeger", "tracing", "query", 16686)
    val found = s.observability.discover(s.root)
    assertEquals(listOf(DiscoveredRunner("api", "API")), found.runners)
    assertEquals(
      listOf(DiscoveredCluster("prod", listOf(jaeger), "prod-admin"), DiscoveredCluster("lab", emptyList(), null, "`lab` did not answer: i/o timeout")),
      found.kubernetes,
    )
    assertEquals(
      listOf(
        DiscoveredAws("prod", "Production", null, "us-east-1", listOf("orders"), null),
        DiscoveredAws("prod", "Production", null, "eu-west-1", emptyList(), "AccessDeniedException: prod is not authorized to perform xray:GetServiceGraph in eu-west-1"),
      ),
      found.aws,
    )

    // Adds port 3200 to the service, yet the next plain discover returns the very same cached
    // object.
    s.kube(cluster(16686, 3200))
    assertSame(found, s.observability.discover(s.root))
    val tempo = KubeTraceBackend("tempo", "tracing", "query", 3200)
    // fresh = true reads the clusters again and finds both backends, 16686 and 3200.
    assertEquals(listOf(jaeger, tempo), s.observability.discover(s.root, fresh = true).kubernetes[0].backends)
    s.say("quit")
  }
}
