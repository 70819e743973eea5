package com.altatix.observability.chat

import java.nio.file.Path

/**
 * Listing suspends, so callers must invoke it from a coroutine.
 */
interface ObserveRunners {
    /** Lists the observe runners under [root]. */
    suspend fun list(root: Path): List<ObserveRunner>
}
