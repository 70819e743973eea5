/*
 * Declares a one-method contract whose implementers return a nullable string from problem().
 */
package com.altatix.observability

interface CaptureProblem {
    fun problem(): String?
}
