package `in`.mellavo.admon

import `in`.mellavo.AppActivity
import `in`.mellavo.TestSupport
import `in`.mellavo.admon.unity.UnityAdmonConfig
import `in`.mellavo.admon.unity.UnityAdmonMediation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The game with audio ads, force close and limited ad types on, for a user whom the last session
 * left in crash phase 2. Runs in a JVM of its own (see the pom), since admon is one per process.
 */
@RunWith(RobolectricTestRunner::class)
class AdmonFeaturesTest {
    private val game = object : GameSide() {
        override fun featureAppOpenEnabled() = false
        override fun featureUIDIntegration() = false
        override fun featureAudioAdsEnabled() = true
        override fun featureForceClose() = true
        override fun featureLimitedAdTypesInit() = true
        override fun featureRVCoolDownPayersEnabled() = true
        override fun featureEarlyCohortEnabled() = true
        // A payer whose last purchase was 10 days ago.
        override fun totalIAPAmount() = 4.99
        override fun purchaseTimestamp() = System.currentTimeMillis() / 1000 - 10 * 86400
        override fun getExperimentVariant(key: String) = if (key in listOf("admon_audio_surfacing", "admon_audio_mediation",
            "admon_inter_force_close", "admon_limited_ad_types_init", "admon_payer_rv_cooldown")) 1 else 0
        override fun getRuntime(key: String) = when (key) {
            // UI variant 1, no countdown, a gap of one puzzle after an audio ad, one ad a puzzle, no
            // cool-downs, payers and not, sound switch on, detailed tracking.
            "admon_audio_surfacing_var1" -> "1:0:1:1:0:0_0_0:0_0_0:1_1:0_0:1:0:-1:1"
            // Odeeo's CPM as its SDK gives it; above 50% volume AudioMob plays if it beats 3.0.
            "admon_audio_mediation_var1" -> "1:1.0:3.0:0:0:0:0:50:1_1_0"
            // Interstitials of the networks the downloaded list marks are closed after 2 s.
            "admon_force_close_inter_set1", "admon_force_close_inter_set2" -> "1:1_1:0:2:listed"
            "admon_limited_ad_types_init_var1", "admon_limited_ad_types_init_var2" -> "7:2_1_1_1:30:1:3_3_3_3:5_5_5_5:0:1"
            "admon_limited_ad_types_init_country_var1", "admon_limited_ad_types_init_country_var2" -> "7:2_1_1_1:30:1:3_3_3_3:5_5_5_5:0:1:de_us"
            // Purchase-day buckets 0-7, 8-14, 15-30 and later: base caps, caps for a payer score below
            // the threshold (asked of the game's server), additional caps and rewards.
            "admon_payer_rv_cooldown_var1", "admon_payer_rv_cooldown_var2" -> "1:1:1:0_7_14_30:0_2_3_4:1_3_5_7:0.9_0.8_0.7_0.6:0_1_2_2:5_10_15_15:0.0"
            // Users up to calendar day 7 are the early cohort in every variant 0.
            "amec" -> "7:0:0:0"
            else -> ""
        }
    }

    private fun waitFor(done: () -> Boolean) = TestSupport.waitFor { done() }

    /** Audio ads are checked on a real 10 s timer: waits through up to three of its ticks. */
    private fun waitForTicks(done: () -> Boolean) = TestSupport.waitFor(30_000) { done() }

