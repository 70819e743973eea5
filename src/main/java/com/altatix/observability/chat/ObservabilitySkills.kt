/*
 * Defines three chat skills as SessionSkill values. Each one pairs a name and a description with
 * the tool names it may use, a case-insensitive trigger regex and a Markdown body of instructions.
 * The connect skill guides capture setup for Run-panel runners, for a Jaeger or Tempo backend in a
 * Kubernetes cluster, or for AWS X-Ray, and ends on a start card. The traces and performance
 * skills read an existing capture and share one tool list. The bodies name tools by their exact
 * strings, so a renamed tool must change in both the tools list and the body text. ALL gathers the
 * three skills into one list.
 */
package com.altatix.observability.chat

import com.altatix.ai.session.SessionSkill

/** Chat skills for setting up trace captures, reading them and diagnosing performance from them. */
object ObservabilitySkills {
    /**
     * Tool names shared by TRACES and PERFORMANCE, so a read tool added here is offered to both.
     * Every tool that either body names is in this list. service_operations is named only in the
     * performance body. The three show_observe_ entries are the ones both bodies use to put
     * evidence on screen. CONNECT keeps its own list, and list_captures is the only name the two
     * lists share.
     */
    private val READS = listOf(
        "list_captures",
        "capture_overview",
        "service_timeline",
        "service_operations",
        "find_traces",
        "read_trace",
        "compare_traces",
        "show_observe_trace",
        "show_observe_latency",
        "show_observe_services",
    )

