/*
 * Receives OpenTelemetry trace exports over HTTP on the loopback interface, decodes them, and
 * passes the spans to a sink under the name of the runner whose token came with the request. Each
 * runner gets a random token at construction. environment gives that runner exporter variables
 * carrying its token and the bound port. start must run first, because the port is only known once
 * the server has bound. Each request passes token, media-type and capacity checks before its body
 * is read.
 */
package com.altatix.observability.otlp

import com.altatix.observability.ObservationRefusal
import com.altatix.observability.RunnerTraceSettings
import com.altatix.observability.SpanSink
import com.google.protobuf.InvalidProtocolBufferException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.readAvailable
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

class OtlpReceiver(runners: List<String>, private val sink: SpanSink) : AutoCloseable, RunnerTraceSettings {
    // One random token per runner; the reverse map resolves an incoming token to its runner.
    private val tokens = runners.associateWith { UUID.randomUUID().toString() }
    private val owners = tokens.entries.associate { it.value to it.key }
    /**
     * Allows at most four bodies to be read and decoded at once. tryAcquire does not wait, so
     * extra requests get 429 at once.
     */
    private val capacity = Semaphore(4)
    /**
     * Stays 0 until start reads the bound connector. The connector asks for port 0, so the
     * operating system picks a free one.
     */
    private var port = 0
    private val server = embeddedServer(Netty, configure = {
        connectors.add(EngineConnectorBuilder().apply { host = "127.0.0.1"; port = 0 })
        connectionGroupSize = 1; workerGroupSize = 2; callGroupSize = 2; requestReadTimeoutSeconds = 10
    }) {
        routing {
            post("/v1/traces") {
                val headers = call.request.headers
                // A missing header looks up null and finds no owner, so it is refused like a wrong
                // token.
                val owner = owners[headers["x-wtfcode-token"]]
                // A request with an Origin header is refused even when its token is valid.
                if (owner == null || headers["Origin"] != null) {
                    call.respond(HttpStatusCode.Forbidden); return@post
                }
                // Parameters are cut off first, so "application/x-protobuf; a=b" still matches.
                val media = headers["Content-Type"]?.substringBefore(';')
                val encoding = headers["Content-Encoding"]
                // Only uncompressed bodies pass, matching the "none" compression that environment
                // sets.
                if (media != "application/x-protobuf" ||
                    encoding !in listOf(null, "identity")
                ) {
                    call.respond(HttpStatusCode.UnsupportedMediaType); return@post
                }
                if (!capacity.tryAcquire()) {
                    call.respond(HttpStatusCode.TooManyRequests); return@post
                }
                // The finally returns the permit on every path after it was acquired, including
                // exceptions that are not caught here.
                try {
                    val buffer = ByteArrayOutputStream()
                    val channel = call.receiveChannel()
                    val data = ByteArray(8 * 1024)
                    while (true) {
                        val count = channel.readAvailable(data)
                        if (count < 0) break
                        // The size is checked before writing. A body of exactly 1048576 bytes
                        // passes, and one more byte raises 413.
                        if (buffer.size() + count > 1024 * 1024) {
                            throw ObservationRefusal(413, "Batch exceeds one MiB.")
                        }
                        buffer.write(data, 0, count)
                    }
                    val spans = withContext(Dispatchers.Default) {
                        TraceDecoder.decode(ExportTraceServiceRequest.parseFrom(buffer.toByteArray()))
                    }
                    val rejected = sink.accept(owner, spans)
                    val response = ExportTraceServiceResponse.newBuilder()
                    // The sink returns how many spans it rejected. An empty response means every
                    // span was accepted.
                    if (rejected > 0) {
                        response.partialSuccessBuilder.setRejectedSpans(rejected.toLong())
                            .setErrorMessage("Invalid spans or capture storage limit reached.")
                    }
                    call.respondBytes(response.build().toByteArray(), ContentType.parse("application/x-protobuf"))
                } catch (error: InvalidProtocolBufferException) {
                    call.respond(HttpStatusCode.BadRequest)
                } catch (error: ObservationRefusal) {
                    call.respond(HttpStatusCode.fromValue(error.status))
                } finally {
                    capacity.release()
                }
            }
        }
    }

    /**
     * server.start must finish before the port is read. single() throws unless exactly one
     * connector resolved.
     */
    suspend fun start() { server.start(wait = false); port = server.engine.resolvedConnectors().single().port }

    override fun environment(runner: String): Map<String, String> {
        // An unknown runner gets no variables.
        val token = tokens[runner] ?: return emptyMap()
        return mapOf("OTEL_TRACES_EXPORTER" to "otlp",
            "OTEL_EXPORTER_OTLP_TRACES_ENDPOINT" to "http://127.0.0.1:$port/v1/traces",
            "OTEL_EXPORTER_OTLP_TRACES_HEADERS" to "x-wtfcode-token=$token",
            "OTEL_EXPORTER_OTLP_TRACES_PROTOCOL" to "http/protobuf",
            "OTEL_EXPORTER_OTLP_TRACES_COMPRESSION" to "none",
        )
    }

    /**
     * Stops with no grace period and waits at most 1000 ms.
     */
    override fun close() = server.stop(0, 1000)
}
