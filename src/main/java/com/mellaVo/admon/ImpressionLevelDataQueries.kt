/*
 * Reads and writes an ImpressionLevelData table through a SqlDriver, giving back reactive Query
 * objects for reads and running inserts and deletes directly. Each public read builds a private
 * inner Query subclass that holds the bind values. That subclass's execute binds them to its SQL
 * each time the query runs, and a row mapper turns the columns into caller types. Every query
 * subclass listens under the table name "ImpressionLevelData", and both write methods notify that
 * name afterwards, so live queries on the table are told to re-run. The filtered reads treat -1 in
 * any of the three key columns as "any value".
 */
package com.mellaVo.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies notifyQueries, and the one driver passed in is shared by every inner
 * query class below.
 */
class ImpressionLevelDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the `value` newest rows of the whole table, with columns read by position 0 to 4. Each
   * `!!` throws if the driver reports a null in that column.
   */
  public fun <T : Any> get(value: Long, mapper: (
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    revenue: Double,
    timeStamp: Long,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Fills ImpressionLevelData directly, in the same column order as the generic overload.
   */
  public fun get(value_: Long): Query<ImpressionLevelData> = get(value_) { adType, gamePlacement,
      mediationSource, revenue, timeStamp ->
    ImpressionLevelData(
      adType,
      gamePlacement,
      mediationSource,
      revenue,
      timeStamp
    )
  }

  /**
   * Matches all four values exactly and yields at most one row, because the SQL ends in LIMIT 1.
   * The result is empty when nothing matches.
   */
  public fun <T : Any> getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
    ) -> T
  ): Query<T> = GetImpressionQuery(adType, gamePlacement, mediationSource, timeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
  ): Query<ImpressionLevelData> = getImpression(adType, gamePlacement, mediationSource, timeStamp) {
      adType, gamePlacement, mediationSource, revenue, timeStamp_ ->
    ImpressionLevelData(
      adType,
      gamePlacement,
      mediationSource,
      revenue,
      timeStamp_
    )
  }

  /**
   * For example, with adType 2, gamePlacement -1, mediationSource -1 and value 10, this returns
   * the 10 newest rows of ad type 2 from any placement and source.
   */
  public fun <T : Any> getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
    ) -> T
  ): Query<T> = GetNImpressionsOfTypeQuery(adType, gamePlacement, mediationSource, value) { cursor
      ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value_: Long,
  ): Query<ImpressionLevelData> = getNImpressionsOfType(adType, gamePlacement, mediationSource,
      value_) { adType_, gamePlacement_, mediationSource_, revenue, timeStamp ->
    ImpressionLevelData(
      adType_,
      gamePlacement_,
      mediationSource_,
      revenue,
      timeStamp
    )
  }

  /**
   * Uses the same -1 wildcard rules as the filtered reads. COUNT(*) always yields exactly one row,
   * so the `!!` read holds, and the count is 0 when nothing matches.
   */
  public fun getRecordCount(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<Long> = GetRecordCountQuery(adType, gamePlacement, mediationSource) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The average is nullable because AVG over zero rows yields NULL, so the mapper gets null when
   * no row matches. For example, if the newest revenues are 3.0, 5.0 and 10.0 and value is 2, the
   * mapper receives 4.0.
   */
  public fun <T : Any> getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value: Long,
    mapper: (average_revenue: Double?) -> T
  ): Query<T> = GetNImpressionRevenueAverageQuery(adType, gamePlacement, mediationSource, value) {
      cursor ->
    mapper(
      cursor.getDouble(0)
    )
  }

  public fun getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    value_: Long,
  ): Query<GetNImpressionRevenueAverage> = getNImpressionRevenueAverage(adType, gamePlacement,
      mediationSource, value_) { average_revenue ->
    GetNImpressionRevenueAverage(
      average_revenue
    )
  }

  public fun insert(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    revenue: Double,
    timeStamp: Long,
  ) {
    // The first argument is the driver's statement identifier, and the same number is passed to
    // notifyQueries below. The final 5 is the parameter count and must match the five
    // placeholders.
    driver.execute(363_280_960, """
        |INSERT INTO ImpressionLevelData (adType, gamePlacement, mediationSource, revenue, timeStamp)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          // Bind indexes start at 0 and follow the order of the placeholders in the SQL.
          bindLong(0, adType)
          bindLong(1, gamePlacement)
          bindLong(2, mediationSource)
          bindDouble(3, revenue)
          bindLong(4, timeStamp)
        }
    // This runs after the insert, so listeners registered under the table name re-run their
    // queries and see the new row.
    notifyQueries(363_280_960) { emit ->
      emit("ImpressionLevelData")
    }
  }

  // Deletes the rows at the oldest timestamp recorded for the given ad type, placement and source.
  public fun checkImpressionLimit(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    // When no row matches the three values, MIN returns NULL, so the outer comparison matches
    // nothing and nothing is deleted. The outer WHERE compares the three values and timeStamp.
    driver.execute(1_098_713_169, """
        |DELETE FROM ImpressionLevelData
        |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp = (
        |    SELECT MIN(timeStamp) FROM ImpressionLevelData
        |    WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?
        |    LIMIT 1
        |)
        """.trimMargin(), 6) {
          // The three values are bound twice: indexes 0 to 2 fill the outer WHERE and 3 to 5 fill
          // the subquery. There is no -1 wildcard here, so -1 only matches rows that store -1. For
          // example, rows stamped 100, 100 and 200 lose both rows stamped 100.
          bindLong(0, adType)
          bindLong(1, gamePlacement)
          bindLong(2, mediationSource)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    // This notifies even when the delete removed no rows.
    notifyQueries(1_098_713_169) { emit ->
      emit("ImpressionLevelData")
    }
  }

  private inner class GetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * `value` fills the only placeholder. In SQLite a negative LIMIT means no upper bound, so -1
     * returns every row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_777_769_775, """
    |SELECT * FROM ImpressionLevelData
    |ORDER BY timeStamp DESC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    /**
     * This string is the query's label only; it plays no part in execution.
     */
    override fun toString(): String = "ImpressionLevelData.sq:get"
  }

  private inner class GetImpressionQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val timeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(68_525_208, """
    |SELECT * FROM ImpressionLevelData
    |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp = ? LIMIT 1
    """.trimMargin(), mapper, 4) {
      // The order here must match the placeholders: adType, gamePlacement, mediationSource, then
      // timeStamp.
      bindLong(0, adType)
      bindLong(1, gamePlacement)
      bindLong(2, mediationSource)
      bindLong(3, timeStamp)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getImpression"
  }

  private inner class GetNImpressionsOfTypeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(221_974_172, """
    |SELECT * FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |    AND (gamePlacement = ? OR ? = -1)
    |    AND (mediationSource = ? OR ? = -1)
    |ORDER BY timeStamp DESC
    |LIMIT ?
    """.trimMargin(), mapper, 7) {
      // Each filter value is bound twice, once to compare the column and once to test for -1. When
      // the value is -1, the OR is true for every row and that column is not filtered. `value`
      // goes last as the LIMIT.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getNImpressionsOfType"
  }

  private inner class GetRecordCountQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-323_598_705, """
    |SELECT COUNT(*) AS record_count
    |FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |    AND (gamePlacement = ? OR ? = -1)
    |    AND (mediationSource = ? OR ? = -1)
    """.trimMargin(), mapper, 6) {
      // The binding pattern is the same as the filtered row query, but there is no LIMIT, so the
      // count covers every matching row.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getRecordCount"
  }

  private inner class GetNImpressionRevenueAverageQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData", listener = listener)
    }

    /**
     * The LIMIT sits inside the subquery so that only the newest `value` matching rows reach AVG.
     * A LIMIT on the outer SELECT would only limit the single result row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_412_819_735, """
    |SELECT AVG(revenue) AS average_revenue
    |FROM (
    |    SELECT revenue
    |    FROM ImpressionLevelData
    |    WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |    ORDER BY timeStamp DESC
    |    LIMIT ?
    |)
    """.trimMargin(), mapper, 7) {
      // There are seven parameters: the three filter values are each bound twice, and `value` at
      // index 6 becomes the subquery's LIMIT.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, value)
    }

    override fun toString(): String = "ImpressionLevelData.sq:getNImpressionRevenueAverage"
  }
}
