package com.altatix.observability.instrument

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object Executables {
    /**
     * Resolve [name] against [path] (a PATH-style list; defaults to `PATH`).
     * On Windows, `name.cmd` and `name.exe` are tried before the bare name
     * in each directory. Only regular, executable files count.
     */
    fun find(name: String, path: String? = System.getenv("PATH")): Path? {
        // A semicolon path separator is taken to mean Windows.
        val windows = File.pathSeparatorChar == ';'
        val candidateNames =
            if (windows) {
                listOf("$name.cmd", "$name.exe", name)
            } else {
                listOf(name)
            }
        // A null PATH yields no directories, so find returns null; blank entries are skipped.
        val directories =
            (path ?: "")
                .split(File.pathSeparatorChar)
                .filter { it.isNotBlank() }
        // Directory order wins over name order: every candidate in the first directory is tried
        // before the next directory.
        return directories
            .asSequence()
            .flatMap { directory ->
                candidateNames
                    .asSequence()
                    .map { candidate -> Path.of(directory).resolve(candidate) }
            }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }
}
