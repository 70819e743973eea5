/*
 * Treats Deno as zero-code: it matches on a toolchain or program named deno. Install only returns
 * status, which is always InstrumentStatus(true, null). The environment is the shared set from
 * InstrumentEnv.common plus OTEL_DENO=true.
 */
package com.altatix.observability.instrument

class DenoInstrumenter : Instrumenter {
    override val id = "deno"
    override val label = "Deno"
    override val mode = Instrumenter.ZERO_CODE

    override fun detects(runner: InstrumentedRunner) = runner.toolchain == "deno" || runner.program == "deno"

    override suspend fun status(runners: List<InstrumentedRunner>) = InstrumentStatus(true, null)

    override suspend fun install(runners: List<InstrumentedRunner>, root: String?) = status(runners)

    override fun environment(runner: InstrumentedRunner, own: Map<String, String>): Map<String, String> {
        val base = InstrumentEnv.common(runner, own)
        // A blank OTEL_DENO counts as unset. The added entry then overrides any OTEL_DENO in base,
        // since + keeps the right-hand value.
        val preset = own["OTEL_DENO"]?.takeIf { it.isNotBlank() } != null
        return if (preset) {
            base
        } else {
            base + mapOf("OTEL_DENO" to "true")
        }
    }
}