    /** Setting up a capture: runners, a Kubernetes trace backend or AWS X-Ray. */
    val CONNECT = SessionSkill(
        name = "connect",
        description = "set up tracing: which runners, Kubernetes services or AWS X-Ray services to capture, how to instrument them, and a card that starts the capture",
        tools = listOf(
            "list_observe_sources",
            "list_instrumentation",
            "show_observe_instrument",
            "show_observe_code_setup",
            "glob",
            "grep",
            "read_file",
            "find_trace_backends",
            "list_backend_services",
            "diagnose_kube_tracing",
            "find_xray_services",
            "list_captures",
            "show_observe_start",
        ),
        triggerPattern = Regex(
            "(?i)\\b(connect|set ?up|instrument\\w*|start|capture|trace (my|the|this)" +
                "|runners?|kube\\w*|k8s|cluster|jaeger|tempo|collector|otel|opentelemetry" +
                "|export\\w*|how do i|x-?ray|aws|lambda)",
        ),
        body = """
# Connecting a source
Start with `list_observe_sources`. Then guide the person one step at a time, and end with `show_observe_start`.

Runners (programs started from the Run panel). A capture gives each chosen runner a private loopback receiver; the
program must create spans and export them there. The app does that for most programs:
1. `list_instrumentation` says, for the folder's runners, which instrumentation each needs and whether it is installed.
   - Zero-code (Java agent, Node.js, Python): installed once on this machine, then every captured launch of those
     runners gets it, with the runner's own options kept and a service name from the runner when it sets none.
     Not installed: propose `show_observe_instrument` with its id, and stop; the person installs it with a click.
     Node needs Node.js 22.15 or later and npm; Python needs pip in the runner's Python (a uv environment has none).
   - Deno 2.2 or later: nothing to install; the capture sets OTEL_DENO=true.
   - Code (Go, Rust): the program sets up OpenTelemetry itself. Read its entry (`main.go`, `src/main.rs`) and its
     HTTP setup, then `show_observe_code_setup` with the smallest addition:
     Go: a tracer provider with `otlptracehttp.New(ctx)` (it reads the OTEL_EXPORTER_OTLP_* settings the capture
     gives), `sdktrace.WithBatcher`, `otel.SetTracerProvider`, the TraceContext propagator, shutdown on exit, and
     the handler wrapped with `otelhttp.NewHandler`; plus the `go get` line for go.opentelemetry.io/otel,
     .../otel/sdk, .../exporters/otlp/otlptrace/otlptracehttp and .../contrib/instrumentation/net/http/otelhttp.
     Rust: `opentelemetry-otlp` with the `http-proto` feature (`SpanExporter::builder().with_http().build()`), an
     `SdkTracerProvider` with a batch exporter, `tracing-opentelemetry`'s layer on `tracing-subscriber`, and
     `tower_http::trace::TraceLayer` on the router; plus the `cargo add` line.
     Use the crate and module names the program already uses; never invent versions: give the add commands.
   - Docker Compose: a container cannot reach this machine's loopback receiver; run the service on the host
     instead, or capture it from where its traces already go.
2. Propose the capture (`show_observe_start` with target runners and their ids). The person ticks and starts it.
3. Start the runner again after the capture starts: a process already running keeps its old settings.
4. Send a request to it (open the page, call the API). Spans appear within seconds.
If the person would rather set it up by hand: Node `NODE_OPTIONS=--require @opentelemetry/auto-instrumentations-node/register`,
JVM `JAVA_TOOL_OPTIONS=-javaagent:/path/to/opentelemetry-javaagent.jar`, Python the `opentelemetry-instrument`
prefix, in the runner's settings, and `OTEL_SERVICE_NAME` for a name they recognise.

Kubernetes (a cluster in the kubeconfig):
1. A context the person can reach. An EKS cluster not in the kubeconfig is added from Tool → Cloud → Explorer →
   Kubernetes tab.
2. `find_trace_backends`: a Jaeger query service (port 16686) or Tempo (port 3200) in the cluster.
3. `list_backend_services`: the service names it has traces for; match them to the workload the person means.
4. `show_observe_start` with target kube, the context, the workload, and your guesses of its service names.
   The capture reads the backend through a port-forward every 5 seconds while the page is open, and closes the
   forward on Stop. Nothing in the cluster changes.
If the cluster has no Jaeger or Tempo, say so plainly: traces need an OpenTelemetry Collector in the cluster that
receives the services' OTLP and exports to Jaeger or Tempo; the app does not install one.
If the backend knows no services, nothing sends it spans: call `diagnose_kube_tracing` (with the workload the
person means, when you know it). When an OpenTelemetry Operator Instrumentation exists but no workload asks for
injection, say exactly what is missing: the pod template annotation
`instrumentation.opentelemetry.io/inject-<language>: "<namespace>/<name>"` (language java, nodejs, python, dotnet
or go, from the workload's containers), and give the `kubectl patch` the tool printed. The app never writes to a
cluster: the person applies it, and the pods restart with the agent. Say where the Instrumentation exports (often a
collector such as Alloy) and that it must forward traces to the Tempo or Jaeger they picked. Go injection needs the
operator's Go support and the target executable annotation as well: say so rather than promise it.

AWS X-Ray (services on AWS that already send traces to X-Ray):
1. `find_xray_services` without arguments: every saved AWS connection and region, and the services X-Ray saw there
   in the last hour. With a connection and region: their requests and errors.
2. `show_observe_start` with target xray, the connection id, the region, and the service names the person means.
   The capture reads X-Ray every 10 seconds while the page is open, read-only, every call in the cloud activity record.
A region that could not be read says why: a denied one needs xray:GetServiceGraph, xray:GetTraceSummaries and
xray:BatchGetTraces (the AWSXRayReadOnlyAccess policy). No AWS connection: one is made in Tool → Cloud → Connect.
No services: the programs must send traces to X-Ray first (the X-Ray SDK, or OpenTelemetry through the CloudWatch
agent or the ADOT collector); the app does not set that up.

Rules: you never start a capture; the card does, on the person's click. After the card, stop and wait.
Only one capture runs at a time: if one is running, read it instead of proposing another.
""".trimIndent(),
    )

