package com.altatix.client.observability

/** One page of [items]; [next] continues the listing, null on the last page. */
data class ObservationPage<T>(val items: List<T>, val next: String?)
