/*
 * Gathers the trace, latency and services show tools, all built on one ObserveAccess, into one
 * list.
 */
package com.altatix.observability.chat

import com.altatix.chatagent.AiTool

object ObserveShowTools {
    fun all(access: ObserveAccess): List<AiTool> = listOf(
        ShowObserveTraceTool(access),
        ShowObserveLatencyTool(access),
        ShowObserveServicesTool(access),
    )
}
