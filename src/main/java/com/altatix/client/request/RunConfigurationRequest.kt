package com.altatix.client.request

/**
 * A saved runner: its [name], [toolchain], working directory [cwd] relative to the project root,
 * how it [launch]es, and the [environment] it is launched with.
 */
data class RunConfigurationRequest(
  val name: String,
  val toolchain: String?,
  val cwd: String,
  val launch: Launch,
  val environment: Map<String, String>,
) {
  /**
   * How the runner starts: [mode] "shell" runs [command], "group" runs its members, any other
   * runs [executable] with [args].
   */
  data class Launch(
    val mode: String,
    val command: String?,
    val executable: String?,
    val args: List<String>,
  )
}
