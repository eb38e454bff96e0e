/*
 * Routes interstitial calls to one of two back ends. On every call the controller reads whether
 * the itCachingV3 feature of the MaxController is enabled: if so it uses MaxMultipleInterstitials,
 * otherwise MaxInterstitials. The constructor builds both back ends, but show, isAvailable and
 * reload do nothing until initialize has run with interstitial mediation enabled. Ad lifecycle
 * callbacks arrive here and are forwarded the same way, and handling a hidden ad also asks
 * MaxController to check and reload. In single-unit mode, the fixed name INTERSTITIAL answers the
 * placement lists and lookups that multiple mode takes from its back end.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial.MaxMultipleInterstitials
import `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial.MaxInterstitials
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger

import java.util.Locale

class InterstitialController(maxController: MaxController) {
    /**
     * Set only at the end of initialize. It stays false when interstitial mediation is disabled,
     * and then the show, isAvailable and reload guards fail.
     */
    private var isInitialized = false
    /**
     * Source of the feature flag read by every routing method. Because the flag is read again on
     * each call, the back end used later is whichever one the flag selects at that moment.
     */
    private val _maxController: MaxController
    private val maxInterstitials: MaxInterstitials
    private val maxMultipleInterstitials: MaxMultipleInterstitials

    init {
        _maxController = maxController
        maxInterstitials = MaxInterstitials(maxController)
        maxMultipleInterstitials = MaxMultipleInterstitials(maxController)
    }

    fun initialize() {
        // Reports integration state to MediationHealth before the enabled check, so the report
        // runs even when interstitials are disabled.
        MediationHealth.checkIntegration("INTERSTITIAL", AdmonMediation.instance.admonConfig.mediationInterstitialEnabled())
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) return
        // Only one back end is initialized. The other stays constructed but uninitialized.
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.initialize()
        } else maxInterstitials.initialize()
        isInitialized = true
    }

    /**
     * Does nothing when interstitial mediation is disabled. Unlike show, it does not require
     * initialize to have run.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) return
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.updateAdUnit(placementName, adUnitIds)
        } else maxInterstitials.updateAdUnit(placementName, adUnitIds)
    }

    val nameToAdUnitMap: HashMap<String, InterstitialAdUnit>
        get() {
            if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
                return maxMultipleInterstitials.getNameToAdUnitMap()
            }
            // The single-unit back end may yield null. An empty map is substituted so callers
            // always get a map.
            return maxInterstitials.nameToAdUnitMap ?: HashMap()
        }

    /**
     * Returns null when the active back end has no unit with this id.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.getAdUnitForAdUnitId(adUnitId)
        } else maxInterstitials.getAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            return maxMultipleInterstitials.getNameForAdUnitId(adUnitId)
        }
        return maxInterstitials.getNameForAdUnitId(adUnitId)
    }

    /**
     * Has no enabled or initialization check, so it writes into the active back end's map at any
     * time.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.updateNameToAdUnitMap(name, adUnit)
        } else maxInterstitials.updateNameToAdUnitMap(name, adUnit)
    }

    fun show(placement: String): Boolean {
        // Logs and returns false when initialize has not completed. Otherwise it returns whatever
        // the active back end reports.
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "InterstitialController: show: Interstitial not initialized")
            return false
        }
        return if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) maxMultipleInterstitials.show(placement) else maxInterstitials.show(placement)
    }

    fun isAvailable(placement: String): Boolean {
        // Same guard as show: false before initialize.
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "InterstitialController: isAvailable: Interstitial not initialized")
            return false
        }
        return if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) maxMultipleInterstitials.isAvailable(placement) else maxInterstitials.isAvailable(placement)
    }

    fun reload(placement: String) {
        // Before initialize, logs and returns without asking any back end to reload.
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "InterstitialController: reload: Interstitial not initialized")
            return
        }
        if (_maxController.maxFeatureControllerInstance.itCachingV3
                .isFeatureEnabled
        ) maxMultipleInterstitials.reload(placement) else maxInterstitials.reload(placement)
    }

    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.setInterpretedAdType(placementName, interpretedAdType)
        } else maxInterstitials.setInterpretedAdType(placementName, interpretedAdType)
    }

    fun resetInterpretedAdType() {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.resetInterpretedAdType()
        } else maxInterstitials.resetInterpretedAdType()
    }

    val isPlacementPlaying: Boolean
        get() = if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.isPlacementPlaying
        } else maxInterstitials.isPlacementPlaying

    val interstitialPlacementNames: List<String>
        get() {
            // In single mode the list is always just INTERSTITIAL. In multiple mode the back end's
            // initializedPlacementNames are copied into this new list.
            val interstitialPlacementNames = ArrayList<String>()
            if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
                interstitialPlacementNames.addAll(maxMultipleInterstitials.initializedPlacementNames)
            } else {
                interstitialPlacementNames.add("INTERSTITIAL")
            }
            return interstitialPlacementNames
        }

    /**
     * In multiple mode the string comes from the back end. In single mode it is IT- followed by
     * the INTERSTITIAL unit's revenue times 1000. For example, revenue 0.5 gives IT-500.0, and a
     * missing unit gives IT-0.0.
     */
    fun getCPMDataForAllAdUnits(): String {
        var cpmDataWithPrefix = ""
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            cpmDataWithPrefix = maxMultipleInterstitials.getCPMDataForAllAdUnits()
        } else {
            val adUnit = maxInterstitials.getAdUnitForName("INTERSTITIAL")
            val cpmData = if (adUnit != null) adUnit.revenue * 1000 else 0.0
            cpmDataWithPrefix = "IT-$cpmData"
        }
        return cpmDataWithPrefix
    }

    val rewardedVideoPlacementNames: List<String?>
        get() {
            // The first element is the back end's firstInterstitialName in multiple mode, which
            // may be null, or INTERSTITIAL in single mode.
            val rewardedVideoPlacementNames = ArrayList<String?>()
            if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
                rewardedVideoPlacementNames.add(maxMultipleInterstitials.firstInterstitialName)
                // if multiple interstitials is enabled, create dynamic placements for configured ids
                if (_maxController.maxFeatureControllerInstance.itCachingV3.isMultipleInterstitialsEnabled) {
                    val itInclusionSwitch =
                        AdmonMediation.instance.featureController.rvCaching.itInclusionSwitch
                    // Index i of itInclusionSwitch maps to the placement interstitial_(i+1). A
                    // placement is added only if its switch is 1 and the back end has a unit with
                    // that name. For example, switches [1,0,1] with units interstitial_1 and
                    // interstitial_3 add those two and skip interstitial_2.
                    for (i in itInclusionSwitch.indices) {
                        val dynamicPlacementName =
                            "INTERSTITIAL".lowercase(Locale.ROOT) + "_" + (i + 1)
                        if (itInclusionSwitch[i] == 1 && maxMultipleInterstitials.getAdUnitForName(
                                dynamicPlacementName
                            ) != null
                        ) {
                            rewardedVideoPlacementNames.add(dynamicPlacementName)
                        }
                    }
                }
            } else {
                rewardedVideoPlacementNames.add("INTERSTITIAL")
            }
            return rewardedVideoPlacementNames
        }

    val appOpenPlacementNames: List<String?>
        get() {
            // Always holds exactly one element: the first interstitial name (possibly null) in
            // multiple mode, or INTERSTITIAL in single mode.
            val appOpenPlacementNames = ArrayList<String?>()
            if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
                appOpenPlacementNames.add(maxMultipleInterstitials.firstInterstitialName)
            } else {
                appOpenPlacementNames.add("INTERSTITIAL")
            }
            return appOpenPlacementNames
        }

    val loadedAdUnitCount: Int
        get() {
            if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
                return maxMultipleInterstitials.getNumberOfAdUnitsLoaded()
            } else {
                if (maxInterstitials.isAvailable("INTERSTITIAL")) return 1
            }
            return 0
        }

    fun getMaxLoadedCpmCount(): Double {
        val cpm: Double
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            cpm = maxMultipleInterstitials.getMaxLoadedCpmCount()
        } else {
            // In single mode a value is returned only when INTERSTITIAL is available and its unit
            // is found. For example, revenue 0.5 gives 500.0, and every other case gives 0.0.
            if (maxInterstitials.isAvailable("INTERSTITIAL")) {
                val adUnit = maxInterstitials.getAdUnitForName("INTERSTITIAL")
                if (adUnit != null) return adUnit.revenue * 1000
            }
            cpm = 0.0
        }
        return cpm
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdLoaded(ad)
        } else {
            maxInterstitials.onAdLoaded(ad)
        }
    }

    /**
     * waterfallName is passed only to the single-unit back end. The multiple back end receives
     * just the ad unit id and the error.
     */
    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdLoadFailed(adUnitId, error)
        } else {
            maxInterstitials.onAdLoadFailed(adUnitId, error, waterfallName)
        }
    }

    /**
     * Display, display-failure, click and hide each have a Logic and a Properties entry point.
     * Each one forwards to the method of the same name on the active back end, and this class
     * calls neither itself.
     */
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdDisplayedLogic(ad)
        } else {
            maxInterstitials.onAdDisplayedLogic(ad)
        }
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdDisplayedProperties(ad)
        } else {
            maxInterstitials.onAdDisplayedProperties(ad)
        }
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdDisplayFailedLogic(ad, error)
        } else {
            maxInterstitials.onAdDisplayFailedLogic(ad, error)
        }
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdDisplayFailedProperties(ad)
        } else {
            maxInterstitials.onAdDisplayFailedProperties(ad)
        }
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdClickedLogic(ad)
        } else {
            maxInterstitials.onAdClickedLogic(ad)
        }
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdClickedProperties(ad)
        } else {
            maxInterstitials.onAdClickedProperties(ad)
        }
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdHiddenLogic(ad)
        } else {
            maxInterstitials.onAdHiddenLogic(ad)
        }
        // Runs in both modes after the back end has handled the hide, so the reload check sees the
        // back end's updated state.
        _maxController.checkAndReload()
    }

    /**
     * Unlike onAdHiddenLogic, this does not trigger checkAndReload.
     */
    fun onAdHiddenProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled) {
            maxMultipleInterstitials.onAdHiddenProperties(ad)
        } else {
            maxInterstitials.onAdHiddenProperties(ad)
        }
    }
}
