/*
 * Supplies a string-to-string environment map for a given runner name.
 */
package com.altatix.observability

interface RunnerTraceSettings {
    fun environment(runner: String): Map<String, String>
}
