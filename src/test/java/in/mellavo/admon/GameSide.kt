/*
 * Answers the mediation code's config, feature and experiment queries with fixed values, and
 * records each callback the code makes so a test can check what reached the game. Listener
 * callbacks go into events, which also prints them. Counter tracking goes into tracked as one
 * colon-joined line per call. Both lists are CopyOnWriteArrayList, so a callback on another thread
 * can append while a test thread iterates. The class is open, so a test can subclass it and
 * override a single answer while keeping the rest.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.unity.UnityAdmonConfigProxy
import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners
import `in`.mellavo.admon.unity.callbacks.UnityMediationListeners
import java.util.concurrent.CopyOnWriteArrayList

/** The game's C# side: its config proxy and its listeners, printing and recording what they get. */
open class GameSide : UnityAdmonConfigProxy, UnityMediationListeners, UnityFeatureListeners, UnityAudioMediationListeners {
    /**
     * An anonymous subclass, so each add prints the entry with an "Admon listener" prefix before
     * storing it, and the console shows callbacks in arrival order.
     */
    val events = object : CopyOnWriteArrayList<String>() {
        override fun add(element: String): Boolean {
            println("Admon listener $element")
            return super.add(element)
        }
    }
    /**
     * Plain list with no printing, filled only by trackCounter.
     */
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
    override fun featureAppOpenEnabled() = true
    override fun featureAudioAdsEnabled() = false
    override fun featureRVAfterReward() = true
    override fun featureRVCachingEnabled() = false
    override fun featureRVCoolDownPayersEnabled() = false
    override fun featureReducedRewardedVideoEnabled() = false
    override fun featureLimitedAdTypesInit() = false
    override fun featureEarlyCohortEnabled() = false
    override fun featureDTBuildEnabled() = false
    override fun featureITCachingV3Enabled() = false
    override fun featureMultipleBannerCachingEnabled() = false
    override fun featurePriceCeilingBannerEnabled() = true
    override fun featureForceClose() = false
    override fun featureAdSurfacingBannerEnabled() = false
    override fun featureAdSurfacingInterstitialEnabled() = false
    override fun featureAdSurfacingVideoEnabled() = false
    override fun featureSoundTracking() = true
    override fun featureUIDIntegration() = true
    override fun featureSelectiveInitEnabled() = false
    override fun mediationBannerPlacementAtTop() = false
    override fun dtBuild() = false
    override fun dtBuildNumber() = 0
    /**
     * Variant 1 for the five listed keys and 0 for every other key.
     */
    override fun getExperimentVariant(key: String) =
        if (key in listOf("admon_appopen", "admon_uid_integration", "admon_sound_tracking", "admon_health_tracking", "admon_w2e_multi_bonus")) 1 else 0
    // App open after a minimize or from the shop, for payers and not, with no cool-downs.
    override fun getRuntime(key: String) = when (key) {
        "admon_appopen_var1" -> "1:-1:0:1_1:0:-1:actual_minimize,shop:0:0:-1_-1:0:1.0:0:1.0"
        // UID2 tokens for AppLovin and InMobi.
        "admon_uid_integration_var1", "admon_uid_integration_var2" -> "al_im"
        // After a reward, a meter popup offers another rewarded video, at most 3 a day, 2 puzzles apart.
        "aw2e_multi_bonus_var1", "aw2e_multi_bonus_var2" -> "3:0:1_1:7:2:3:0:1_1:3:0:0:0_0:1:1:2_3_5:1.5:1:1"
        // Banner variant 0 gets a price ceiling from its first impression on: twice the average CPM, at least 2.0.
        "ampcb_control" -> "{\"variants\":[1],\"minCPMCeil\":9.0}"
        "ampcb_var" -> "{\"variants\":[0],\"eligibleDayNum\":0,\"impressionBuckets\":[0],\"minBannerImpsFromEligibleDay\":{\"0\":1}," +
            "\"lastNumBannerImpsForCPMCalculation\":{\"0\":10},\"bannerCPMMultipliers\":{\"0\":{\"0.0\":[2.0,1.0]}}," +
            "\"priceFloorCPMMultipliers\":{\"0\":{\"0.0\":[0.5,1.0]}},\"cpmCeilRefreshPercentage\":10.0,\"minCPMCeil\":2.0}"
        else -> ""
    }
    /**
     * Joins the seven arguments in order with colons. For example, ("a", "b", "", "", "", "", "")
     * is stored as "a:b:::::".
     */
    override fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String) {
        tracked.add("$k:$p:$c:$o:$f:$g:$s")
    }
    /**
     * Does nothing, so exceptions the mediation code reports neither print nor fail a test.
     */
    override fun logException(e: Exception) {}
    override fun hasConsent() = true
    override fun gameId() = 33
    override fun syncId() = "sync-1"
    override fun trackingId() = "tr-1"
    override fun userHashParams() = "{}"
    /**
     * In seconds: 3 * 86400 = 259200 seconds before the current time. It is recomputed on every
     * call, so it moves with the clock.
     */
    override fun installTimestamp() = System.currentTimeMillis() / 1000 - 3 * 86400
    override fun purchaseTimestamp() = 0L
    override fun isSubscriber() = false
    override fun totalIAPAmount() = 0.0
    override fun walletBalance() = 100
    override fun applicationId() = "in.mellavo"
    override fun countryCode() = "us"
    override fun testMode() = true
    override fun amazonBuild() = false
    override fun userEmail() = "Tile.Player+game@gmail.com"

    /**
     * Each callback appends a short label, followed by its payload where it has one.
     */
    override fun onInitialized(data: String) { events.add("initialized $data") }
    override fun onInterstitialAdDisplayed() { events.add("interstitial displayed") }
    override fun onInterstitialAdHidden() { events.add("interstitial hidden") }
    override fun onRewardedVideoAdDisplayed() { events.add("rewarded displayed") }
    /**
     * The flag is appended as true or false.
     */
    override fun onRewardedVideoAdHidden(grantApproved: Boolean) { events.add("rewarded hidden $grantApproved") }
    override fun rvAfterRewardData(data: String) { events.add("rv after reward $data") }
    override fun rvCoolDownPayersData(data: String) { events.add("rv cool-down $data") }
    override fun onAudioAdDisplayed() { events.add("audio displayed") }
    override fun onAudioAdClosed() { events.add("audio closed") }
    /**
     * Of the six arguments, only adName and revenue are kept.
     */
    override fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String, networkPlacement: String, revenue: String, formatLabel: String) {
        events.add("revenue $adName $revenue")
    }
}

