/* Small working replacement for SQLDelight's Android driver (no version of it is served): runs the
 * generated queries over android.database.sqlite, binding each argument with its own type. Only
 * the members this code uses. */
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

class AndroidSqliteDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    context: Context,
    name: String?,
) : SqlDriver {
    private val listeners = LinkedHashMap<String, MutableSet<Query.Listener>>()
    private val transactions = ThreadLocal<Transacter.Transaction?>()

    /**
     * SQLDelight's own driver builds on androidx's SupportSQLiteOpenHelper and takes further
     * constructor options, such as a statement cache size, that this stub lacks.
     */
    private val openHelper = object : SQLiteOpenHelper(context, name, null, schema.version.toInt()) {
        override fun onCreate(db: SQLiteDatabase) {
            schema.create(DatabaseDriver(db))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            schema.migrate(DatabaseDriver(db), oldVersion.toLong(), newVersion.toLong())
        }
    }

    private val database: SQLiteDatabase by lazy { openHelper.writableDatabase }

    /** Runs the schema's statements on the database being created. */
    private inner class DatabaseDriver(private val db: SQLiteDatabase) : SqlDriver by this {
        override fun execute(identifier: Int?, sql: String, parameters: Int, binders: (SqlPreparedStatement.() -> Unit)?) =
            execute(db, sql, binders)
    }

    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> {
        val cursor = database.rawQueryWithFactory({ _, driver, table, query ->
            binders?.invoke(Binder(query))
            SQLiteCursor(driver, table, query)
        }, sql, null, "")
        return cursor.use { mapper(Cursor(it)) }
    }

    /**
     * identifier and parameters are ignored and each call compiles its statement again, while
     * SQLDelight's own driver keeps compiled statements in a cache keyed by identifier.
     */
    override fun execute(identifier: Int?, sql: String, parameters: Int, binders: (SqlPreparedStatement.() -> Unit)?) =
        execute(database, sql, binders)

    private fun execute(db: SQLiteDatabase, sql: String, binders: (SqlPreparedStatement.() -> Unit)?): QueryResult<Long> {
        db.compileStatement(sql).use { statement ->
            binders?.invoke(Binder(statement))
            return QueryResult.Value(statement.executeUpdateDelete().toLong())
        }
    }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        val enclosing = transactions.get()
        database.beginTransaction()
        val transaction = object : Transacter.Transaction() {
            override val enclosingTransaction = enclosing

            override fun endTransaction(successful: Boolean): QueryResult<Unit> {
                if (successful) database.setTransactionSuccessful()
                database.endTransaction()
                transactions.set(enclosing)
                return QueryResult.Unit
            }
        }
        transactions.set(transaction)
        return QueryResult.Value(transaction)
    }

    override fun currentTransaction(): Transacter.Transaction? = transactions.get()

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { listeners.getOrPut(it) { LinkedHashSet() }.add(listener) }
        }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { listeners[it]?.remove(listener) }
        }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        val toNotify = LinkedHashSet<Query.Listener>()
        synchronized(listeners) {
            queryKeys.forEach { listeners[it]?.let(toNotify::addAll) }
        }
        toNotify.forEach(Query.Listener::queryResultsChanged)
    }

    override fun close() {
        openHelper.close()
    }

    /** SQLDelight numbers parameters from 0, SQLite from 1. */
    private class Binder(private val program: SQLiteProgram) : SqlPreparedStatement {
        override fun bindBytes(index: Int, bytes: ByteArray?) =
            if (bytes == null) program.bindNull(index + 1) else program.bindBlob(index + 1, bytes)

        override fun bindLong(index: Int, long: Long?) =
            if (long == null) program.bindNull(index + 1) else program.bindLong(index + 1, long)

        override fun bindDouble(index: Int, double: Double?) =
            if (double == null) program.bindNull(index + 1) else program.bindDouble(index + 1, double)

        override fun bindString(index: Int, string: String?) =
            if (string == null) program.bindNull(index + 1) else program.bindString(index + 1, string)

        override fun bindBoolean(index: Int, boolean: Boolean?) =
            if (boolean == null) program.bindNull(index + 1) else program.bindLong(index + 1, if (boolean) 1 else 0)
    }

    private class Cursor(private val cursor: android.database.Cursor) : SqlCursor {
        override fun next() = QueryResult.Value(cursor.moveToNext())
        override fun getString(index: Int) = if (cursor.isNull(index)) null else cursor.getString(index)
        override fun getLong(index: Int) = if (cursor.isNull(index)) null else cursor.getLong(index)
        override fun getBytes(index: Int) = if (cursor.isNull(index)) null else cursor.getBlob(index)
        override fun getDouble(index: Int) = if (cursor.isNull(index)) null else cursor.getDouble(index)
        override fun getBoolean(index: Int) = if (cursor.isNull(index)) null else cursor.getLong(index) == 1L
    }
}
