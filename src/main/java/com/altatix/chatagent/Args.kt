/*
 * Reads optional tool arguments, turning missing, JSON null and blank values into null and wrong
 * shapes into a ToolFailure that tells the model the expected type.
 */
package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/**
 * The argument [name] as text, trimmed; null when missing, null or blank. A number or boolean
 * gives its text; an object or array fails.
 */
fun string(args: JsonNode, name: String): String? {
  val node = args.get(name)?.takeUnless { it.isNull } ?: return null
  if (!node.isValueNode) throw ToolFailure("$name is text.")
  return node.asString().trim().ifBlank { null }
}

/** [string] of this node. */
@JvmName("stringOf")
fun JsonNode.string(name: String): String? = string(this, name)

/**
 * The argument [name] as a whole number, given as a number or as text; null when missing, null or
 * blank. Anything else fails.
 */
fun int(args: JsonNode, name: String): Int? {
  val node = args.get(name)?.takeUnless { it.isNull } ?: return null
  if (node.isIntegralNumber && node.canConvertToInt()) return node.intValue()
  if (node.isString && node.asString().isBlank()) return null
  // Text like " 42 " gives 42. Text "4.5", a fractional number, or a number beyond the Int range
  // all end up failing here.
  return node.takeIf { it.isString }?.asString()?.trim()?.toIntOrNull()
    ?: throw ToolFailure("$name is a whole number.")
}

/** [int] of this node. */
@JvmName("intOf")
fun JsonNode.int(name: String): Int? = int(this, name)
