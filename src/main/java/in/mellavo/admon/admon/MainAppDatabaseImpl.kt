/*
 * Sets up the app's SQL database on a SQLDelight driver. The constructor hands one driver to the
 * transacter base and to four query classes. Schema creates four tables and two indexes, reports
 * version 1, and its migrate runs no statements.
 */
package `in`.mellavo.admon.admon

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.mellaVo.admon.AggregatedAdUnitDataQueries
import com.mellaVo.admon.AggregatedGameDataQueries
import com.mellaVo.admon.AggregatedImpressionDataQueries
import com.mellaVo.admon.ImpressionLevelDataQueries
import `in`.mellavo.admon.MainAppDatabase

internal class MainAppDatabaseImpl : TransacterImpl, MainAppDatabase {
    override val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries

    override val aggregatedGameDataQueries: AggregatedGameDataQueries

    override val aggregatedImpressionDataQueries: AggregatedImpressionDataQueries

    override val impressionLevelDataQueries: ImpressionLevelDataQueries

    /**
     * Every query object shares the driver passed here, so all of them run against one database
     * and take part in transactions opened through the TransacterImpl base.
     */
    constructor(driver: SqlDriver) : super(driver) {
        aggregatedAdUnitDataQueries = AggregatedAdUnitDataQueries(driver)
        aggregatedGameDataQueries = AggregatedGameDataQueries(driver)
        aggregatedImpressionDataQueries = AggregatedImpressionDataQueries(driver)
        impressionLevelDataQueries = ImpressionLevelDataQueries(driver)
    }

    public object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long
            get() = 1

        /**
         * Every statement here passes a null identifier and 0 bind parameters, so the driver keeps
         * no cached prepared statement for any of them.
         */
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // The composite key allows one row per adUnitName and midNightTimeStamp pair. A second
            // insert for the same name and timestamp conflicts with the first.
            driver.execute(null, """
            |CREATE TABLE AdUnitData (
            |    adUnitName TEXT NOT NULL,
            |    midNightTimeStamp INTEGER NOT NULL,
            |    requestCount INTEGER NOT NULL,
            |    loadCount INTEGER NOT NULL,
            |    loadFailCount INTEGER NOT NULL,
            |    PRIMARY KEY (adUnitName, midNightTimeStamp)
            |)
            """.trimMargin(), 0)
            // Keyed by midNightTimeStamp alone, so the table holds at most one row per timestamp.
            driver.execute(null, """
            |CREATE TABLE AggregatedGameData (
            |    midNightTimeStamp INTEGER NOT NULL,
            |    puzzleCount INTEGER NOT NULL,
            |    puzzleClearTime INTEGER NOT NULL,
            |    walletBalance INTEGER NOT NULL,
            |    PRIMARY KEY (midNightTimeStamp)
            |)
            """.trimMargin(), 0)
            // The five-column key gives one timestamp a separate row for each combination of
            // adType, gamePlacement, mediationSource and adUnitName. revenueSum is REAL while the
            // counts are INTEGER.
            driver.execute(null, """
            |CREATE TABLE AggregatedImpressionData (
            |    midNightTimeStamp INTEGER NOT NULL,
            |    adType INTEGER NOT NULL,
            |    gamePlacement INTEGER NOT NULL,
            |    mediationSource INTEGER NOT NULL,
            |    adUnitName TEXT NOT NULL,
            |    revenueSum REAL NOT NULL,
            |    countOfImpressions INTEGER NOT NULL,
            |    clicks INTEGER NOT NULL,
            |    PRIMARY KEY (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName)
            |)
            """.trimMargin(), 0)
            // timeStamp defaults to the current Unix time in whole seconds through
            // strftime('%s','now'). Because the key is (timeStamp, adType), two default-stamped
            // inserts of the same adType within one second collide. WITHOUT ROWID stores rows in
            // key order rather than under a hidden rowid.
            driver.execute(null, """
            |CREATE TABLE ImpressionLevelData (
            |    adType INTEGER NOT NULL,
            |    gamePlacement INTEGER NOT NULL,
            |    mediationSource INTEGER NOT NULL,
            |    revenue REAL NOT NULL,
            |    timeStamp INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
            |    PRIMARY KEY(timeStamp, adType)
            |) WITHOUT ROWID
            """.trimMargin(), 0)
            // The descending indexes on the time columns serve newest-first reads and range scans
            // by timestamp.
            driver.execute(null, """CREATE INDEX AggregatedImpressionData_midNightTimeStamp_idx ON AggregatedImpressionData (midNightTimeStamp DESC)""", 0)
            driver.execute(null, """CREATE INDEX ImpressionLevelData_timeStamp_idx ON ImpressionLevelData (timeStamp DESC)""", 0)
            return QueryResult.Unit
        }

        /**
         * Returns QueryResult.Unit without touching the driver, whatever oldVersion, newVersion
         * and callbacks are given.
         */
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }
}
