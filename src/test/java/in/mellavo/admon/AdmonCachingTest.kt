package `in`.mellavo.admon

import `in`.mellavo.TestSupport
import `in`.mellavo.admon.unity.UnityAdmonConfig
import `in`.mellavo.admon.unity.UnityAdmonMediation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The game with interstitial caching v3, multiple banners with price ceiling and floor, Amazon bids
 * for rewarded videos, rewarded video caching and reduced rewarded video on. Runs in a JVM of its own (see the pom), since admon is one per process.
 */
@RunWith(RobolectricTestRunner::class)
class AdmonCachingTest {
    private val game = object : GameSide() {
        override fun featureAppOpenEnabled() = false
        override fun featureUIDIntegration() = false
        override fun featureITCachingV3Enabled() = true
        override fun featureMultipleBannerCachingEnabled() = true
        override fun featureReducedRewardedVideoEnabled() = true
        override fun featurePriceCeilingBannerEnabled() = true
        override fun featureRVCachingEnabled() = true
        override fun getExperimentVariant(key: String) = if (key in listOf("admon_w2e_multi_deinit", "admon_w2e_caching")) 1 else 0
        override fun getRuntime(key: String) = when (key) {
            // Interstitial units may serve rewarded videos; the first video unit reloads after another serves.
            "arvc_var1", "arvc_var2" -> "0:1:1"
            // Video variant 0 takes Amazon's bids.
            "aapsev_rv" -> "0"
            // Devices of up to 3000 MB load no rewarded backfill.
            "admon_w2e_multi_deinit" -> "3000"
            // Variant 0: up to two banners, each loaded in turn and reloaded a second after it shows,
            // with the floor while no other unit is loaded.
            "admon_multiple_banner_cont" -> "1:0:-1:2:10:1:0:1.0:1_1"
            "admon_multiple_banner_var" -> "0:0:-1:2:10:1:0:1.0:1_1"
            // From the first banner impression (CPM 0.8) on: a ceiling of 1.25 and a floor of twice the average CPM.
            "ampcb_control" -> "{\"variants\":[1]}"
            "ampcb_var" -> "{\"variants\":[0],\"eligibleDayNum\":0,\"impressionBuckets\":[0],\"minBannerImpsFromEligibleDay\":{\"0\":1}," +
                "\"lastNumBannerImpsForCPMCalculation\":{\"0\":10},\"bannerCPMMultipliers\":{\"0\":{\"0.0\":[1.25,1.0]}}," +
                "\"priceFloorCPMMultipliers\":{\"0\":{\"0.0\":[2.0,2.0]}},\"cpmCeilRefreshPercentage\":10.0,\"maxCPMFloor\":5.0}"
            // Variant 0: two interstitial units, the second a second after the first; rewarded
            // videos join the interstitials at their full CPM.
            "admon_caching_inter_set1", "admon_caching_inter_set2", "admon_caching_inter_set3" ->
                "0:de:0_0:0_0:-1_-1:5_5:1.0_1.0:-1_-1:0:1.0:1.0:1.0::0:0:0:-1:0:0:2:1"
            else -> ""
        }
    }

    private fun waitFor(done: () -> Boolean) = TestSupport.waitFor { done() }

