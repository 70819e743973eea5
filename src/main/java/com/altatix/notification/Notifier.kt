/*
 * Declares how background work is announced and later ended once, with a shared NONE notifier for
 * callers that tell no one.
 */
package com.altatix.notification

/** Tells a person about background work as it begins and ends. */
interface Notifier {
  /** Announces [work] and returns the handle that ends it. */
  fun begin(work: Work): Running

  companion object {
    /** Tells no one. */
    val NONE: Notifier =
      object : Notifier {
        // Every begin returns the same stateless Silent handle, so nothing is kept per piece of
        // work.
        override fun begin(work: Work): Running = Silent
      }
  }

  private object Silent : Running {
    override fun done(message: String?) = Unit

    override fun failed(message: String) = Unit

    override fun cancelled() = Unit
  }
}
