/*
 * Builds SQLite CREATE TABLE text from Exposed table metadata. create maps each column through
 * column, which chooses INTEGER or TEXT from the column type, adds NOT NULL unless the column is
 * nullable, and appends any extra clause stored in CLAUSES under "table.column". A table
 * constraint from CONSTRAINTS comes last.
 */
package com.altatix.sqlite

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.LongColumnType
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.TextColumnType

/**
 * CREATE TABLE statements from Exposed tables: each column's name, type and nullability, plus the
 * keys, defaults and cascades the tables do not declare.
 */
internal object Ddl {
  /** Column clauses keyed by "table.column". */
  private val CLAUSES =
    mapOf(
      "captures.id" to "PRIMARY KEY",
      "captures.rejected" to "DEFAULT 0",
      "capture_sources.capture" to "REFERENCES captures(id) ON DELETE CASCADE",
      "spans.seq" to "PRIMARY KEY AUTOINCREMENT",
      "spans.capture" to "REFERENCES captures(id) ON DELETE CASCADE",
    )

  /** Table constraints keyed by table. */
  private val CONSTRAINTS = mapOf("spans" to "UNIQUE(capture,trace_id,span_id)")

  fun create(table: Table): String {
    val name = table.tableName
    // For spans, UNIQUE(capture,trace_id,span_id) follows the column clauses. A table without a
    // constraint gets only its columns.
    val parts = table.columns.map { column(name, it) } + listOfNotNull(CONSTRAINTS[name])
    return "CREATE TABLE $name(${parts.joinToString(",")})"
  }

  private fun column(table: String, column: Column<*>): String {
    val type =
      when (column.columnType) {
        is LongColumnType -> "INTEGER"
        is TextColumnType -> "TEXT"
        else -> error("No SQLite type for column $table.${column.name}.")
      }
    val nullability = if (column.columnType.nullable) "" else " NOT NULL"
    // For example, a non-null long column seq in spans becomes "seq INTEGER NOT NULL PRIMARY KEY
    // AUTOINCREMENT".
    val clause = CLAUSES["$table.${column.name}"]?.let { " $it" }.orEmpty()
    return "${column.name} $type$nullability$clause"
  }
}
