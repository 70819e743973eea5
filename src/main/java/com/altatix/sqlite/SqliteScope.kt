package com.altatix.sqlite

import java.sql.Connection

/** The receiver of [SqliteDatabase.read] and [SqliteDatabase.write] blocks. */
class SqliteScope internal constructor(internal val connection: Connection)

/** The JDBC connection, for use inside the block only. */
val SqliteScope.jdbc: Connection
  get() = connection
