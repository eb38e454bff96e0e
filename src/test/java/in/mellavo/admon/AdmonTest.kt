package `in`.mellavo.admon

import `in`.mellavo.TestSupport
import `in`.mellavo.admon.unity.UnityAdmonConfig
import `in`.mellavo.admon.unity.UnityAdmonMediation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    fun unityDrivesInitialiseHealthEventsUid2InterstitialSoundRewardedVideoAppOpenDebuggerAndConsent() {
        assertTrue(game.events.toString(), game.events.any { it.startsWith("initialized {") })
        assertTrue(game.tracked.toString(), game.tracked.any { it.contains(":hard_launch:") })
        // The mediation config comes from the game's server and is kept for the next start.
        waitFor { game.tracked.contains("ad_tracking_max:health:config_downloaded:true:::") }
        assertTrue(java.io.File(AdmonMediationSettings.instance.activity!!.filesDir.parent, "Admon/33-staging-config.json").exists())
        assertTrue(TestSupport.printed(), TestSupport.printed().contains("Server GET config-host.example/misc_web_server/configs/staging/admon/tilematch/config.json"))

        val admon = UnityAdmonMediation.instance
        // Health tracking, on for this user, reports features, ad units and the config download.
        assertTrue(game.tracked.toString(), game.tracked.containsAll(listOf("ad_tracking_max:health:feature_eligibility:UIDIntegration:true::",
            "ad_tracking_max:health:mediation_adunits:INTERSTITIAL:interstitial-android::", "ad_tracking_max:health:config_downloaded:true:::")))
        admon.onAction("{\"action\":\"onScreenChange\",\"screen\":\"shop\",\"isPopup\":true}")
        assertEquals("shop", AdmonMediation.instance.applicationData.screen)
        admon.setPuzzleNum(7)
        admon.onAction("{\"action\":\"onPuzzleClear\",\"puzzle\":7,\"puzzleType\":\"daily\"}")
        assertEquals(8, AdmonMediation.instance.applicationData.puzzle)

        waitFor { admon.isInterstitialAvailable() && admon.isRewardedVideoAvailable() }
        // An ad opportunity in the game counts a view request on the loaded interstitial; a purchase reaches the history.
        admon.onAction("{\"action\":\"adOpportunity\",\"adType\":\"INTERSTITIAL\",\"coolDownStatus\":false}")
        waitFor { game.tracked.contains("ad_tracking_max:interstitial:game_view_request:shop::1:1") }
        assertTrue(game.tracked.toString(), game.tracked.contains("ad_tracking_max:interstitial:game_view_request:shop::1:1"))
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        admon.onAction("{\"action\":\"onPurchase\",\"purchaseAmount\":4.99,\"isSubscription\":false}")
        waitFor { historicalClient.getUserPayerStatus() }
        assertEquals(4.99, historicalClient.getTotalIapRevForUser(), 0.001)
        // The UID2 token made from the player's e-mail reaches AppLovin and InMobi with the ad requests.
        val token = `in`.mellavo.admon.feature.AndroidUIDIntegration.getToken()
        assertTrue(game.tracked.toString(), !token.isNullOrEmpty() && game.tracked.contains("ad_tracking_id:uid:generate_identity::success:NO_IDENTITY:"))
        assertEquals(token, com.applovin.sdk.AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).settings.extraParameters["uid2_token"])
        assertEquals(token, com.inmobi.sdk.InMobiSdk.getPublisherProvidedUnifiedId().getString("uidapi.com"))

        assertTrue(admon.showBanner())
        TestSupport.idle()
        val banner = AdmonMediationSettings.instance.activity!!.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            .let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<com.applovin.mediation.ads.MaxAdView>().firstOrNull() }
        assertEquals(android.view.View.VISIBLE, banner?.visibility)
        // The banner's first impression (CPM 0.8) sets its price ceiling: max(0.8 x 2.0, 0.8 x 1.0), raised to 2.0.
        assertTrue(game.tracked.toString(), game.tracked.any { it.startsWith("ad_tracking_max:banner:price_ceiling_set:2.0:0.8") })
        assertTrue(admon.hideBanner())
        TestSupport.idle()
        assertEquals(android.view.View.GONE, banner?.visibility)
        val audio = AdmonMediationSettings.instance.activity!!.getSystemService(android.media.AudioManager::class.java)!!
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0)
        assertTrue(admon.showInterstitial())
        // The impression is recorded off the main thread while the ad plays, as on a device.
        TestSupport.idle()
        Thread.sleep(1_000)
        TestSupport.idleFor(5_000)
        waitFor { game.events.contains("interstitial hidden") && game.tracked.contains("ad_tracking_max:interstitial:sound_tracking:end:100::") }
        assertTrue(game.events.toString(), game.events.containsAll(listOf("interstitial displayed", "interstitial hidden")))
        assertTrue(game.events.toString(), game.events.any { it.startsWith("revenue") })
        // Sound tracking reports the device volume as the ad starts and ends.
        assertTrue(game.tracked.toString(), game.tracked.containsAll(listOf(
            "ad_tracking_max:interstitial:sound_tracking:start:100::", "ad_tracking_max:interstitial:sound_tracking:end:100::")))

        assertTrue(admon.showRewardedVideo())
        // The grant rule reads the wall clock: the ad shows, plays for real seconds, then to its end.
        TestSupport.idle()
        Thread.sleep(5_100)
        TestSupport.idleFor(30_000)
        waitFor { game.events.any { it.startsWith("rewarded hidden") } }
        assertTrue(game.events.toString(), game.events.contains("rewarded hidden true"))
        // The rewarded video offers the meter popup for another one; taking it counts towards the day's limit.
        assertTrue(game.events.toString(), game.events.contains("rv after reward {\"rvAfterPopup\":true,\"rvAfterPopupType\":1}"))
        admon.onAction("{\"action\":\"onPopupDismissed\",\"popup\":\"rvAfterReward\",\"dismissAction\":\"w2e_trigger\"}")
        assertEquals(1, AdmonMediation.instance.mediation.mediationData.numW2eDoneFromPopupForDay)
        waitFor { historicalClient.getRecordCountForAdType(1) > 0 }
        assertEquals(1, historicalClient.getRecordCountForAdType(1))

        // Back from the rewarded ad's own screen no app-open ad shows; back from a minimize,
        // SurfacingAppOpen lets it show on resume.
        admon.onAppPause()
        admon.onAppResume(true)
        TestSupport.idle()
        assertTrue(game.tracked.toString(), game.tracked.none { it.contains("app_open_trigger") })
        admon.onAppPause()
        admon.onAppResume(true)
        TestSupport.idleFor(5_000)
        waitFor { game.tracked.any { it.contains(":app_open:app_open_trigger:shop@app_open:success:") } }
        assertTrue(game.tracked.toString(), game.tracked.any { it.contains(":app_open:app_open_trigger:shop@app_open:success:") })
        // Its view ends when it is hidden: back from its screen, a second minimize shows another.
        TestSupport.idleFor(5_000)
        repeat(2) { admon.onAppPause(); admon.onAppResume(true); TestSupport.idle() }
        TestSupport.idleFor(5_000)
        waitFor { game.events.count { it.startsWith("revenue APP_OPEN") } == 2 }
        assertEquals(game.events.toString(), 2, game.events.count { it.startsWith("revenue APP_OPEN") })

        // The mediation debugger opens in MAX for the user that admon set.
        admon.showMediationDebugger()
        assertEquals(listOf("mediation debugger: provider max, initialised true, user sync-1"),
            org.robolectric.shadows.ShadowLog.getLogsForTag("AppLovinSdk").map { it.msg })

        admon.revokeConsent()
        assertTrue(com.applovin.sdk.AppLovinPrivacySettings.isDoNotSell(AdmonMediationSettings.instance.activity))
        admon.grantConsent()
        assertTrue(com.applovin.sdk.AppLovinPrivacySettings.hasUserConsent(AdmonMediationSettings.instance.activity))
    }
}
