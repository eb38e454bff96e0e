/*
 * Checks the per-ad-type impression store, built on a SQLDelight database and a SharedPreferences
 * settings file, under Robolectric. Each test opens its own database file and preferences name, so
 * rows from one test cannot change the other's counts. The first test checks sums for today
 * against lifetime sums. The second checks that trimming one ad type to its latest impressions
 * leaves another type's rows alone.
 */
package `in`.mellavo.admon

import `in`.mellavo.TestSupport
import `in`.mellavo.admon.feature.historicalClient.HistoricClientModel
import `in`.mellavo.admon.feature.historicalClient.ImpressionData
import `in`.mellavo.admon.util.MediationUtil
import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.russhwolf.settings.SharedPreferencesSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoricClientModelTest {
    @Test
    fun impressionsAndClicksAddUpPerDayAndOverTheLifetime() {
        val context = TestSupport.launch().get()
        AdmonMediationSettings.setActivity(context)
        val database = MainAppDatabase(AndroidSqliteDriver(MainAppDatabase.Schema, context, "historic-test.db"))
        val model = HistoricClientModel(database, SharedPreferencesSettings(context.getSharedPreferences("historic-test", Context.MODE_PRIVATE)))
        val now = MediationUtil.getCurrentTimestamp()
        // 2 * 86400 = 172800 seconds back, so this impression is outside today's window but still
        // counts toward the lifetime totals.
        val twoDaysAgo = now - 2 * 86400

        model.updateForAdImpression(ImpressionData(1, 1, 1, 0.010, now, 0, "interstitial-android"))
        model.updateForAdImpression(ImpressionData(1, 1, 1, 0.020, now - 1, 0, "interstitial-android"))
        model.updateForAdImpression(ImpressionData(1, 1, 1, 0.030, twoDaysAgo, 0, "interstitial-android"))
        // According to the asserts below, this call adds neither an impression nor revenue, since
        // today's imps stays 2 and revenue stays 0.030, but it does raise today's clicks to 1.
        model.updateAggregatedValuesForImpression(ImpressionData(1, 1, 1, 0.0, now, 0, "interstitial-android"), 0.0, 0, 1)

        val today = MediationUtil.getMidnightTimestamp()
        val todays = model.getAggregatedDataLastNDays(1, -1, -1, today, today)
        assertEquals(2L, todays["imps"])
        // Today's revenue is 0.010 + 0.020 = 0.030. The lifetime figure below adds the 0.030 from
        // two days ago, giving 0.060.
        assertEquals(0.030, todays["revenue_sum"]!!.toDouble(), 1e-9)
        assertEquals(1L, todays["clicks"])

        val lifetime = model.getLifetimeData(1, -1, -1)!!
        assertEquals(3L, lifetime["imps"])
        assertEquals(0.060, lifetime["revenue_sum"]!!.toDouble(), 1e-9)
        assertEquals(3, model.getImpressionCount(1, -1, -1))
        // The two latest impressions by timestamp are at now and now - 1, carrying 0.010 and
        // 0.020. The list is sorted because the order they come back in is not part of the check.
        assertEquals(listOf(0.010, 0.020), model.getRevenueLatestNImps(1, -1, -1, 2).sorted())
        // Ad type 3 never had an impression, so there is no lifetime row and the result is null.
        assertEquals(null, model.getLifetimeData(3, -1, -1))
    }

    @Test
    fun keepingTheLatestImpressionsOfOneAdTypeLeavesAnotherTypesImpressionOfTheSameSecond() {
        val context = TestSupport.launch().get()
        AdmonMediationSettings.setActivity(context)
        val database = MainAppDatabase(AndroidSqliteDriver(MainAppDatabase.Schema, context, "historic-trim-test.db"))
        val model = HistoricClientModel(database, SharedPreferencesSettings(context.getSharedPreferences("historic-trim-test", Context.MODE_PRIVATE)))
        // Starts 1000 seconds back, so all 101 seconds of the loop stay in the past.
        val first = MediationUtil.getCurrentTimestamp() - 1000

        model.updateImpressionLevelData(ImpressionData(2, 1, 1, 0.5, first, 0, "banner-android"))
        // The range is inclusive, giving 101 interstitial impressions. The count of 100 below
        // shows one was dropped, while the banner stored at the same second as the first
        // interstitial is still counted.
        for (second in first..first + 100) {
            model.updateImpressionLevelData(ImpressionData(1, 1, 1, 0.01, second, 0, "interstitial-android"))
        }
        assertEquals(100, model.getImpressionCount(1, -1, -1))
        assertEquals(1, model.getImpressionCount(2, -1, -1))
    }
}
