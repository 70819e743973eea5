/*
 * Tests the Kubernetes tools through ConsoleSession, which is handed a JSON description of
 * kubeconfig contexts. The description covers Services, Instrumentation resources, workloads and
 * the spans their trace backends hold. Each test sends tool lines with `say` and checks the text
 * answers. It can replace the description with `kube` to change what later reads see, for example
 * when a backend starts failing or a late span arrives. Captures start from cards with `click` and
 * are awaited with `until` before their latest view is checked.
 */
package com.altatix.observability.kube

import com.altatix.observability.ConsoleSession
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KubeToolsTest {
  /**
   * All span times are offsets back from this one moment, taken once per test instance.
   */
  private val now = System.currentTimeMillis()

  /**
   * Builds one span's JSON. The trace number becomes a 32-digit hex trace id, and a null parent
   * becomes JSON null. The span lasts 20 ms and starts `ago` ms before now, written in
   * nanoseconds. For example, trace 1 with ago 10000 starts at (now - 10000) * 1000000.
   * `k8s.pod.name` is added only when a pod is given.
   */
  private fun span(trace: Int, id: String, service: String, parent: String? = null, ago: Long = 10_000, namespace: String = "shop", pod: String = "") =
    """{"traceId":"${"%032x".format(trace)}","spanId":"$id","parentId":${parent?.let { "\"$it\"" }},"service":"$service",
    "operation":"GET /cart","startNs":${(now - ago) * 1_000_000},"endNs":${(now - ago + 20) * 1_000_000},
    "resource":{"k8s.namespace.name":"$namespace"${if (pod.isEmpty()) "" else ""","k8s.pod.name":"$pod""""}}}"""

  /** In the Jaeger: a trace of checkout calling cart with one malformed span, and a checkout trace of another namespace. */
  private val traces = listOf(
    span(1, "a1", "checkout"), span(1, "a2", "cart", parent = "a1"), span(1, "zz", "checkout"),
    span(2, "b1", "checkout", namespace = "staging"),
  )

  /**
   * Tempo's two checkout spans come from different pods, so a pod scope keeps only one.
   */
  private val tempo = listOf(span(3, "c1", "checkout", pod = "checkout-1"), span(4, "d1", "checkout", pod = "checkout-2"))

  /**
   * Describes four contexts. prod has a Jaeger query Service, an operator Instrumentation and
   * three workloads. stage has Jaeger and Tempo, dev has no backend, and lab cannot be reached.
   * `fails` makes prod's Jaeger answer with that error, and both span lists can be swapped.
   */
  private fun cluster(jaeger: List<String> = traces, fails: String? = null, tempo: List<String> = this.tempo) = """{"contexts":[
    {"name":"prod","current":true,"namespace":"shop","profile":"prod-admin",
     "services":[{"namespace":"shop","name":"web","ports":[80]},
       {"namespace":"tracing","name":"jaeger-query","ports":[16686],"fails":${fails?.let { "\"$it\"" }},"spans":[${jaeger.joinToString()}]}],
     "instrumentations":[{"namespace":"shop","name":"default","endpoint":"http://collector:4318","languages":["java","nodejs"]}],
     "workloads":[
       {"kind":"Deployment","namespace":"shop","name":"checkout","annotations":{"instrumentation.opentelemetry.io/inject-java":"true"},
        "images":["eclipse-temurin:21"],"env":["OTEL_SERVICE_NAME"],"pods":[{"name":"checkout-1","injected":true},{"name":"checkout-2","injected":true}]},
       {"kind":"Deployment","namespace":"shop","name":"cart","images":["node:20-alpine"],"pods":[{"name":"cart-1"}]},
       {"kind":"StatefulSet","namespace":"shop","name":"db","images":["postgres:16"],"env":["OTEL_EXPORTER_OTLP_ENDPOINT"]}]},
    {"name":"stage","services":[{"namespace":"tracing","name":"jaeger-query","ports":[16686]},{"namespace":"tracing","name":"tempo","ports":[3200],
      "spans":[${tempo.joinToString()}]}]},
    {"name":"dev","services":[{"namespace":"dev","name":"web","ports":[80]}]},
    {"name":"lab","unreachable":"dial tcp 10.0.0.1:443: i/o timeout"}]}"""

  @Test
  fun `list_observe_sources names the contexts, and an unreadable file or unreachable context says so`() = runBlocking<Unit> {
    val s = ConsoleSession(kube = cluster())
    val listed = s.say("list_observe_sources {}")
    // Only prod is current and carries a namespace and an AWS profile. The other contexts are
    // listed by name alone, lab included.
    assertTrue(listed.contains("Kubernetes contexts: `prod` (current) namespace shop · AWS profile prod-admin; `stage`; `dev`; `lab`"), listed)
    val lab = s.say("""diagnose_kube_tracing {"context":"lab"}""")
    assertTrue(lab.contains("Failed: The cluster could not be read: `lab` did not answer: dial tcp 10.0.0.1:443: i/o timeout"), lab)
    // Unparsable JSON leaves the kubeconfig unreadable, and the listing says so instead of
    // failing.
    s.kube("{contexts")
    assertTrue(s.say("list_observe_sources {}").contains("Kubernetes contexts: the kubeconfig could not be read."))
    s.say("quit")
  }

  @Test
  fun `find_trace_backends names the Jaeger and Tempo query Services, or the collector hint`() = runBlocking<Unit> {
    val s = ConsoleSession(kube = cluster())
    val prod = s.say("""find_trace_backends {"context":"prod"}""")
    // Only jaeger-query counts in prod. The web Service on port 80 is not a backend.
    assertTrue(prod.startsWith("Trace backends in `prod`:\n- jaeger `jaeger-query` in namespace tracing, port 16686\nsummary: 1 found"), prod)
    assertTrue(s.say("""find_trace_backends {"context":"stage"}""").contains("- tempo `tempo` in namespace tracing, port 3200"))
    val dev = s.say("""find_trace_backends {"context":"dev"}""")
    assertTrue(dev.contains("`dev` has no Jaeger query service (port 16686) and no Tempo (port 3200)"), dev)
    assertTrue(dev.contains("next: say traces need a backend in the cluster: an OpenTelemetry Collector"), dev)
    // Overlong context and profile values are refused, each with its own message.
    assertTrue(s.say("""find_trace_backends {"context":"${"c".repeat(513)}"}""").contains("Failed: Choose a kubeconfig context."))
    assertTrue(s.say("""find_trace_backends {"context":"prod","profile":"${"p".repeat(129)}"}""").contains("Failed: Invalid profile."))
    s.say("quit")
  }

  @Test
  fun `list_backend_services reads the backend's names through a tunnel`() = runBlocking<Unit> {
    val s = ConsoleSession(kube = cluster())
    val jaeger = s.say("""list_backend_services {"context":"prod","kind":"jaeger","namespace":"tracing","service":"jaeger-query","port":16686}""")
    // The services are the distinct names across Jaeger's spans, listed alphabetically: cart and
    // checkout.
    assertTrue(jaeger.startsWith("jaeger-query has traces for 2 services:\n- cart\n- checkout\n"), jaeger)
    val tempo = s.say("""list_backend_services {"context":"stage","kind":"tempo","namespace":"tracing","service":"tempo","port":3200}""")
    assertTrue(tempo.startsWith("tempo has traces for 1 services:\n- checkout\n"), tempo)
    // With `fails` set, the query Service answers HTTP 503 carrying that text.
    s.kube(cluster(fails = "connection reset"))
    val failed = s.say("""list_backend_services {"context":"prod","kind":"jaeger","namespace":"tracing","service":"jaeger-query","port":16686}""")
    assertTrue(failed.contains("Failed: jaeger-query in tracing did not list its services: HTTP 503 from jaeger-query: connection reset"), failed)
    s.say("quit")
  }

  @Test
  fun `diagnose_kube_tracing counts the operator setup and suggests the patch for one workload`() = runBlocking<Unit> {
    val s = ConsoleSession(kube = cluster())
    val text = s.say("""diagnose_kube_tracing {"context":"prod","namespace":"shop","kind":"Deployment","name":"cart"}""")
    // The counts cover shop's three workloads. Only checkout asks for injection, its two pods were
    // injected, and checkout and db set OTEL_ variables themselves. The suggested annotation names
    // the namespace's own Instrumentation, shop/default.
    assertTrue(text.startsWith("""In `prod`, namespace shop:
      |- Instrumentation `shop/default` exports to http://collector:4318; configures java, nodejs.
      |- 3 workloads; 1 ask for injection on their pod template; 2 pods were injected; 2 set OTEL_ variables themselves.
      |- Deployment shop/cart: no injection annotation, no pod injected, no OTEL_ variables, language nodejs.
      |To inject it, its pod template needs the annotation `instrumentation.opentelemetry.io/inject-nodejs: "shop/default"`.""".trimMargin()), text)
    // The patch is a merge of the pod template's annotations alone.
    assertTrue(text.contains("""kubectl --context prod -n shop patch deployment cart --type merge -p '{"spec":{"template":{"metadata":{"annotations":{"instrumentation.opentelemetry.io/inject-nodejs":"shop/default"}}}}}'"""), text)
    s.say("quit")
  }

  @Test
  fun `a kube capture reads its backend while watched, in its scope, and shows the last read problem`() = runBlocking<Unit> {
    val s = ConsoleSession(kube = cluster())
    // An unknown context is refused as soon as the card is requested, before any click.
    assertTrue(s.say("""show_observe_start {"why":"w","target":"kube","context":"nope"}""").contains("Failed: The kubeconfig has no context `nope`."))

    // Tempo, the second of two backends, one pod: the services come from the backend's listing.
    val stage = s.card("""show_observe_start {"why":"w","target":"kube","context":"stage","namespace":"shop","pod":"checkout-1"}""")
    // Clicking the card with no choice lists stage's two backends as numbered clicks.
    val choices = "  click $stage 1: jaeger `jaeger-query` in tracing, port 16686\n  click $stage 2: tempo `tempo` in tracing, port 3200\n"
    assertEquals(choices, s.say("click $stage"))
    // Choosing Tempo scoped to pod checkout-1 reads only c1, so checkout-2's span is left out.
    s.say("click $stage 2")
    s.until { s.latest().spans > 0 }
    assertEquals(listOf("checkout") to 1, s.latest().let { it.sourceRefs to it.spans })
    // A span that reaches Tempo after its trace was read is read too.
    s.kube(cluster(tempo = tempo + span(3, "c2", "checkout", parent = "c1", pod = "checkout-1")))
    s.until { s.latest().spans > 1 }
    s.say("stop")

    // Jaeger, the namespace: cart's span is filed under checkout, the malformed span counted once across reads.
    val card = s.card("""show_observe_start {"why":"w","target":"kube","context":"prod","namespace":"shop","objectName":"checkout","guesses":["checkout"]}""")
    s.say("click $card")
    s.until { s.latest().spans > 0 }
    // Two spans are stored and one is rejected. The staging trace lies outside the shop namespace.
    assertEquals(2 to 1L, s.latest().let { it.spans to it.rejected })
    // A span with ago 0 is added. Spans rise to three while the rejected count stays at one, so
    // the malformed span is not counted again on each read.
    s.kube(cluster(traces + span(5, "e1", "checkout", ago = 0)))
    s.until { s.latest().spans > 2 }
    val view = s.latest()
    assertEquals(3 to 1L, view.spans to view.rejected)
    val services = s.observability.services(s.root, view.id, null).items.map { it.sourceRef to it.service }
    // cart's span is filed under the watched checkout source while keeping its own service name.
    assertEquals(setOf("checkout" to "checkout", "checkout" to "cart"), services.toSet())
    s.say("stop")

    // Restarting the capture after the backend starts failing records the failure as the capture's
    // problem, which list_captures shows.
    s.kube(cluster(fails = "connection reset"))
    s.say("click $card")
    s.until { s.latest().problem != null }
    val listed = s.say("list_captures {}")
    assertTrue(listed.contains("Last read failed: jaeger-query in tracing: HTTP 503 from jaeger-query: connection reset"), listed)
    s.say("quit")
  }
}
