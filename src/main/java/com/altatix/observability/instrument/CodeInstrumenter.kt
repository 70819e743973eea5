/*
 * Covers toolchains whose programs set up OpenTelemetry in their own code, so there is nothing to
 * install or inject. A runner matches when its toolchain equals the configured one or its program
 * is in the set. Status is always InstrumentStatus(false, null), install always refuses with 400,
 * and environment adds no variables.
 */
package com.altatix.observability.instrument

import com.altatix.observability.ObservationRefusal

class CodeInstrumenter(
    override val id: String,
    override val label: String,
    private val toolchain: String,
    private val programs: Set<String>,
) : Instrumenter {
    override val mode = Instrumenter.CODE

    /**
     * Either test is enough: under rust(), a runner whose program is "cargo" matches even if its
     * toolchain differs.
     */
    override fun detects(runner: InstrumentedRunner) =
        runner.toolchain == toolchain || runner.program in programs

    override suspend fun status(runners: List<InstrumentedRunner>) = InstrumentStatus(false, null)

    override suspend fun install(runners: List<InstrumentedRunner>, root: String?): InstrumentStatus {
        throw ObservationRefusal(400, "$label has nothing to install: the program sets up OpenTelemetry in its code.")
    }

    override fun environment(runner: InstrumentedRunner, own: Map<String, String>) = emptyMap<String, String>()

    companion object {
        fun go(): CodeInstrumenter = CodeInstrumenter("go", "Go", "go", setOf("go"))

        fun rust(): CodeInstrumenter = CodeInstrumenter("rust", "Rust", "cargo", setOf("cargo"))
    }
}
