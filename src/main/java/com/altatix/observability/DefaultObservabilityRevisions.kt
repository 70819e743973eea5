/*
 * Streams a folder's revisions, completing at the first null; filterNotNull then only narrows the
 * element type.
 */
package com.altatix.observability

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.takeWhile

internal fun revisionsOf(folder: DefaultObservability.Folder): Flow<Long> = folder.revisions
    .takeWhile { it != null }
    .filterNotNull()
