/*
 * Serves values from an LRU map guarded by its own lock, loading on a miss and returning the old
 * value while a stale entry reloads in the background. Each entry carries its load time and a
 * refreshing flag, so at most one reload per entry runs at a time.
 */
package com.altatix.cache

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Values kept in memory by key, at most [MemoryPolicy.maximumSize] of them; the least recently
 * used goes first. An entry older than [MemoryPolicy.refreshAfter] is still served while it
 * reloads in the background on [scope]. [ticker] reads the time in nanoseconds.
 */
class MemoryCache<K : Any, V>(
  private val scope: CoroutineScope,
  private val policy: MemoryPolicy,
  ticker: (() -> Long)? = null,
) {
  private val ticker: () -> Long = ticker ?: System::nanoTime

  /**
   * Access order together with removeEldestEntry evicts the least recently used entry once size
   * passes maximumSize. Because reads reorder the map, they take the lock too.
   */
  private val entries =
    object : LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Entry<V>>) =
        size > policy.maximumSize
    }

  /** The value for [key], loaded with [load] when there is none. */
  suspend fun get(key: K, load: suspend () -> V): V {
    val cached = synchronized(entries) { entries[key] }
    // Two callers that miss together both load, and the later write wins.
    if (cached == null) {
      val value = load()
      synchronized(entries) { entries[key] = Entry(value, ticker()) }
      return value
    }
    val stale = ticker() - cached.loadedAt >= policy.refreshAfter.toNanos()
    if (stale && cached.refreshing.compareAndSet(false, true)) {
      scope.launch {
        try {
          val value = load()
          // An entry invalidated or replaced meanwhile is not brought back.
          synchronized(entries) { if (entries[key] === cached) entries[key] = Entry(value, ticker()) }
        } finally {
          // Cleared even when load fails, so a later get can try the refresh again.
          cached.refreshing.set(false)
        }
      }
    }
    return cached.value
  }

  /** Drops the entry for [key], so the next [get] loads it again. */
  fun invalidate(key: K) {
    synchronized(entries) { entries.remove(key) }
  }

  private class Entry<V>(val value: V, val loadedAt: Long) {
    val refreshing = AtomicBoolean()
  }
}