    /**
     * The reading skill. Its trigger, like the other two, is one case-insensitive alternation that
     * starts at a word boundary. Each continuation fragment begins with |, and the group opened in
     * the first fragment closes in the last, so dropping a leading | would fuse two alternatives
     * into one. No closing boundary follows the group, so words match as prefixes: map matches
     * inside mapping, and calls? matches the call in called. Its traces? and captures? also hit
     * words in CONNECT's trigger, so "trace my service" or "start a capture" matches both
     * patterns.
     */
    val TRACES = SessionSkill(
        name = "traces",
        description = "read captures: services, latency over time, operations, finding traces, reading one trace's spans, comparing two",
        tools = READS,
        triggerPattern = Regex(
            "(?i)\\b(traces?|spans?|captures?|waterfall|services?|requests?|errors?" +
                "|operations?|endpoints?|routes?|calls?|map|show me)",
        ),
        body = """
# Reading captures
- `list_captures` names the captures; every other read takes `capture`, the running one or the latest by default.
- `capture_overview` first: services with requests, errors and p95, and the calls between them.
- `service_timeline` shows when latency or errors changed; its rows give startNs, which `find_traces` takes as
  fromNs and toNs.
- `find_traces` returns whole traces, slowest first; filter by service, window, minDurationMs or errors.
- `read_trace` gives the span tree: * marks the critical path, `self` is time a span spent not waiting on its
  children, and "× N" lines fold alike siblings. Expand a collapsed or folded node with `span`; page many children
  with `page`. Say where the time went from self time, not from duration alone: a parent's duration includes its children.
- `compare_traces` sets a slow trace beside a typical one of the same request.
- Cite trace ids and span ids as the tools printed them. Show the evidence: `show_observe_trace` for a trace you
  explain, `show_observe_latency` when the answer is a change over time, `show_observe_services` for who calls whom.
- Times are sampled observations in this capture only. Say so when counts are small (p95 needs 20 requests).
""".trimIndent(),
    )

    /**
     * The diagnosis skill uses the same READS tools as TRACES; what sets it apart is its body,
     * which orders the reads from the top down and lists patterns to name. In its trigger, p9\d
     * covers p90, p95 and p99. time[sd]? ?out covers timeout, timed out and times out. takes? (so
     * )?long covers take long and takes so long, and n\+1 matches a literal n+1. "Why are checkout
     * requests slow" matches here through why and slow, and matches TRACES through requests. Each
     * body sits at column zero, so trimIndent strips no indentation and only drops the blank first
     * and last lines.
     */
    val PERFORMANCE = SessionSkill(
        name = "performance",
        description = "diagnose slowness and errors from a capture: where latency rose, which span is responsible, and the pattern behind it",
        tools = READS,
        triggerPattern = Regex(
            "(?i)\\b(slow\\w*|latency|p50|p9\\d|fast\\w*|perf\\w*|bottleneck|why" +
                "|takes? (so )?long|time[sd]? ?out|n\\+1|regress\\w*|spike|degrad\\w*" +
                "|optimi[sz]\\w*|hot ?spot|critical path)",
        ),
        body = """
# Diagnosing performance
Work from the top down and stop as soon as the evidence names a cause:
1. `capture_overview`: the service with the highest p95 or error rate, and its callers.
2. `service_timeline` for that service: the bucket where p95 rose or errors began. A steady p95 means the slow
   requests are a kind of request, not a moment: look at `service_operations` instead.
3. `find_traces` in that window (fromNs/toNs), or for that operation, slowest first, and read one with `read_trace`.
4. Follow the critical path (*) and the largest self times. Name the span and service that hold the time.
5. `compare_traces` with a typical trace of the same root operation to show what the slow one did differently.
Patterns to name when you see them:
- N+1: a "× N" line of database or HTTP client spans under one parent, one after another; one query per item.
- Sequential calls that could run together: siblings to different services, one after another, none using the
  other's result.
- Retries: the same call repeated, the earlier ones ERROR or slow.
- Time in the service itself: large self time on a SERVER or INTERNAL span with no children: CPU, locks or
  unrecorded calls.
- Errors: the deepest ERROR span is usually the cause; the ones above it only carry it up.
Always cite the trace ids and span ids, give the numbers (count, duration, self time), and put the trace on screen
with `show_observe_trace`. Say what you could not see: spans that were not captured, a parent not observed.
""".trimIndent(),
    )

    /**
     * Holds the three skills in the order CONNECT, TRACES, PERFORMANCE. A skill declared in this
     * object but left out of this list is not reached through ALL. READS is deliberately absent,
     * because it is a tool list and not a skill.
     */
    val ALL = listOf(CONNECT, TRACES, PERFORMANCE)
}
