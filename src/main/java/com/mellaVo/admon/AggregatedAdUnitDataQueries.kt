/*
 * Wraps a SqlDriver with typed reads and writes on the AdUnitData table, whose rows hold counters
 * for one ad unit on one midnight timestamp. Each read has two forms: a generic one that passes
 * the five columns to a caller's mapper, and one that builds AdUnitData from them. Both forms
 * return a lazy Query backed by a private inner class, which binds its captured arguments each
 * time it executes. Writes go straight to the driver and then call notifyQueries for the
 * AdUnitData table. That wakes the listeners that live queries registered through addListener, so
 * observers re-run after an insert, an increment or a delete.
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which gives the write methods notifyQueries and lets callers group these
 * statements in a transaction.
 */
public class AggregatedAdUnitDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 to 4, so it relies on SELECT * returning adUnitName,
   * midNightTimeStamp and the three counts in that order. A NULL in any of them throws at the !!
   * while mapping. value is bound as the LIMIT, and because there is no ORDER BY, the database
   * decides which rows come back.
   */
  public fun <T : Any> get(`value`: Long, mapper: (
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Fixes the mapper to the AdUnitData constructor, passing the values in column order.
   */
  public fun `get`(`value`: Long): Query<AdUnitData> = get(value) { adUnitName, midNightTimeStamp,
      requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName,
      midNightTimeStamp,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Matches on both key parts, name and timestamp. It runs the same SQL text as
   * selectByAdUnitAndDay, under a different identifier.
   */
  public fun <T : Any> getData(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T
  ): Query<T> = GetDataQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getData(adUnitName: String, midNightTimeStamp: Long): Query<AdUnitData> =
      getData(adUnitName, midNightTimeStamp) { adUnitName_, midNightTimeStamp_, requestCount,
      loadCount, loadFailCount ->
    AdUnitData(
      adUnitName_,
      midNightTimeStamp_,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Returns every stored day for one ad unit.
   */
  public fun <T : Any> selectByAdUnit(adUnitName: String, mapper: (
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) -> T): Query<T> = SelectByAdUnitQuery(adUnitName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectByAdUnit(adUnitName: String): Query<AdUnitData> = selectByAdUnit(adUnitName) {
      adUnitName_, midNightTimeStamp, requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName_,
      midNightTimeStamp,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Both bounds are inclusive, and the second parameter is the upper one. With 100 and 200, rows
   * at 100 and at 200 are returned. A lower bound greater than the upper bound yields no rows.
   */
  public fun <T : Any> selectByDateRange(
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T
  ): Query<T> = SelectByDateRangeQuery(midNightTimeStamp, midNightTimeStamp_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectByDateRange(midNightTimeStamp: Long, midNightTimeStamp_: Long):
      Query<AdUnitData> = selectByDateRange(midNightTimeStamp, midNightTimeStamp_) {
      // This lambda's midNightTimeStamp shadows the lower-bound parameter, so inside it the name
      // means each row's own timestamp.
      adUnitName, midNightTimeStamp, requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName,
      midNightTimeStamp,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  public fun <T : Any> selectByAdUnitAndDay(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T
  ): Query<T> = SelectByAdUnitAndDayQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectByAdUnitAndDay(adUnitName: String, midNightTimeStamp: Long): Query<AdUnitData> =
      selectByAdUnitAndDay(adUnitName, midNightTimeStamp) { adUnitName_, midNightTimeStamp_,
      requestCount, loadCount, loadFailCount ->
    AdUnitData(
      adUnitName_,
      midNightTimeStamp_,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Values are bound positionally with no column list, so the argument order must match the
   * table's column order.
   */
  public fun insert(
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) {
    driver.execute(2_015_474_313, """
        |INSERT INTO AdUnitData
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, adUnitName)
          bindLong(1, midNightTimeStamp)
          bindLong(2, requestCount)
          bindLong(3, loadCount)
          bindLong(4, loadFailCount)
        }
    // Receives the same identifier that execute used. Emitting the table name notifies every
    // listener registered for AdUnitData, so live queries re-run.
    notifyQueries(2_015_474_313) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Adds the given deltas to the stored counters instead of overwriting them. For example, a row
   * with requestCount 10 and loadCount 4, called with 1, 1 and 0, ends at 11 and 5. If no row has
   * that name and timestamp, nothing changes and no error is raised, so the row must be inserted
   * first.
   */
  public fun incrementData(
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
    adUnitName: String,
    midNightTimeStamp: Long,
  ) {
    driver.execute(-716_290_583, """
        |UPDATE AdUnitData
        |SET 
        |    requestCount = requestCount + ?,
        |    loadCount = loadCount + ?,
        |    loadFailCount = loadFailCount + ?
        |WHERE adUnitName = ?
        |AND midNightTimeStamp = ?
        """.trimMargin(), 5) {
          // Binds follow the placeholders: the three deltas in the SET clause first, then the two
          // key parts of the WHERE clause.
          bindLong(0, requestCount)
          bindLong(1, loadCount)
          bindLong(2, loadFailCount)
          bindString(3, adUnitName)
          bindLong(4, midNightTimeStamp)
        }
    notifyQueries(-716_290_583) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Uses a strict less-than, so rows whose timestamp equals the argument survive. Passing 1000
   * deletes a row at 999 but keeps one at 1000.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-961_596_324, """
        |DELETE FROM AdUnitData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    notifyQueries(-961_596_324) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Holds the limit captured at creation. Each execute binds it again, so a re-run after a
   * notification uses the same limit.
   */
  private inner class GetQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the AdUnitData table name, the same name the write methods emit; this is
     * what links writes to re-execution.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * trimMargin strips the indentation up to each '|' before the text reaches the driver. The
     * trailing 1 is the number of bound parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_039_795_322, """SELECT * FROM AdUnitData
    |LIMIT ?""".trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:get"
  }

  private inner class GetDataQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Binds two parameters, the name at index 0 and the timestamp at index 1, in the order of the
     * WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(317_416_016, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:getData"
  }

  /**
   * Keeps only the ad unit name, so re-running it after a write lists that unit's rows again.
   */
  private inner class SelectByAdUnitQuery<out T : Any>(
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-599_218_070, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, adUnitName)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnit"
  }

  /**
   * Keeps both range bounds as given; neither execute nor the constructor reorders them.
   */
  private inner class SelectByDateRangeQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Index 0 goes to the >= bound and index 1 to the <= bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_018_851_028, """
    |SELECT *
    |FROM AdUnitData
    |WHERE midNightTimeStamp >= ?
    |AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByDateRange"
  }

  private inner class SelectByAdUnitAndDayQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Same statement and binding as GetDataQuery's execute.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-106_509_489, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    /**
     * Its label differs from getData's even though the SQL is identical.
     */
    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnitAndDay"
  }
}
