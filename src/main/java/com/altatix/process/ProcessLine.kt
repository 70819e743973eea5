package com.altatix.process

/** One line a process wrote to its standard output or error, without the line break. */
data class ProcessLine(val text: String)
