package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A saved runner as the server returns it: its [id], the project [root] and its [definition]. */
data class RunConfigurationResponse(
  val id: String,
  val root: String,
  val definition: RunConfigurationRequest,
)
