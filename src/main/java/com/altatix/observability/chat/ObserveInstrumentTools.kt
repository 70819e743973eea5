/*
 * Bundles three instrumentation tools, all built on one ObserveAccess, into a single AiTool list.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool

object ObserveInstrumentTools {
    fun all(access: ObserveAccess): List<AiTool> = listOf(
        ListInstrumentationTool(access),
        ShowObserveInstrumentTool(access),
        ShowObserveCodeSetupTool(access),
    )
}
