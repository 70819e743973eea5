package com.altatix.cache

import java.time.Duration

/** How many entries a [MemoryCache] keeps and how old an entry gets before it is reloaded. */
data class MemoryPolicy(val maximumSize: Long, val refreshAfter: Duration)
