/*
 * Turns any failure into the caller's fallback text for a person and prints the fallback with the
 * exception to stderr for developers.
 */
package com.altatix.notification

/** Turns a failure into a message fit to show a person. */
object FailureReason {
  /**
   * The message for [exception]: [fallback], since the messages of the exceptions that reach here
   * are written for developers (a failure meant for people is reported by the caller before). The
   * exception itself goes to stderr.
   */
  fun of(exception: Throwable, fallback: String): String {
    System.err.println("$fallback ($exception)")
    return fallback
  }
}
