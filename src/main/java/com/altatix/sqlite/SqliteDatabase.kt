package com.altatix.sqlite

import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.sqlite.SQLiteConfig

/**
 * One SQLite file behind a single connection. Blocks run one at a time, from any thread.
 */
class SqliteDatabase private constructor(private val connection: Connection) : AutoCloseable {
  /**
   * The lock is reentrant, so a block that calls read on the same database from its own thread
   * does not deadlock.
   */
  private val lock = ReentrantLock()
  private val scope = SqliteScope(connection)

  /** The tables of a database file, created when the file is new; [version] is kept in user_version. */
  data class Schema(val version: Int, val tables: List<Table>, val name: String)

  /** Runs [block] against the database without a transaction. */
  fun <T> read(block: SqliteScope.() -> T): T = lock.withLock { scope.block() }

  /** Runs [block] in a transaction: committed when it returns, rolled back when it throws. */
  fun <T> write(block: SqliteScope.() -> T): T =
    lock.withLock {
      connection.autoCommit = false
      try {
        // commit sits inside the try, so a commit that fails is rolled back as well.
        scope.block().also { connection.commit() }
      } catch (failure: Throwable) {
        connection.rollback()
        throw failure
      } finally {
        connection.autoCommit = true
      }
    }

  override fun close() = lock.withLock { connection.close() }

  companion object {
    /** Opens [file] with foreign keys enforced, creating the tables of [schema] when the file has none. */
    fun open(file: Path, schema: Schema): SqliteDatabase {
      val config = SQLiteConfig().apply { enforceForeignKeys(true) }
      val database = SqliteDatabase(config.createConnection("jdbc:sqlite:$file"))
      try {
        database.write {
          val version = jdbc.query("PRAGMA user_version") { it.getInt(1) }.single()
          when (version) {
            0 -> {
              schema.tables.forEach { jdbc.execute(Ddl.create(it)) }
              jdbc.execute("PRAGMA user_version=${schema.version}")
            }
            schema.version -> Unit
            else -> error("The ${schema.name} database $file has version $version, not ${schema.version}.")
          }
        }
      } catch (failure: Throwable) {
        // The caller never receives the database on failure, including a version mismatch, so it
        // is closed here.
        database.close()
        throw failure
      }
      return database
    }
  }
}
