/*
 * A SQLDelight database interface: each property exposes one query group, and the companion lets
 * callers write MainAppDatabase(driver) and reach the schema without naming MainAppDatabaseImpl.
 */
package `in`.mellavo.admon

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.mellaVo.admon.AggregatedAdUnitDataQueries
import com.mellaVo.admon.AggregatedGameDataQueries
import com.mellaVo.admon.AggregatedImpressionDataQueries
import com.mellaVo.admon.ImpressionLevelDataQueries
import `in`.mellavo.admon.admon.MainAppDatabaseImpl

/**
 * The historical client's database: its four groups of queries, its schema, and a database made
 * over a driver (MainAppDatabase(driver)).
 */
interface MainAppDatabase : Transacter {
    val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries

    val aggregatedGameDataQueries: AggregatedGameDataQueries

    val aggregatedImpressionDataQueries: AggregatedImpressionDataQueries

    val impressionLevelDataQueries: ImpressionLevelDataQueries

    companion object {
        /**
         * Delegates on each access to the schema that MainAppDatabaseImpl defines.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MainAppDatabaseImpl.Schema

        /**
         * The invoke operator makes MainAppDatabase(driver) build an implementation over the given
         * driver.
         */
        operator fun invoke(driver: SqlDriver): MainAppDatabase = MainAppDatabaseImpl(driver)
    }
}
