package com.altatix.observability.instrument

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.UUID

object InstallDirectory {
    /**
     * Make [target] exist as a directory, atomically. If [target] is already
     * a directory, returns immediately. Otherwise: build under a sibling temp
     * dir, then atomic-rename into place, so a failed run never leaves a
     * partial directory at [target]. On failure the temp is removed and
     * nothing is left at [target].
     */
    fun make(
        target: Path,
        fill: (Path) -> Unit,
    ): Path {
        if (Files.isDirectory(target)) return target
        Files.createDirectories(target.parent)
        // The random suffix keeps concurrent installs from sharing a work directory; the leading
        // dot hides it on Unix.
        val work = target.resolveSibling(".${target.fileName}.part-${UUID.randomUUID()}")
        Files.createDirectories(work)
        try {
            fill(work)
            try {
                // Only FileAlreadyExistsException is treated as a lost race; any other move
                // failure reaches the outer catch, which removes work.
                Files.move(work, target, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: FileAlreadyExistsException) {
                // Another install already put its directory in place. Drop ours.
                delete(work)
            }
            return target
        } catch (failure: Throwable) {
            delete(work)
            throw failure
        }
    }

    /** Remove a directory tree; absent paths are a no-op. */
    fun delete(path: Path) {
        if (!Files.exists(path)) return
        // Reverse order puts children before their parents, so each directory is already empty
        // when deleted.
        Files.walk(path).use { walked -> walked.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }
}
