/*
 * Keeps the app's caches in a concurrent map by name, where a later registration under a name
 * replaces the earlier one.
 */
package com.altatix.cache

import java.util.concurrent.ConcurrentHashMap

/** The app's caches by name. */
class CacheRegistry {
  private val caches = ConcurrentHashMap<String, MemoryCache<*, *>>()

  /** Registers [cache] under [name], replacing any cache registered under it before. */
  fun register(name: String, cache: MemoryCache<*, *>) {
    caches[name] = cache
  }
}
