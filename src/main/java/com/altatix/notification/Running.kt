package com.altatix.notification

/** Work that has begun; exactly one of its methods ends it. */
interface Running {
  /** The work finished, with an optional [message] for the person. */
  fun done(message: String? = null)

  /** The work failed, for the reason in [message]. */
  fun failed(message: String)

  /** The work was cancelled. */
  fun cancelled()
}
