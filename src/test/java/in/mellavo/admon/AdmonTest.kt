package `in`.mellavo.admon

import `in`.mellavo.TestSupport
import `in`.mellavo.admon.unity.UnityAdmonConfig
import `in`.mellavo.admon.unity.UnityAdmonConfigProxy
import `in`.mellavo.admon.unity.UnityAdmonMediation
import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners
import `in`.mellavo.admon.unity.callbacks.UnityMediationListeners
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game's C# side: its config proxy and its listeners, recording what they get. */
class GameSide : UnityAdmonConfigProxy, UnityMediationListeners, UnityFeatureListeners, UnityAudioMediationListeners {
    val events = CopyOnWriteArrayList<String>()
    val tracked = CopyOnWriteArrayList<String>()
    override fun getGameStatusToShowAppOpen() = true
    override fun getAudioTriggerScreens() = arrayOf("game")
    override fun getAudioContinueScreens() = arrayOf<String>()
    override fun getAudioDiscontinuePopups() = arrayOf<String>()
    override fun getVideoLimit() = 10
    override fun mediationAppOpenEnabled() = true
    override fun mediationBannerEnabled() = true
    override fun mediationInterstitialEnabled() = true
    override fun mediationRewardedVideoEnabled() = true
    override fun featureAppOpenEnabled() = false
    override fun featureAudioAdsEnabled() = false
    override fun featureRVAfterReward() = false
    override fun featureRVCachingEnabled() = false
    override fun featureRVCoolDownPayersEnabled() = false
    override fun featureReducedRewardedVideoEnabled() = false
    override fun featureLimitedAdTypesInit() = false
    override fun featureEarlyCohortEnabled() = false
    override fun featureDTBuildEnabled() = false
    override fun featureITCachingV3Enabled() = false
    override fun featureMultipleBannerCachingEnabled() = false
    override fun featurePriceCeilingBannerEnabled() = false
    override fun featureForceClose() = false
    override fun featureAdSurfacingBannerEnabled() = false
    override fun featureAdSurfacingInterstitialEnabled() = false
    override fun featureAdSurfacingVideoEnabled() = false
    override fun featureSoundTracking() = false
    override fun featureUIDIntegration() = false
    override fun featureSelectiveInitEnabled() = false
    override fun mediationBannerPlacementAtTop() = false
    override fun dtBuild() = false
    override fun dtBuildNumber() = 0
    override fun getExperimentVariant(key: String) = 0
    override fun getRuntime(key: String) = ""
    override fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String) {
        tracked.add("$k:$p:$c:$o:$f:$g:$s")
    }
    override fun logException(e: Exception) {}
    override fun hasConsent() = true
    override fun gameId() = 33
    override fun syncId() = "sync-1"
    override fun trackingId() = "tr-1"
    override fun userHashParams() = "{}"
    override fun installTimestamp() = System.currentTimeMillis() / 1000 - 3 * 86400
    override fun purchaseTimestamp() = 0L
    override fun isSubscriber() = false
    override fun totalIAPAmount() = 0.0
    override fun walletBalance() = 100
    override fun applicationId() = "in.mellavo"
    override fun countryCode() = "us"
    override fun testMode() = true
    override fun amazonBuild() = false
    override fun userEmail() = ""

    override fun onInitialized(data: String) { events.add("initialized $data") }
    override fun onInterstitialAdDisplayed() { events.add("interstitial displayed") }
    override fun onInterstitialAdHidden() { events.add("interstitial hidden") }
    override fun onRewardedVideoAdDisplayed() { events.add("rewarded displayed") }
    override fun onRewardedVideoAdHidden(grantApproved: Boolean) { events.add("rewarded hidden $grantApproved") }
    override fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String, networkPlacement: String, revenue: String, formatLabel: String) {
        events.add("revenue $adName $revenue")
    }
}

@RunWith(RobolectricTestRunner::class)
class AdmonTest {
    companion object {
        val game = GameSide()
    }

    private fun waitFor(done: () -> Boolean) = TestSupport.waitFor { done() }

    @Before
    fun startAdmonAsTheGameDoes() {
        stubserver.GameServers.start()
        val activity = TestSupport.launch().get()
        AdmonMediationSettings.setActivity(activity)
        UnityAdmonMediation.instance.setCallbacks(game, game, game)
        if (!AdmonMediation.instance.isInitialized) {
            UnityAdmonMediation.instance.initialize(UnityAdmonConfig(game))
        }
        waitFor { game.events.any { it.startsWith("initialized") } }
    }

    /**
     * Admon is one per process, as in the game: Unity's calls in the order the game makes them.
     */
    @Test
    fun unityDrivesInitialiseEventsInterstitialRewardedVideoAndConsent() {
        assertTrue(game.events.toString(), game.events.any { it.startsWith("initialized {") })
        assertTrue(game.tracked.toString(), game.tracked.any { it.contains(":hard_launch:") })
        // The mediation config comes from the game's server and is kept for the next start.
        waitFor { java.io.File(AdmonMediationSettings.instance.activity!!.filesDir.parent, "Admon/33-staging-config.json").exists() }
        assertTrue(TestSupport.printed(), TestSupport.printed().contains("Server GET config-host.example/misc_web_server/configs/staging/admon/tilematch/config.json"))

        val admon = UnityAdmonMediation.instance
        admon.onAction("{\"action\":\"onScreenChange\",\"screen\":\"shop\",\"isPopup\":true}")
        assertEquals("shop", AdmonMediation.instance.applicationData.screen)
        admon.setPuzzleNum(7)
        admon.onAction("{\"action\":\"onPuzzleClear\",\"puzzle\":7,\"puzzleType\":\"daily\"}")
        assertEquals(8, AdmonMediation.instance.applicationData.puzzle)

        waitFor { admon.isInterstitialAvailable() && admon.isRewardedVideoAvailable() }
        assertTrue(admon.showInterstitial())
        TestSupport.idleFor(5_000)
        waitFor { game.events.contains("interstitial hidden") }
        assertTrue(game.events.toString(), game.events.containsAll(listOf("interstitial displayed", "interstitial hidden")))
        assertTrue(game.events.toString(), game.events.any { it.startsWith("revenue") })

        assertTrue(admon.showRewardedVideo())
        // The grant rule reads the wall clock: the ad shows, plays for real seconds, then to its end.
        TestSupport.idle()
        Thread.sleep(5_100)
        TestSupport.idleFor(30_000)
        waitFor { game.events.any { it.startsWith("rewarded hidden") } }
        assertTrue(game.events.toString(), game.events.contains("rewarded hidden true"))
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        waitFor { historicalClient.getRecordCountForAdType(1) > 0 }
        assertEquals(1, historicalClient.getRecordCountForAdType(1))

        admon.revokeConsent()
        assertTrue(com.applovin.sdk.AppLovinPrivacySettings.isDoNotSell(AdmonMediationSettings.instance.activity))
        admon.grantConsent()
        assertTrue(com.applovin.sdk.AppLovinPrivacySettings.hasUserConsent(AdmonMediationSettings.instance.activity))
    }
}
