/*
 * Tests two admon data classes without starting mediation. ApplicationData counts sessions across
 * two instances: what one saves on pause, the next reads on initialize. MaxConfig parses the stub
 * server's mediation config into ad units for each ad type and user type.
 */
package `in`.mellavo.admon

import `in`.mellavo.TestSupport
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.mediation.config.model.MaxConfig
import `in`.mellavo.admon.unity.UnityAdmonConfig
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmonDataTest {
    @Test
    fun sessionsOfADayAndTheLastSessionsRewardedVideosAreCounted() {
        AdmonMediationSettings.setActivity(TestSupport.launch().get())
        // ApplicationData is only built after admon has an activity and a config.
        AdmonMediation.instance.admonConfig = UnityAdmonConfig(GameSide())

        val first = ApplicationData()
        first.initialize()
        assertTrue(first.firstSessionOfTheDay)
        assertEquals(1, first.sessionNumOfTheDay)
        assertEquals(4, first.calendarDay)
        assertFalse(first.payerStatus)
        first.incrementSessionRVWatched()
        first.onRewardedVideoCoinGranted(Json.parseToJsonElement("{\"coins\":25}").jsonObject)
        // Pausing saves the session, so a fresh instance sees a second session on the same day,
        // one rewarded video and 25 granted coins.
        first.onAppPause()

        val next = ApplicationData()
        next.initialize()
        assertFalse(next.firstSessionOfTheDay)
        assertEquals(2, next.sessionNumOfTheDay)
        assertEquals(1, next.prevSessionRVWatched)
        assertEquals(25, next.prevSessionCoinGranted)
    }

    @Test
    fun theServedMediationConfigGivesEachAdTypeItsUnitsPerUserType() {
        val served = Json.parseToJsonElement(File("stubs/stubserver/mediation-config.json").readText()).jsonObject
        val config = MaxConfig()
        // Only the first entry of the maxAds array is parsed.
        config.parseJson(served["maxAds"]!!.jsonArray[0].jsonObject)
        assertEquals(listOf("banner-android"), config.bannerConfig.getDefaultConfig(0))
        assertEquals(listOf("interstitial-android"), config.interstitialConfig.getItDefaultConfig(0))
        assertEquals(listOf("rv-backfill-android"), config.interstitialConfig.getRvbDefaultConfig(0))
        assertEquals(listOf("video-1-android", "video-2-android"), config.videoConfig.getDefaultConfig(0))
        assertEquals(0, config.appOpenConfig.getBuildNum(0))
        // User type 0 has no price ceiling entry, so the result is null; user type 1 has no banner
        // build number, so the result is -1.
        assertEquals(null, config.bannerConfig.getPriceCeilingConfig(0))
        assertEquals(-1, config.bannerConfig.getBuildNum(1))
    }
}
