package com.altatix.observability.chat

import com.altatix.client.observability.TracePoint
import com.altatix.observability.Observability

/**
 * Builds the lookup used by the median comparison: for a given key it loads
 * the trace points of [capture] from the receiving [Observability] handle.
 */
internal fun medianAlike(capture: String): suspend Observability.(String) -> List<TracePoint> =
    { points(it, capture, null, null) }
