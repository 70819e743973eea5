/*
 * Holds one Jackson mapper with the Kotlin module, built once and shared by callers such as the
 * console.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The app's one JSON mapper; it reads and writes Kotlin data classes. */
object Json {
  val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
}
