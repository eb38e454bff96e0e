package `in`.mellavo.admon.feature

import app.cash.sqldelight.db.SqlDriver

import com.russhwolf.settings.Settings

import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger

// Platform-specific storage providers (DataBaseHelper_android.kt); each returns null when no
// activity is available

class DataBaseHelper {

    companion object {
        fun truncateDatabase() {
            truncateDatabaseNative()
        }
    }

    private var driver : SqlDriver? = null
    lateinit var database  : MainAppDatabase
    var isInitialized : Boolean = false
    lateinit var primitiveSettings : Settings

    // isInitialized stays false when createSettings or createDriver returns null, since
    // primitiveSettings or database may still be unset afterwards.
    init {
        try {
            val settings = createSettings()
            if (settings != null) {
                primitiveSettings = settings
            }
            driver = createDriver()
            // database stays unassigned when no driver is available.
            driver?.let { database = MainAppDatabase(it) }
            isInitialized = settings != null && driver != null
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: DataBaseHelper initialization", e)
        }
    }
}
