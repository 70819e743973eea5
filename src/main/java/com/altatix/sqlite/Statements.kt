/*
 * JDBC helpers for SQLite blocks. bind sets statement parameters from a vararg list. execute and
 * query prepare a statement, bind it, run it, and close the statement and any result set through
 * use.
 */
package com.altatix.sqlite

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/** Binds [args] to the placeholders in order: a Boolean as 0 or 1, null as NULL. */
fun PreparedStatement.bind(vararg args: Any?): PreparedStatement = apply {
  // JDBC parameters count from 1, so args[0] binds to placeholder 1.
  args.forEachIndexed { index, arg ->
    when (arg) {
      // setNull with Types.NULL leaves the column's type unstated.
      null -> setNull(index + 1, Types.NULL)
      is Boolean -> setInt(index + 1, if (arg) 1 else 0)
      else -> setObject(index + 1, arg)
    }
  }
}

/** Runs one statement with [args] and returns the number of rows it changed. */
fun Connection.execute(sql: String, vararg args: Any?): Int =
  prepareStatement(sql).use { it.bind(*args).executeUpdate() }

/** Runs one query with [args] and maps each row with [row]. */
fun <T> Connection.query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> =
  prepareStatement(sql).use { statement ->
    statement.bind(*args).executeQuery().use { rows ->
      buildList { while (rows.next()) add(row(rows)) }
    }
  }
