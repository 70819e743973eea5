/*
 * Declares the suspending trace-observation contract: capture lifecycle, browsing one capture's
 * services, traces and spans, per-service aggregates, and kube, XRay and instrumentation setup.
 * Every method takes the caller's `root` first, and capture-scoped views then take a `capture`
 * string. Views that can grow long return an ObservationPage, while aggregates return plain lists.
 * A CaptureView comes back from three start methods, one for each request type (runner, kube,
 * XRay), and from stop.
 */
package com.altatix.observability

import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.DependencyEdge
import com.altatix.client.observability.InstrumentationView
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.OperationSummary
import com.altatix.client.observability.ServiceSummary
import com.altatix.client.observability.SpanView
import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXRayCapture
import com.altatix.client.observability.Timeline
import com.altatix.client.observability.TraceDiscovery
import com.altatix.client.observability.TracePoint
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.TraceSummary
import com.altatix.client.observability.XRayService

import kotlinx.coroutines.flow.Flow

/**
 * The trace-observation surface. Every view takes the calling command's server `root`.
 */
interface Observability {
    /**
     * Returns a Flow of Long values rather than one result, so callers collect it for updates; the
     * function is also suspend, so getting the flow may itself suspend.
     */
    suspend fun revisions(root: String): Flow<Long>

    suspend fun captures(root: String): List<CaptureView>
    suspend fun start(root: String, request: StartRunnerCapture): CaptureView
    /**
     * Stopping returns the capture's view, while forget returns nothing.
     */
    suspend fun stop(root: String, id: String): CaptureView
    suspend fun forget(root: String, id: String)

    /**
     * A nullable `after` lets the first page be requested without one.
     */
    suspend fun services(root: String, capture: String, after: String?): ObservationPage<ServiceSummary>
    /**
     * Trace listing takes a whole TraceQuery in place of a bare `after` string.
     */
    suspend fun traces(root: String, capture: String, query: TraceQuery): ObservationPage<TraceSummary>
    suspend fun spans(root: String, capture: String, trace: String, after: String?): ObservationPage<SpanView>
    /**
     * Fetches one span by capture, trace and span id; `snapshot` is optional.
     */
    suspend fun span(root: String, capture: String, trace: String, span: String, snapshot: String?): SpanView

    /** Operation totals for a service within a capture. */
    suspend fun operations(root: String, capture: String, sourceRef: String, service: String): List<OperationSummary>

    /** Dependency edges between the services seen in a capture. */
    suspend fun dependencies(root: String, capture: String): List<DependencyEdge>

    /**
     * Both filters are nullable here, unlike operations, where sourceRef and service are required.
     */
    suspend fun points(
        root: String,
        capture: String,
        sourceRef: String?,
        service: String?,
    ): List<TracePoint>

    /** The capture split into [buckets] time buckets. */
    suspend fun timeline(
        root: String,
        capture: String,
        sourceRef: String?,
        service: String?,
        buckets: Int,
    ): Timeline

    /**
     * `profile` is optional, while `context` is required.
     */
    suspend fun kubeBackends(root: String, context: String, profile: String?): List<KubeTraceBackend>

    /** Services known to a specific backend. */
    suspend fun kubeServices(
        root: String,
        context: String,
        profile: String?,
        backend: KubeTraceBackend,
    ): List<String>

    suspend fun startKube(root: String, request: StartKubeCapture): CaptureView

    suspend fun instrumentation(root: String): List<InstrumentationView>

    suspend fun install(root: String, instrumenter: String): InstrumentationView

    /**
     * Namespace, kind and name are each nullable, so a diagnosis can be asked for at a broad or
     * narrow scope.
     */
    suspend fun kubeDiagnose(
        root: String,
        context: String,
        profile: String?,
        namespace: String?,
        kind: String?,
        name: String?,
    ): KubeTracingDiagnosis

    /**
     * Both the connection and the region must be given.
     */
    suspend fun xrayServices(root: String, connection: String, region: String): List<XRayService>
    suspend fun startXRay(root: String, request: StartXRayCapture): CaptureView

    /**
     * Overriding functions inherit this default of false, since Kotlin forbids overrides from
     * redeclaring it.
     */
    suspend fun discover(root: String, fresh: Boolean = false): TraceDiscovery
}
