/*
 * Reads and writes per-day ad impression aggregates in the AggregatedImpressionData table through
 * a SqlDriver, exposing each read as a SQLDelight Query built by a private inner class. Every
 * public read comes in two forms: a generic one that takes a mapper over the result columns and
 * turns each cursor row into T, and an overload that passes that mapper into the
 * AggregatedImpressionData or GetLifetime constructor. Each write runs one statement and then
 * calls notifyQueries with the table name. That call wakes the listeners that every inner Query
 * registered on the same table through addListener. Daily rows are keyed by midnight timestamp, ad
 * type, placement, mediation source and ad unit name, while lifetime totals share the table under
 * a fixed timestamp.
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits from TransacterImpl the driver field that every statement uses and the notifyQueries
 * call that each write ends with.
 */
public class AggregatedImpressionDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 7 are read by position, so this assumes SELECT * returns them in the order
   * midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName, revenueSum,
   * countOfImpressions, clicks. Each !! throws if that column is NULL. The value argument becomes
   * the SQL LIMIT, so get(10) yields at most ten rows with no ORDER BY, lifetime rows included.
   */
  public fun <T : Any> get(`value`: Long, mapper: (
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun get(`value`: Long): Query<AggregatedImpressionData> = get(value) { midNightTimeStamp,
      adType, gamePlacement, mediationSource, adUnitName, revenueSum, countOfImpressions,
      clicks ->
    AggregatedImpressionData(
      midNightTimeStamp,
      adType,
      gamePlacement,
      mediationSource,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Yields the rows whose five key columns all equal the arguments; when no row has that exact key
   * the Query is empty.
   */
  public fun <T : Any> getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda parameters carry a trailing underscore so they do not clash with the function
   * parameters of the same names; the values passed on come from the row, not from the arguments.
   */
  public fun getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ): Query<AggregatedImpressionData> = getData(midNightTimeStamp, adType, gamePlacement,
      mediationSource, adUnitName) { midNightTimeStamp_, adType_, gamePlacement_,
      mediationSource_, adUnitName_, revenueSum, countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp_,
      adType_,
      gamePlacement_,
      mediationSource_,
      adUnitName_,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  // An adType, gamePlacement or mediationSource of -1 matches any value.
  public fun <T : Any> getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetLatestNDaysDataQuery(adType, gamePlacement, mediationSource, midNightTimeStamp,
      midNightTimeStamp_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Here the lambda parameters shadow the function parameters, so the constructor receives row
   * values. Both timestamp bounds are inclusive: a lower bound six day-lengths below an upper
   * bound D covers seven midnights for each matching key.
   */
  public fun getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    midNightTimeStamp_: Long,
  ): Query<AggregatedImpressionData> = getLatestNDaysData(adType, gamePlacement, mediationSource,
      midNightTimeStamp, midNightTimeStamp_) { midNightTimeStamp, adType, gamePlacement,
      mediationSource, adUnitName, revenueSum, countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp,
      adType,
      gamePlacement,
      mediationSource,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Sums over the lifetime rows that match the filters. SQL SUM gives NULL when no row matches,
   * which is why the mapper takes nullable values and no !! is applied.
   */
  public fun <T : Any> getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    mapper: (
      revenueSum: Double?,
      countOfImpressions: Long?,
      clicks: Long?,
    ) -> T,
  ): Query<T> = GetLifetimeQuery(adType, gamePlacement, mediationSource) { cursor ->
    mapper(
      cursor.getDouble(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  /**
   * An unmatched filter combination still yields one GetLifetime, with all three fields null,
   * rather than an empty result.
   */
  public fun getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<GetLifetime> = getLifetime(adType, gamePlacement, mediationSource) { revenueSum,
      countOfImpressions, clicks ->
    GetLifetime(
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Creates a new daily row whose totals start at the given amounts for the five-part key.
   */
  public fun insert(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    // The same numeric identifier goes to execute and to notifyQueries and identifies this
    // statement to the driver. The 8 is the count of ? placeholders, which must match the bind
    // calls below.
    driver.execute(-901584821, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Bind indexes are zero-based and follow the column list in the SQL, which here matches
          // the parameter order.
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    // Emitting the table name invalidates every Query built in this class, since all of them
    // listen on AggregatedImpressionData.
    notifyQueries(-901584821) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Adds the given amounts onto an existing row instead of overwriting it. For example, a row with
   * revenueSum 1.5 and clicks 3 becomes 2.0 and 4 after incrementData(0.5, 0, 1, ...). If no row
   * has the exact key, the UPDATE changes nothing and creates no row, so that row has to come from
   * insert first.
   */
  public fun incrementData(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    driver.execute(1660645863, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?
        """.trimMargin(), 8) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    // Listeners are notified even when the UPDATE matched no row.
    notifyQueries(1660645863) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Removes every row whose midnight timestamp is strictly below the argument, so the day equal to
   * the cutoff is kept. Lifetime rows share the table and survive only while the cutoff is not
   * above their fixed timestamp.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-822880482, """
        |DELETE FROM AggregatedImpressionData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    notifyQueries(-822880482) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  // Lifetime totals live in rows with an empty ad unit name and a fixed far-future midnight timestamp.
  public fun insertLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    // Only six values are bound, because adUnitName and midNightTimeStamp come from literals in
    // the SQL. The column order also differs from insert, so bind index 3 here is adType.
    driver.execute(436401460, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, adType, gamePlacement, mediationSource, adUnitName, midNightTimeStamp
        |) VALUES (?, ?, ?, ?, ?, ?, "", 253402300800000)
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(436401460) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Accumulates into lifetime totals the way incrementData does for a day. The WHERE omits
   * adUnitName, so every row at the fixed timestamp with these three keys is incremented. If no
   * such row exists nothing is written, so insertLifetime has to run first.
   */
  public fun updateLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    driver.execute(-16557244, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = 253402300800000 AND adType = ? AND gamePlacement = ? AND mediationSource = ?
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(-16557244) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Backs get; like the other inner queries it listens on the whole table, so any write in this
   * class makes its listeners re-run it.
   */
  private inner class GetQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(69313284, """
    |SELECT * FROM AggregatedImpressionData
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:get"
  }

  /**
   * Keeps the five key values so that every re-execution after a table notification binds the same
   * key.
   */
  private inner class GetDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(82896078, """
    |SELECT * FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?
    """.trimMargin(), mapper, 5) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, mediationSource)
      bindString(4, adUnitName)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getData"
  }

  /**
   * The fields keep the filters and the range, so re-runs after a table change use the same
   * bounds.
   */
  private inner class GetLatestNDaysDataQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * The range also reaches lifetime rows when the upper bound is at or above their fixed
     * timestamp, so to see daily rows only, the upper bound must stay below it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(331787204, """
    |SELECT * FROM AggregatedImpressionData
    |WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |      AND midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 8) {
      // Each filter is bound twice, once for the column comparison and once for the -1 test. With
      // adType 2 and gamePlacement -1, the query keeps rows of ad type 2 in any placement.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, midNightTimeStamp)
      // The lower bound goes to index 6 and the upper bound to index 7; swapping them gives an
      // empty result rather than an error.
      bindLong(7, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getLatestNDaysData"
  }

  /**
   * Holds only the three filters, because the lifetime rows are picked out by the constants in the
   * SQL.
   */
  private inner class GetLifetimeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * With no GROUP BY, this aggregate always returns exactly one row, so the Query is never
     * empty. With all three filters at -1, it sums every lifetime row into one grand total.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1945888493, """
    |SELECT SUM(revenueSum) AS revenueSum,
    |       SUM(countOfImpressions) AS countOfImpressions,
    |       SUM(clicks) AS clicks
    |FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = 253402300800000
    |      AND adUnitName = ""
    |      AND (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    """.trimMargin(), mapper, 6) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getLifetime"
  }
}
