package com.altatix.observability.xray

/** One trace's id and its raw segment JSON documents. */
data class XRayDocument(val id: String, val segments: List<String>)
