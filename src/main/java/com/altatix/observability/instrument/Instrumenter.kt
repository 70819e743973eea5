package com.altatix.observability.instrument

/**
 * Turns one runner into an auto-instrumented process. A strategy detects the runners it owns, reports
 * whether the SDK behind them is present in the project, installs it when not, and supplies the
 * environment that activates it.
 */
interface Instrumenter {
    val id: String
    val label: String

    /** What the user owns: [ZERO_CODE] or [CODE]. */
    val mode: String

    /**
     * Instrumenters.of asks strategies in list order and takes the first that returns true, so
     * when two strategies overlap the earlier one owns the runner.
     */
    fun detects(runner: InstrumentedRunner): Boolean

    suspend fun status(runners: List<InstrumentedRunner>): InstrumentStatus

    /** Install the SDK; then report [status]. */
    suspend fun install(runners: List<InstrumentedRunner>, root: String?): InstrumentStatus

    fun environment(
        runner: InstrumentedRunner,
        own: Map<String, String>,
    ): Map<String, String>

    companion object {
        const val ZERO_CODE = "zero-code"

        const val CODE = "code"
    }
}
