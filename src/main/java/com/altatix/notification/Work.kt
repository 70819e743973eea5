package com.altatix.notification

/** A piece of background work to tell a person about: its [kind], a [label] to show, and the project [root] it concerns, if any. */
data class Work(val kind: String, val label: String, val root: String?)
