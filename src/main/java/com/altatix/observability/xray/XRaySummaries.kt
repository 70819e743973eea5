package com.altatix.observability.xray

/** One page of trace ids and the token for the next page, if any. */
data class XRaySummaries(val ids: List<String>, val next: String?)
