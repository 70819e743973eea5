package com.altatix.observability.instrument

import java.util.Properties

/**
 * The pinned auto-instrumentation versions, read from the bundled `instrumentation.properties`.
 */
data class InstrumentVersions(
    val java: String,
    val nodeAuto: String,
    val nodeSdk: String,
    val pythonDistro: String,
    val pythonExporter: String,
) {
    companion object {
        /** Read once from the bundled properties; fails with an error if the file is missing. */
        val PINNED: InstrumentVersions by lazy {
            val properties = Properties()
            // getResourceAsStream returns null when the resource is absent, and the elvis turns
            // that into the error; use closes the stream once loaded.
            InstrumentVersions::class.java
                .getResourceAsStream("/observability/instrumentation.properties")
                ?.use(properties::load)
                ?: error("observability/instrumentation.properties is missing from the build.")
            // A key absent from the file yields null, which fails the non-null parameter check
            // here on first access to PINNED.
            InstrumentVersions(
                java = properties.getProperty("java"),
                nodeAuto = properties.getProperty("node.auto"),
                nodeSdk = properties.getProperty("node.sdk"),
                pythonDistro = properties.getProperty("python.distro"),
                pythonExporter = properties.getProperty("python.exporter"),
            )
        }
    }
}