    @Test
    fun crashPhaseLimitsAdTypesStuckInterstitialIsForceClosedAudioAdChosenByCpmAndVolume() {
        stubserver.GameServers.start()
        val activity = TestSupport.launch().get()
        java.io.File(activity.filesDir.parent, "Admon").mkdirs()
        java.io.File(activity.filesDir.parent, "Admon/33-ApplicationData.json")
            .writeText("{\"currentPhase\":3,\"previousPhase\":2,\"phaseLogicToRun\":1}")
        // The Flutter app's history left yesterday as an active day, without crashes.
        val yesterday = `in`.mellavo.admon.util.MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        java.io.File(activity.filesDir.parent, "Admon/33-historic_client.json").writeText("{\"puzzlesPerDau\":{\"$yesterday\":[1,60]}}")
        // The config kept from the last session gives the early cohort its own interstitial unit.
        java.io.File(activity.filesDir.parent, "Admon/33-staging-config.json").writeText(
            java.io.File("stubs/stubserver/mediation-config.json").readText().replace("\"order\": \"0\", \"buildNum\": 0, \"d\": {", "\"order\": \"ec\", \"buildNum\": 0, \"ec\": {\"it\": [\"interstitial-ec\"]}, \"d\": {"))
        AdmonMediationSettings.setActivity(activity)
        AdmonMediationSettings.setActivityClass(AppActivity::class.java)
        val admon = UnityAdmonMediation.instance
        admon.setCallbacks(game, game, game)
        admon.initialize(UnityAdmonConfig(game))
        waitFor { game.events.any { it.startsWith("initialized") } && admon.isInterstitialAvailable() }

        // Phase 3 holds with no crash in its revert window: no banner units, one interstitial unit.
        assertTrue(game.tracked.toString(), game.tracked.containsAll(listOf("ad_crashes_bounce:flow_logic:selective_de_init:default_phase:::3@@2",
            "ad_crashes_bounce:banner:selective_de_init:0@0:0@0:1@0:3@@2", "ad_crashes_bounce:interstitial:selective_de_init:0@0:1@0:0@0:3@@2")))
        assertFalse(admon.showBanner())
        // The 10 days since the purchase fall in the second bucket; the server's score for this payer
        // (0.0) is below its threshold (0.8), so the score's cap (3) is used over the base cap (2).
        waitFor { game.events.any { it.startsWith("rv cool-down") } }
        assertTrue(game.events.toString(), game.events.contains("rv cool-down {\"incrementCapsUsed\":3,\"additionalCapsUsed\":1,\"additionalRewardUsed\":10}"))
        assertTrue(game.tracked.toString(), game.tracked.any { it.contains(":interstitial-ec@") })

        // The interstitial's network is on the downloaded list: with the game paused behind it,
        // force close brings the game back after 2 s.
        assertTrue(admon.showInterstitial())
        TestSupport.idle()
        admon.onAppPause()
        Thread.sleep(1_000)
        val app = shadowOf(activity.application)
        assertNull(app.peekNextStartedActivity())
        waitFor { app.peekNextStartedActivity() != null }
        assertEquals(AppActivity::class.java.name, app.nextStartedActivity?.component?.className)
        admon.onAppResume(true)
        TestSupport.idleFor(5_000)

        // Above 50% volume AudioMob (CPM 8) beats the lower of Odeeo's CPM (10) and the floor (3).
        val audio = activity.getSystemService(android.media.AudioManager::class.java)!!
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0)
        admon.setPuzzleNum(3)
        admon.onAction("{\"action\":\"onScreenChange\",\"screen\":\"game\",\"isPopup\":false}")
        val audioMobPlayed = { game.tracked.any { it.startsWith("ad_tracking_audio:audio:view:game@3::audiomob:") } }
        waitForTicks { game.events.contains("audio displayed") && audioMobPlayed() }
        assertTrue(game.tracked.toString(), game.tracked.contains("ad_tracking_audio:audio:show_audio_cpm:true@true:100:odeeo@audiomob:10.0@8.0"))
        assertTrue(game.tracked.toString(), audioMobPlayed())
        // The ad plays for real seconds, then to its end.
        Thread.sleep(5_500)
        TestSupport.idleFor(15_000)
        waitFor { game.events.contains("audio closed") }
        // One audio ad a puzzle: the next check is refused for the seen limit (condition 6).
        val refused = "ad_tracking_audio:audio:ad_trigger_detailed"
        waitForTicks { game.tracked.any { it.startsWith(refused) } }
        assertEquals("$refused:game.3:fail:0_0_0_0_0_0_1_0_0_0_0_0:0_0_0_0_0_0_1_0_0_0_0_0", game.tracked.last { it.startsWith(refused) })
        // After that puzzle, a gap of one more puzzle (condition 3).
        admon.onAction("{\"action\":\"onPuzzleClear\",\"puzzle\":3,\"puzzleType\":\"daily\"}")
        waitForTicks { game.tracked.count { it.startsWith(refused) } > 1 }
        assertEquals("$refused:game.4:fail:0_0_0_1_0_0_0_0_0_0_0_0:0_0_0_1_0_0_0_0_0_0_0_0", game.tracked.last { it.startsWith(refused) })
        // Then, at or below 50% volume, Odeeo plays whatever AudioMob bids.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0)
        admon.onAction("{\"action\":\"onPuzzleClear\",\"puzzle\":4,\"puzzleType\":\"daily\"}")
        val odeeoPlayed = { game.tracked.any { it.startsWith("ad_tracking_audio:audio:view:game@5::odeeo:") } }
        waitForTicks { game.events.count { it == "audio displayed" } > 1 && odeeoPlayed() }
        assertTrue(game.tracked.toString(), odeeoPlayed())

        // Limited ad types count crash days, the active days with a crash: for a user in phase 0,
        // three crashes today are one day, below the diff of 2; a crash yesterday too moves them up.
        val limited = AdmonMediation.instance.featureController.limitedAdTypesInit
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        AdmonMediation.instance.applicationData.setCurrentPhase(0)
        AdmonMediation.instance.applicationData.setPhaseLogicToRun(-1)
        historicalClient.updateCrashesData((yesterday + 86400 + 3600).toInt(), 3)
        limited.initialize()
        assertEquals(0, limited.currentPhase)
        assertEquals("3@1", limited.getTrackO())
        historicalClient.updateCrashesData((yesterday + 3600).toInt(), 1)
        limited.initialize()
        assertEquals(1, limited.currentPhase)
        // An entry whose country whitelist is empty is for every country.
        assertTrue(`in`.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInitRuntime().loadRuntime("7:2_1_1_1:30:1:3_3_3_3:5_5_5_5:0:1:"))
    }
}