    @Test
    fun cachedUnitsLoadTogetherBannerBidsTakeFloorThenCeilingAndTheBestPaidPlacementServesEachAdType() {
        stubserver.GameServers.start()
        val activity = TestSupport.launch().get()
        java.io.File(activity.filesDir.parent, "Admon").mkdirs()
        java.io.File(activity.filesDir.parent, "Admon/33-staging-config.json").writeText(
            java.io.File("stubs/stubserver/mediation-config.json").readText()
                .replace("\"d\": [\"banner-android\"]", "\"d\": [\"banner-android\", \"banner-2-android\"]")
                .replace("\"it\": [\"interstitial-android\"]", "\"it\": [\"interstitial-android\", \"interstitial-2-android\"]"))
        // A 2 GB device.
        shadowOf(activity.getSystemService(android.app.ActivityManager::class.java))
            .setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { totalMem = 2048L * 1048576 })
        AdmonMediationSettings.setActivity(activity)
        val admon = UnityAdmonMediation.instance
        admon.setCallbacks(game, game, game)
        admon.initialize(UnityAdmonConfig(game))
        waitFor { game.events.any { it.startsWith("initialized") } && admon.isInterstitialAvailable() && admon.isRewardedVideoAvailable() }
        // Both interstitial units load; the second banner unit waits its 30 s, so one banner unit shows.
        val secondLoaded = { game.tracked.any { it.startsWith("ad_tracking_max:multiple_interstitials:load:") && it.contains(":interstitial-2-android@interstitial_1@") } }
        waitFor(secondLoaded)
        assertTrue(game.tracked.toString(), secondLoaded())
        assertTrue(game.tracked.toString(), game.tracked.any { it.startsWith("ad_tracking_max:multiple_banners:ad_unit_init:2@1:success:") })
        // The first rewarded video unit loads on Amazon's bid.
        assertTrue(game.tracked.toString(), game.tracked.any { it.startsWith("ad_tracking_max:w2e:load:") && it.contains(":APS@14.000000:video-1-android@") })
        // Reduced rewarded video: one video unit and no backfill on this device.
        assertTrue(game.tracked.toString(), game.tracked.none { it.contains(":rv-backfill-android@") || it.contains(":video-2-android@") })

        assertTrue(admon.showBanner())
        TestSupport.idle()
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        val banners = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<com.applovin.mediation.ads.MaxAdView>()
        assertEquals(listOf("banner-android"), banners.filter { it.visibility == android.view.View.VISIBLE }.map { it.adUnitId })
        // It reloads a second after each show. From its fifth impression on, the floor (twice the
        // CPM at the 10th percentile) is above the network's bid of 0.8: no fill. The retry, 2 s
        // later, asks with the ceiling instead, and fills.
        val failed = { game.tracked.any { it.startsWith("ad_tracking_max:banner:load_fail:") } }
        TestSupport.waitFor(30_000) { failed() }
        assertTrue(game.tracked.toString(), game.tracked.contains("ad_tracking_max:multiple_banners:pcf_set:0@1:@1.0666666666666667::banner-android@banner_0"))
        val retried = { game.tracked.dropWhile { !it.startsWith("ad_tracking_max:banner:load_fail:") }.firstOrNull { it.contains(":pcf_set:") } }
        Thread.sleep(1_000)
        TestSupport.idle()
        assertEquals(null, retried())
        waitFor { retried() != null }
        assertEquals("ad_tracking_max:multiple_banners:pcf_set:0@1:1.0@::banner-android@banner_0", retried())

        // A rewarded video (CPM 14) outbids the interstitials (CPM 9), so it plays as the interstitial.
        assertTrue(admon.showInterstitial())
        TestSupport.idle()
        waitFor { game.events.any { it.startsWith("revenue VIDEO_1") } }
        assertTrue(game.events.toString(), game.events.containsAll(listOf("interstitial displayed", "revenue VIDEO_1 0.014000000000")))
        // With the only video unit spent, RV caching serves the rewarded video from an interstitial
        // unit and reloads the video unit, which serves the next one.
        assertTrue(admon.showRewardedVideo())
        TestSupport.idle()
        waitFor { game.events.contains("revenue interstitial_0 0.009000000000") }
        assertTrue(game.events.toString(), game.events.containsAll(listOf("rewarded displayed", "revenue interstitial_0 0.009000000000")))
        waitFor { admon.isRewardedVideoAvailable() }
        assertTrue(admon.showRewardedVideo())
        TestSupport.idle()
        waitFor { game.events.count { it == "revenue VIDEO_1 0.014000000000" } == 2 }
        assertEquals(2, game.events.count { it == "revenue VIDEO_1 0.014000000000" })
    }
}
