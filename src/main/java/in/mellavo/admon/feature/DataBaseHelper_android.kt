/*
 * Supplies the Android storage behind DataBaseHelper: a SQLite driver and a SharedPreferences
 * settings store, both built from the activity held by AdmonMediationSettings, plus deletion of
 * the database file; each function returns null or does nothing while no activity is set.
 */
package `in`.mellavo.admon.feature

import android.content.Context

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.MainAppDatabase

fun createDriver(): SqlDriver? {
    val activity = AdmonMediationSettings.instance.activity ?: return null
    return AndroidSqliteDriver(
        MainAppDatabase.Schema,
        activity,
        "admonData.db"
    )
}

fun createSettings(): Settings? {
    val activity = AdmonMediationSettings.instance.activity ?: return null
    val sharedPreferences = activity.getSharedPreferences("admon", Context.MODE_PRIVATE)!!
    return SharedPreferencesSettings(sharedPreferences)
}

fun truncateDatabaseNative() {
    val activity = AdmonMediationSettings.instance.activity ?: return
    // The file name must match the one that createDriver opens, or the database is not removed.
    activity.deleteDatabase("admonData.db")
}
