/*
 * Decides whether a displayed interstitial or rewarded-video ad should be closed automatically,
 * and schedules that close. initialize loads two runtime strings per ad type and picks one by
 * experiment variant. It then checks eligibility for each type, picks a close time from cohort
 * buckets and starts ForceCloseConfig, which supplies per-network allow lists. When an ad is
 * shown, onAdDisplayed arms a timer for the close time and, if a grant must be awaited, a second
 * 15-second timer; onUserRewarded can approve the grant earlier. closeCurrentAd is the shared
 * gate, and onAppResume cancels pending timers and resets the flags that gate reads.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job

class ForceClose : FeatureInterface {

    private val forceCloseRuntime = ForceCloseRuntime()
    private val forceCloseConfig = ForceCloseConfig()

    /**
     * Set by loadRuntime when the chosen runtime string loads; eligibility for a type is checked
     * only when its status is true.
     */
    private var itRuntimeStatus = false
    private var rvRuntimeStatus = false

    /**
     * Turned on only when every eligibility check for that type passes, and never set back to
     * false in this class.
     */
    private var isItFeatureEnabled = false
    private var isRvFeatureEnabled = false

    /**
     * Close delays in seconds, picked per cohort in updateSessionValues; they stay 0 for a
     * disabled type.
     */
    private var itForceCloseTime = 0
    private var rvForceCloseTime = 0

    private var didForceCloseAd = false

    /**
     * Kept so onAppResume can cancel timers that have not yet fired.
     */
    private var runningAdGrantJob: Job? = null
    private var runningForceCloseJob: Job? = null

    /**
     * Read together in closeCurrentAd: a click blocks closing, and both the time flag and the
     * grant flag must be true.
     */
    private var isAdClicked = false
    private var isForceCloseTimeReached = false
    private var isGrantApproved = false

    override fun initialize() {
        Logger.d("Feature:", "ForceClose: initialize")
        // When neither runtime loads, eligibility and the network config are skipped, so both
        // types stay disabled.
        if (!loadRuntime()) return
        updateEligibility()
        // Must run after updateEligibility because close times are picked only for enabled types.
        updateSessionValues()
        forceCloseConfig.initialize()
    }

    override fun loadRuntime(): Boolean {
        var itRuntime = AdmonMediation.getInstance().admonConfig.getRuntime("admon_force_close_inter_set1")
        val itRuntime2 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_force_close_inter_set2")
        // Both set strings must be valid before the variant picks one; variant 1 uses set 1,
        // variant 2 uses set 2, and any other variant passes an empty string to loadItRuntime.
        if (MediationUtil.isValidString(itRuntime) && MediationUtil.isValidString(itRuntime2)) {
            itRuntime =
                when (AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_inter_force_close")) {
                    1 -> itRuntime
                    2 -> itRuntime2
                    else -> ""
                }

            itRuntimeStatus = forceCloseRuntime.loadItRuntime(itRuntime)
        } else {
            // Reported as empty to the health check when either set is missing.
            itRuntime = ""
        }

        val rvRuntime1 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_force_close_w2e_set1")
        val rvRuntime2 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_force_close_w2e_set2")
        var rvRuntime = ""
        // Same selection for rewarded video, but rvRuntime stays empty unless the variant is 1 or
        // 2.
        if (MediationUtil.isValidString(rvRuntime1) && MediationUtil.isValidString(rvRuntime2)) {
            when (AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_w2e_force_close")) {
                1 -> rvRuntime = rvRuntime1
                2 -> rvRuntime = rvRuntime2
            }
            rvRuntimeStatus = forceCloseRuntime.loadRvRuntime(rvRuntime)
        }

        // The received value joins both chosen strings with &&, so a missing interstitial set
        // gives a value starting with &&.
        FeatureHealth.checkRuntime(
            featureName = "ForceClose",
            runtimeStatus = itRuntimeStatus || rvRuntimeStatus,
            runtimeReceived = "$itRuntime&&$rvRuntime",
            runtimeUsed = forceCloseRuntime.toString()
        )
        // True if at least one ad type loaded, which lets initialize continue.
        return itRuntimeStatus || rvRuntimeStatus
    }

    override fun updateEligibility() {
        Logger.d("Feature:", "ForceClose: updateEligibility")
        if (itRuntimeStatus) {
            updateItEligibility()
        }

        if (rvRuntimeStatus) {
            updateRvEligibility()
        }
    }

    private fun updateItEligibility() {
        val reason = StringBuilder()
        val eligibilityData = StringBuilder()
        var status = true

        if (!forceCloseRuntime.itSwitch) {
            reason.append("ad_switch@")
            eligibilityData.append(forceCloseRuntime.itSwitch).append("@")
            status = false
        }

        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.itPayerFlag)) {
            reason.append("payer_flag@")
            eligibilityData
                .append(AdmonMediation.getInstance().applicationData.payerStatus).append("@")
            status = false
        }

        // Each cohort bucket needs a close time at the same position, because updateForceCloseTime
        // indexes the time list with the bucket index.
        if (forceCloseRuntime.itCohortBucket.size != forceCloseRuntime.itForceCloseTime.size) {
            reason.append("feature_runtime@")
            eligibilityData
                .append(forceCloseRuntime.itCohortBucket.size.toString() + "_" +
                        forceCloseRuntime.itForceCloseTime.size).append("@")
            status = false
        }
        // All failed checks are reported at once, with reasons and their values joined by @ in
        // matching order.
        FeatureHealth.checkEligibility(
            featureName = "ForceClose",
            eligibilityStatus = status,
            eligibilityReason = reason.toString(),
            eligibilityReasonValue = eligibilityData.toString()
        )
        if (!status) return

        isItFeatureEnabled = true
        Logger.d("Feature:", "ForceClose: interstitial: feature enabled")
    }

    private fun updateRvEligibility() {
        val reason = StringBuilder()
        val eligibilityData = StringBuilder()
        var status = true

        if (!forceCloseRuntime.rvSwitch) {
            reason.append("ad_switch@")
            eligibilityData.append(forceCloseRuntime.rvSwitch).append("@")
            status = false
        }

        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.rvPayerFlag)) {
            reason.append("payer_flag@")
            eligibilityData
                .append(AdmonMediation.getInstance().applicationData.payerStatus).append("@")
            status = false
        }

        if (forceCloseRuntime.rvCohortBucket.size != forceCloseRuntime.rvForceCloseTime.size) {
            reason.append("feature_runtime@")
            eligibilityData
                .append(forceCloseRuntime.rvCohortBucket.size.toString() + "_" +
                        forceCloseRuntime.rvForceCloseTime.size).append("@")
            status = false
        }
        FeatureHealth.checkEligibility(
            featureName = "ForceClose",
            eligibilityStatus = status,
            eligibilityReason = reason.toString(),
            eligibilityReasonValue = eligibilityData.toString()
        )
        if (!status) return

        isRvFeatureEnabled = true
        Logger.d("Feature:", "ForceClose: video: feature enabled")
    }

    private fun isItFeatureEnabled(): Boolean {
        return isItFeatureEnabled
    }

    private fun isRvFeatureEnabled(): Boolean {
        return isRvFeatureEnabled
    }

    /**
     * True when either type is enabled; gates onAdClicked and onUserRewarded.
     */
    private fun isFeatureStarted(): Boolean {
        return isItFeatureEnabled() || isRvFeatureEnabled()
    }

    private fun updateSessionValues() {
        if (isItFeatureEnabled()) {
            itForceCloseTime =
                updateForceCloseTime(forceCloseRuntime.itCohortBucket, forceCloseRuntime.itForceCloseTime)
        }

        if (isRvFeatureEnabled()) {
            rvForceCloseTime =
                updateForceCloseTime(forceCloseRuntime.rvCohortBucket, forceCloseRuntime.rvForceCloseTime)
        }
    }

    /**
     * Maps the user's cohort bucket to the close time at the same position; for example, times
     * [10, 20] and bucket index 1 give 20.
     */
    private fun updateForceCloseTime(cohortBuckets: List<Int>, forceCloseTime: List<Int>): Int {
        return forceCloseTime[
            FeatureUtil.getCohortBucketIndex(cohortBuckets)]
    }

    // placement type 1 is an interstitial, 3 a rewarded video
    private fun shouldCloseAd(placementType: Int, networkName: String): Boolean {
        // A type closes when it is enabled and its runtime list is "all" in any case, or the
        // downloaded list names this network; other placement types never close.
        when (placementType) {
            1 -> {
                return isItFeatureEnabled() && (forceCloseRuntime.itEnabledNetworks.equals("all",
                    ignoreCase = true) ||
                        forceCloseConfig.getItEnabledNetworkFromJson().contains(networkName))
            }

            3 -> {
                return isRvFeatureEnabled() && (forceCloseRuntime.rvEnabledNetworks.equals("all",
                    ignoreCase = true) ||
                        forceCloseConfig.getRvEnabledNetworkFromJson().contains(networkName))
            }
        }
        return false
    }

    fun onAppResume() {
        // Both timers are cancelled and all three flags cleared, so a flag set by a timer that
        // already ran does not carry over to the next ad.
        if (runningAdGrantJob?.isActive == true) runningAdGrantJob?.cancel()
        if (runningForceCloseJob?.isActive == true) runningForceCloseJob?.cancel()

        this.runningAdGrantJob = null
        this.runningForceCloseJob = null
        this.isAdClicked = false
        this.isForceCloseTimeReached = false
        this.isGrantApproved = false
    }

    fun onAdDisplayed(placementType: Int, networkName: String, shouldWaitForGrant: Boolean,
                      isRvShownAsIt: Boolean) {
        // A rewarded ad shown as an interstitial is skipped unless the runtime allows
        // forceCloseRvInIt.
        if (isRvShownAsIt && !forceCloseRuntime.forceCloseRvInIt) return

        if (shouldCloseAd(placementType, networkName)) {
            Logger.d("Feature:", "ForceClose: Ad eligible for force close")
            // With a grant to wait for, approval comes from this 15-second timer or earlier from
            // onUserRewarded; otherwise the grant is approved at once.
            if (shouldWaitForGrant) {
                runningAdGrantJob =
                    ExecutorUtil.scheduleTask(runnable = {
                        isGrantApproved = true
                        closeCurrentAd()
                    }, delayMillis = 15 * 1000L, onError = {
                        Logger.e("Feature:",
                            "Could not schedule grant approved from force close", it)
                    })
            } else {
                isGrantApproved = true
            }

            // Any placement type other than 1 uses the rewarded time; shouldCloseAd has already
            // limited it to 1 or 3.
            val forceCloseTime =
                if (placementType == 1) itForceCloseTime else rvForceCloseTime
            Logger.d("Feature:", "ForceClose: closing ad in $forceCloseTime seconds")
            // A close time of 30 gives a delay of 30000 ms. If the grant timer fires later, its
            // own call to closeCurrentAd completes the close.
            runningForceCloseJob =
                ExecutorUtil.scheduleTask(runnable = {
                    isForceCloseTimeReached = true
                    closeCurrentAd()
                }, delayMillis = forceCloseTime * 1000L, onError = {
                    Logger.e("Feature:", "Could not schedule force close of ad", it)
                })
        }
    }

    fun onUserRewarded() {
        // Returns only when the app is not paused and neither type is enabled; otherwise it
        // approves the grant and tries to close.
        if (!AdmonMediation.getInstance().applicationData.appPause &&
            !isFeatureStarted()) return

        isGrantApproved = true
        closeCurrentAd()
    }

    fun onAdClicked() {
        if (!isFeatureStarted()) return
        this.isAdClicked = true
    }

    private fun closeCurrentAd() {
        Logger.d("Feature:", "ForceClose: closing current ad isAdClicked - " + isAdClicked +
                " isAppPause - " + AdmonMediation.getInstance().applicationData.appPause +
                " grantApproved - " + isGrantApproved + " onForceCloseTimeReached - " + isForceCloseTimeReached)
        // Both timers and onUserRewarded call this, so whichever satisfies the last condition
        // triggers the close; the app must be paused and the ad not clicked.
        if (!isAdClicked &&
            AdmonMediation.getInstance().applicationData.appPause &&
            isGrantApproved && isForceCloseTimeReached) {
            AdmonMediation.getInstance().featureController.getFeaturePlatform().forceCloseAd()
            didForceCloseAd = true
            // Clearing these stops a later caller from closing a second time before onAppResume
            // resets state.
            isGrantApproved = false
            isForceCloseTimeReached = false
        }
    }
}
