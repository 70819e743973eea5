package com.altatix.observability.store

internal object NearestRank {

  /** The nearest-rank `percent` of an already-sorted list, or null when it is empty. */
  fun of(sorted: List<Long>, percent: Int): Long? = if (sorted.isEmpty()) {
    null
  } else {
    // Ceiling of percent*size/100, clamped to 1..size; p50 of 5 values gives rank 3.
    val rank = ((percent.toLong() * sorted.size + 99) / 100).toInt().coerceIn(1, sorted.size)
    sorted[rank - 1]
  }
}
