/*
 * Wraps SQL statements on the AggregatedGameData table, one row per midnight timestamp holding
 * puzzle count, clear time and wallet balance, behind a SqlDriver. Each read comes in two forms: a
 * generic one taking a mapper over the columns, and one that passes a constructor to it to build
 * AggregatedGameData or a single-value wrapper. Reads return lazy Query objects whose private
 * inner classes bind parameters only when executed and listen on the table name. Every write runs
 * through driver.execute and then notifyQueries with that same table name, so listening queries
 * re-run after each insert, increment or delete.
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so callers can group several of these writes inside one transaction
 * block from the base class.
 */
public class AggregatedGameDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 to 3, so SELECT * must return them in table order; each !! makes a
   * NULL in any column throw NullPointerException while mapping.
   */
  public fun <T : Any> get(value: Long, mapper: (
    midNightTimeStamp: Long,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * value is a row limit, not a key: the SQL is SELECT * ... LIMIT ?, so get(5) yields at most
   * five rows, with no ORDER BY deciding which.
   */
  public fun get(value_: Long): Query<AggregatedGameData> = get(value_) { midNightTimeStamp,
      puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  public fun <T : Any> getData(midNightTimeStamp: Long, mapper: (
    midNightTimeStamp: Long,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
  ) -> T): Query<T> = GetDataQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Matches one exact midnight timestamp; a day with no row gives an empty result rather than an
   * error.
   */
  public fun getData(midNightTimeStamp: Long): Query<AggregatedGameData> = getData(midNightTimeStamp) {
      midNightTimeStamp_, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  public fun <T : Any> getRecentData(midNightTimeStamp: Long, mapper: (
    midNightTimeStamp: Long,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
  ) -> T): Query<T> = GetRecentDataQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Returns every row at or after the given timestamp, newest first.
   */
  public fun getRecentData(midNightTimeStamp: Long): Query<AggregatedGameData> = getRecentData(midNightTimeStamp) {
      midNightTimeStamp_, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * The column is read without !! because MAX over an empty table yields NULL, so the mapper
   * receives null until a row exists.
   */
  public fun <T : Any> getMaxTimeStamp(mapper: (Long?) -> T): Query<T> = Query(767667277, arrayOf("AggregatedGameData"), driver, "AggregatedGameData.sq", "getMaxTimeStamp", "SELECT MAX(midNightTimeStamp) FROM AggregatedGameData") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getMaxTimeStamp(): Query<GetMaxTimeStamp> = getMaxTimeStamp(::GetMaxTimeStamp)

  /**
   * Gives the largest timestamp other than the argument: with rows 100, 200 and 300, argument 300
   * gives 200 while argument 150 gives 300; null if no other row exists.
   */
  public fun <T : Any> getLastDauDayTimeStamp(midNightTimeStamp: Long, mapper: (Long?) -> T): Query<T> = GetLastDauDayTimeStampQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getLastDauDayTimeStamp(midNightTimeStamp: Long): Query<GetLastDauDayTimeStamp> = getLastDauDayTimeStamp(midNightTimeStamp, ::GetLastDauDayTimeStamp)

  public fun <T : Any> getLatestNDaysData(
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
    mapper: (
      midNightTimeStamp: Long,
      puzzleCount: Long,
      puzzleClearTime: Long,
      walletBalance: Long,
    ) -> T,
  ): Query<T> = GetLatestNDaysDataQuery(midNightTimeStamp, midNightTimeStamp_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * First argument is the inclusive lower bound, second the inclusive upper bound; the query sets
   * no order, and a lower bound above the upper one yields no rows.
   */
  public fun getLatestNDaysData(midNightTimeStamp: Long, midNightTimeStamp_: Long):
      Query<AggregatedGameData> = getLatestNDaysData(midNightTimeStamp, midNightTimeStamp_) {
      midNightTimeStamp__, puzzleCount, puzzleClearTime, walletBalance ->
    AggregatedGameData(
      midNightTimeStamp__,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  public fun insert(
    midNightTimeStamp: Long,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
  ) {
    driver.execute(76023604, """
        |INSERT INTO AggregatedGameData (midNightTimeStamp, puzzleCount, puzzleClearTime, walletBalance)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          // Bind indexes are zero-based and follow the column list of the INSERT.
          bindLong(0, midNightTimeStamp)
          bindLong(1, puzzleCount)
          bindLong(2, puzzleClearTime)
          bindLong(3, walletBalance)
        }
    // Emitting the table name re-runs every Query that registered on AggregatedGameData through
    // addListener.
    notifyQueries(76023604) { emit ->
      emit("AggregatedGameData")
    }
  }

  /**
   * Deltas come first and the key last, matching the bind order below rather than the column order
   * used by insert.
   */
  public fun incrementData(
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
    midNightTimeStamp: Long,
  ) {
    // Adds the deltas to the stored values, so negative deltas subtract; if no row has this
    // timestamp nothing changes and no row is created, so insert must run first for a new day.
    driver.execute(-263558434, """
        |UPDATE AggregatedGameData
        |SET puzzleCount = puzzleCount + ?, puzzleClearTime = puzzleClearTime + ?, walletBalance = walletBalance + ?
        |WHERE midNightTimeStamp = ?
        """.trimMargin(), 4) {
          bindLong(0, puzzleCount)
          bindLong(1, puzzleClearTime)
          bindLong(2, walletBalance)
          bindLong(3, midNightTimeStamp)
        }
    notifyQueries(-263558434) { emit ->
      emit("AggregatedGameData")
    }
  }

  public fun deletePreviousData(midNightTimeStamp: Long, value: Long) {
    // Keeps at least value rows: LIMIT is COUNT(*) minus value over the whole table, and only the
    // oldest rows below the cutoff are removed. Example: 10 rows, value 7, five rows below the
    // cutoff gives LIMIT 3 and deletes the oldest three; with only two rows below the cutoff just
    // those two go; value 10 or more gives LIMIT 0 and deletes nothing.
    driver.execute(968679559, """
        |DELETE FROM AggregatedGameData
        |WHERE midNightTimeStamp IN (
        |    SELECT midNightTimeStamp
        |    FROM AggregatedGameData
        |    WHERE midNightTimeStamp < ?
        |    ORDER BY midNightTimeStamp ASC
        |    LIMIT (SELECT MAX(0, COUNT(*) - ?) FROM AggregatedGameData)
        |)
        """.trimMargin(), 2) {
          bindLong(0, midNightTimeStamp)
          bindLong(1, value)
        }
    notifyQueries(968679559) { emit ->
      emit("AggregatedGameData")
    }
  }

  /**
   * Inner so it can reach the enclosing driver; the parameter is stored and bound on each execute,
   * so every re-run after a notification uses the same value.
   */
  private inner class GetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name is what links this query to notifyQueries in the write methods.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1509026629, """SELECT * FROM AggregatedGameData
    |LIMIT ?""".trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    /**
     * Names the query by its source file and label, useful when logging queries.
     */
    public override fun toString(): String = "AggregatedGameData.sq:get"
  }

  /**
   * Same listener wiring as GetQuery; only the SQL and bound key differ.
   */
  private inner class GetDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(323986181, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, midNightTimeStamp)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getData"
  }

  /**
   * Holds the lower bound for a descending scan of recent days.
   */
  private inner class GetRecentDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(423331776, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |ORDER BY midNightTimeStamp DESC
    """.trimMargin(), mapper, 1) {
      bindLong(0, midNightTimeStamp)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getRecentData"
  }

  /**
   * Result is a single nullable column, so the mapper above reads it without !!.
   */
  private inner class GetLastDauDayTimeStampQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(36047425, """
    |SELECT MAX(midNightTimeStamp) FROM AggregatedGameData
    |WHERE midNightTimeStamp != ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, midNightTimeStamp)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getLastDauDayTimeStamp"
  }

  /**
   * The first field binds as the lower bound and the second as the upper bound, so swapping them
   * at the call site returns no rows.
   */
  private inner class GetLatestNDaysDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2123347245, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 2) {
      // Parameter count 2 passed to executeQuery must match the two placeholders bound here.
      bindLong(0, midNightTimeStamp)
      bindLong(1, midNightTimeStamp_)
    }

    public override fun toString(): String = "AggregatedGameData.sq:getLatestNDaysData"
  }
}
