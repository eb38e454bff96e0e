/*
 * Works out the daily RV cap and any extra caps and reward for paying users, from the days since
 * their last purchase, a runtime config picked by experiment variant, and an optional remote payer
 * score. initialize drives the flow in order: load the runtime, check eligibility, then either
 * compute caps or send control-group tracking. Caps are computed either directly or after a
 * payerScore request, and both routes end in calculateValues. calculateValues records a tracking
 * event and passes three ints to the app listener. State is shared through mediationData
 * (predictions, tracking flag and fraction) and through this class's cap fields, which
 * calculateValues writes before sendDataToApplication reads them.
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class RVCoolDownPayers: FeatureInterface {
    /**
     * Set by calculateValues from additionalCapsCount when additionalCapSwitch is 1, otherwise
     * reset to 0; keeps its earlier value if calculateValues returns early on a bad bucket.
     */
    private var additionalCapsUsed: Int = 0
    /**
     * Follows the same rule as additionalCapsUsed, taking its value from additionalCapsReward for
     * the bucket.
     */
    private var additionalRewardUsed: Int = 0
    /**
     * The RV cap chosen by calculateValues: the base cap, or the larger of the DS and base caps
     * when the model score applies.
     */
    private var incrementCapsUsed: Int = 0
    /**
     * Parsed runtime settings, filled by loadRuntime and read by every later step, so loadRuntime
     * must run first.
     */
    private val rvCoolDownPayersRuntime: RVCoolDownPayersRuntime = RVCoolDownPayersRuntime()
    /**
     * Only ever set to true, by updateEligibility; nothing in this class sets it back to false.
     */
    private var featureEnabled = false

    /**
     * The steps run in a fixed order because updateEligibility needs the loaded runtime's
     * minDaysFromInstall and updateSessionValues only runs once featureEnabled is set. A runtime
     * that fails to load and an ineligible user both end in control-group tracking instead.
     */
    override fun initialize() {
        Logger.d(
            "Feature:", "RVCoolDownPayers: initialize"
        )

        // Load runtime. Return if the runtime is invalid
        if (!loadRuntime()) {
            sendControlGroupTracking()
            return
        }

        // update feature eligibility
        updateEligibility()

        // The tracking flag is updated only after updateSessionValues returns; the failure
        // callback in getDsModelScore reads whatever value the flag holds when that callback runs.
        if (isFeatureEnabled()) {
            // Update session values
            updateSessionValues()
            // update tracking eligibility
            updateEligibilityForTracking()
        } else {
            // Control group tracking
            sendControlGroupTracking()
        }
    }

    override fun loadRuntime(): Boolean {
        // Both variant runtimes must be valid strings even though only one is used, so an invalid
        // var2 also turns the feature off for variant 1 users.
        var runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_payer_rv_cooldown_var1")
        val runtimeVar2 = AdmonMediation.instance.admonConfig.getRuntime("admon_payer_rv_cooldown_var2")
        if (!MediationUtil.isValidString(runtime) || !MediationUtil.isValidString(runtimeVar2)) {
            return false
        }

        // get expVariant
        runtime =
            when (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_payer_rv_cooldown")) {
                // Experiment variant 1 uses var1 and variant 2 uses var2; any other variant hands
                // an empty string to the runtime parser, and that parser's return value becomes
                // the result.
                1 -> runtime
                2 -> runtimeVar2
                else -> ""
            }

        // The health check receives the runtime string actually chosen and the runtime's string
        // form after parsing.
        val loadedRuntime = rvCoolDownPayersRuntime.loadRuntime(runtime)

        // health
        FeatureHealth.checkRuntime("RVPayerCoolDown", loadedRuntime, runtime, "$rvCoolDownPayersRuntime")

        return loadedRuntime
    }

    override fun updateEligibility() {
        Logger.d(
            "Feature:", "RVCoolDownPayers: updateEligibility"
        )

        // values for tracking
        var eligibilityFlags = ""
        // Each failed check appends its name and the observed value, each ending in @; for
        // example, a non-payer on calendar day 2 who also fails the day check gives flags
        // calendar_day@payer_flag@ and values 2@false@.
        var eligibilityValues = ""

        // validate calendarDay
        var userCalendarDayEligible = FeatureUtil.isUserCalendarDayEligible(rvCoolDownPayersRuntime.minDaysFromInstall)
        if (!userCalendarDayEligible) {
            eligibilityFlags += "calendar_day@"
            eligibilityValues += "${AdmonMediation.instance.applicationData.calendarDay}@"
        }

        // validate payer
        val isPayer = AdmonMediation.instance.applicationData.payerStatus
        if (!isPayer) {
            eligibilityFlags += "payer_flag@"
            // This branch runs only when payerStatus is false, so the value recorded here is
            // always false@.
            eligibilityValues += "${AdmonMediation.instance.applicationData.payerStatus}@"
        }

        // update eligibility
        userCalendarDayEligible = userCalendarDayEligible && isPayer

        // health
        FeatureHealth.checkEligibility(
            "RVPayerCoolDown", userCalendarDayEligible,
            eligibilityFlags,
            eligibilityValues
        )

        // checking overall eligibility
        if (!userCalendarDayEligible) return

        featureEnabled = true
        Logger.d(
            "Feature:", "RVCoolDownPayers: feature enabled"
        )
    }

    /**
     * Turns a stored 0.0 into the -1.0 sentinel, then reaches calculateValues by one of three
     * routes: directly for recent purchasers, directly when dSModelSwitch is 0, and otherwise
     * after fetching a payer score.
     */
    private fun updateSessionValues() {
        // check for previous session delta score
        val prevSessionDeltaScore = AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction
        // A stored 0.0 counts as never set and is replaced with the -1.0 sentinel that
        // calculateValues checks for, so a real score of exactly 0.0 is converted too.
        if (prevSessionDeltaScore == 0.0) {
            AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction = -1.0
        }

        // check for previous session current payer prediction
        val prevSessionCurrentPayerPred =
            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction
        if (prevSessionCurrentPayerPred == 0.0) {
            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction = -1.0
        }

        // check for last purchase day
        val lastPurchaseDay = AdmonMediation.instance.applicationData.lastPurchaseDay
        // A purchase within the last 3 days skips the request and clears the current prediction to
        // -1.0, so calculateValues falls back to the base cap; for example, lastPurchaseDay 2 gets
        // baseRVCap whatever score was stored before.
        if (lastPurchaseDay <= 3) {
            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction = -1.0
            calculateValues()
            return
        }

        // check for variant assignment
        if (rvCoolDownPayersRuntime.dSModelSwitch == 0) {
            calculateValues()
            return
        }

        // get delta score only if the user is payer and their last purchase is more than 3 days old
        getDsModelScore()
    }

    private fun updateEligibilityForTracking() {
        val failureSamplingRate = rvCoolDownPayersRuntime.failureSamplingRate

        Logger.d(
            "Feature:",
            "RVCoolDownPayers: updateEligibilityForTracking: flag - ${AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag}"
        )

        // This checks if the user is already selected
        val rvDelayExpEligibilityFlag = AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag
        // A new draw happens on the first run (flag -1) or when the runtime sampling rate differs
        // from the rate used for the last draw; otherwise the earlier decision is kept.
        if ((rvDelayExpEligibilityFlag == -1) || (failureSamplingRate != AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFraction)) {
            AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFraction = failureSamplingRate

            // Makes a random number between 0 and 100
            val randomNumber = (0..100).random().toDouble() / 100.0

            // A rate of 0 never selects, even though a draw of 0.00 would pass <=. For example,
            // rate 0.05 selects on draws 0.00 through 0.05, which is six of 101 values, about
            // 5.9%.
            val updatedFlag =
                (failureSamplingRate > 0.0) && (randomNumber <= failureSamplingRate)
            Logger.d(
                "Feature:",
                "RVCoolDownPayers: updateEligibilityForTracking: updated flag - $updatedFlag"
            )
            AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag =
                if (updatedFlag) 1 else 0
        }
    }

    /**
     * Requests the payer score, and every outcome ends in exactly one call to calculateValues:
     * invalid responses are sent through onFailure, which itself calls calculateValues.
     */
    private fun getDsModelScore() {
        // Defined query param and headers
        val userHashHeader = AdmonMediation.instance.admonConfig.userHashParams()
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val clientId = AdmonMediation.instance.applicationData.clientId
        val syncId = AdmonMediation.instance.admonConfig.syncId()
        val downloadUrl = if (AdmonMediation.instance.admonConfig.testMode()) {
            "https://staging.ads-backend.example/admon/rest"
        } else {
            "https://prod.ads-backend.example/admon/rest"
        }

        // define query parameter
        val queryParams : MutableMap<String, String> = mutableMapOf(
            "gid" to "$gameId",
            "env" to MediationUtil.getEnvString(),
            "cli" to "$clientId",
            "syncId" to syncId
        )

        // sendControlGroupTracking builds the same request, so both callbacks parse one response
        // format.
        DownloadManager.sendRequest(
            url = downloadUrl,
            controller = "payerScore",
            action = "get",
            data = queryParams,
            userHashParams = userHashHeader,
            callback = object : DownloadManagerCallback {
                override fun onFailure(error: String?) {
                    Logger.w("Feature:", "RVCoolDownPayers: Config failed to download. Reason - $error")
                    // Only users picked by updateEligibilityForTracking report the missing score;
                    // every user still gets caps from calculateValues, using the stored current
                    // prediction, where -1.0 selects the base cap.
                    if (AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag == 1)
                        AdmonMediation.instance.mediation.trackAd(
                            tag = "admon_payer_RV_cooldown",
                            placement = "",
                            network = "data_absent",
                            status = "",
                            data = "Previous session data not found",
                            adUnitIdAndKey = ""
                        )
                    calculateValues()
                }

                override fun onSuccess(data: String) {
                    Logger.d("Feature:", "RVCoolDownPayers: fetchRuntime: downloaded data $data")

                    if (!MediationUtil.isValidString(data)) {
                        onFailure("")
                        return
                    }

                    // check for data validity
                    val responseObj = try { Json.parseToJsonElement(data).jsonObject } catch (e: Exception) { onFailure(""); return }
                    // A usable response must be a JSON object that echoes controller payerScore
                    // and action get, with s true and an object under d.
                    if (MediationUtil.isValidJSONObject(responseObj) && responseObj["c"]?.jsonPrimitive?.contentOrNull == "payerScore" && responseObj["a"]?.jsonPrimitive?.contentOrNull == "get" && responseObj["s"]?.jsonPrimitive?.booleanOrNull == true && responseObj["d"]?.jsonObject != null) {
                        Logger.d(
                            "Feature:",
                            "RVCoolDownPayers: fetchRuntime: config is successfully downloaded $responseObj"
                        )
                        val responseData = responseObj["d"]?.jsonObject ?: buildJsonObject {}

                        // parsing data and checking is valid
                        val predictionScoreStr = responseData["m"]?.jsonPrimitive?.contentOrNull ?: ""

                        // predictionScoreStr is valid or not
                        if (!MediationUtil.isValidString(predictionScoreStr)) {
                            onFailure("")
                            return
                        }

                        // predictionScoreStr object is valid or not
                        val predictionObj = try { Json.parseToJsonElement(predictionScoreStr).jsonObject } catch (e: Exception) { onFailure(""); return }
                        // The prediction needs a non-empty id and a numeric sc; lu is optional.
                        if (MediationUtil.isValidJSONObject(predictionObj) && MediationUtil.isValidString(predictionObj["id"]?.jsonPrimitive?.contentOrNull) && predictionObj["sc"]?.jsonPrimitive?.doubleOrNull != null) {
                            // get last upload time
                            val lastRVWatchedDay = predictionObj["lu"]?.jsonPrimitive?.longOrNull
                            if (lastRVWatchedDay != null) {
                                val currentMidnightDay = MediationUtil.getMidnightTimestamp(AdmonMediation.instance.applicationData.lastPurchaseDay.toLong())
                                val predictionWatchedDay = MediationUtil.getMidnightTimestamp(predictionObj["lu"]?.jsonPrimitive?.longOrNull ?: 0L)
                                // The score is stored only when getMidnightTimestamp of the
                                // lastPurchaseDay value is not later than that of lu; otherwise,
                                // or when lu is absent, the current prediction keeps its earlier
                                // value and calculateValues still runs.
                                if (currentMidnightDay <= predictionWatchedDay) {
                                    // set values here
                                    AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction = predictionObj["sc"]?.jsonPrimitive?.doubleOrNull ?: -1.0
                                }
                            }

                            calculateValues()
                            return
                        }

                        onFailure("")
                        return
                    }

                    Logger.w(
                        "Feature:",
                        "RVCoolDownPayers: Downloaded config is invalid $responseObj"
                    )
                    onFailure("")
                }
            }
        )
    }

    /**
     * Turns the current prediction and the days-since-purchase bucket into the cap fields, records
     * them in tracking, then passes them to the app. When the bucket falls outside baseRVCaps it
     * returns before tracking and before the app is notified.
     */
    private fun calculateValues() {
        // get values
        val prevSessionCurrentPayerScoreValue = AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction

        // set first payer prediction
        if (AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction == -1.0) {
            // The first prediction is filled only while it still holds -1.0; once it has any other
            // value, this method leaves it as it is.
            AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction = prevSessionCurrentPayerScoreValue
        }

        // get buckets
        val purchaseDiffDaysBucket = getPurchaseDiffDaysBucket()

        // check for index
        if (purchaseDiffDaysBucket < 0 || purchaseDiffDaysBucket >= rvCoolDownPayersRuntime.baseRVCaps.size) return

        // calculate values for both
        val baseRVCap = rvCoolDownPayersRuntime.baseRVCaps[purchaseDiffDaysBucket]
        // Only baseRVCaps is range-checked, so dSRVCaps, dSModelThreshold, additionalCapsCount and
        // additionalCapsReward must each have an entry at every index that baseRVCaps has.
        val dsRVCap = rvCoolDownPayersRuntime.dSRVCaps[purchaseDiffDaysBucket]
        val dsModelThreshold = rvCoolDownPayersRuntime.dSModelThreshold[purchaseDiffDaysBucket]
        // 1 when the DS model cap ends up being the one used
        val dsModelEligibleValue: Int

        // decide which condition to choose
        if ((prevSessionCurrentPayerScoreValue != -1.0) && !(prevSessionCurrentPayerScoreValue >= dsModelThreshold) && (rvCoolDownPayersRuntime.dSModelSwitch != 0)) {
            // The model cap applies only with a real score (not -1.0) below the bucket threshold
            // and the switch on. For example, base 3, DS 5, threshold 0.4 and score 0.2 give cap 5
            // and eligible 1; score 0.6 gives cap 3 and eligible 0; DS 2 with score 0.2 gives cap
            // 3 and eligible 0.
            incrementCapsUsed = Math.max(dsRVCap, baseRVCap)
            // When the two caps are equal the max equals dsRVCap, so the eligible value is 1.
            dsModelEligibleValue = if (Math.max(dsRVCap, baseRVCap) == dsRVCap) 1 else 0
        } else {
            incrementCapsUsed = baseRVCap
            dsModelEligibleValue = 0
        }

        // compute additional caps values
        val additionalCapsCount = rvCoolDownPayersRuntime.additionalCapsCount[purchaseDiffDaysBucket]
        val additionalCapsReward = rvCoolDownPayersRuntime.additionalCapsReward[purchaseDiffDaysBucket]

        // update caps and rewards
        if (rvCoolDownPayersRuntime.additionalCapSwitch == 1) {
            // update additional caps and reward
            additionalCapsUsed = additionalCapsCount
            additionalRewardUsed = additionalCapsReward
        }
        else {
            additionalCapsUsed = 0
            additionalRewardUsed = 0
        }

        // send data to tracking
        // experiment value
        val deltaScoreStr = "${AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction}@${prevSessionCurrentPayerScoreValue}@${dsModelEligibleValue}"

        // user days value
        val activeDays = "${AdmonMediation.instance.applicationData.calendarDay}@${AdmonMediation.instance.applicationData.lastPurchaseDay}"

        // session ad count
        val sessionAdCount = "${AdmonMediation.instance.applicationData.prevSessionRVCapHit}@${AdmonMediation.instance.applicationData.prevSessionRVWatched}"

        // raw coin reward
        val rawCoinReward = "${AdmonMediation.instance.applicationData.prevSessionCoinGranted}"

        // daily ad limit
        val dailyAdLimit = "${AdmonMediation.instance.admonConfig.getVideoLimit()}@${incrementCapsUsed}@${additionalCapsUsed}"

        // send tracking data
        AdmonMediation.instance.mediation.trackAd(
            tag = "admon_payer_RV_cooldown",
            placement = deltaScoreStr,
            network = activeDays,
            status = sessionAdCount,
            data = rawCoinReward,
            adUnitIdAndKey = dailyAdLimit
        )

        sendDataToApplication()
    }

    /**
     * Treats purchaseDiffDays as ascending bucket bounds and returns the first index i whose next
     * bound wallet[i+1] is at least lastPurchaseDay; wallet[0] is never compared. With bounds [0,
     * 7, 14, 30], days 5, 10, 20 and 45 give buckets 0, 1, 2 and 3.
     */
    private fun getPurchaseDiffDaysBucket() : Int {
        // get list
        val wallet = rvCoolDownPayersRuntime.purchaseDiffDays

        val lastPurchaseDay = AdmonMediation.instance.applicationData.lastPurchaseDay

        // first bucket whose upper bound is not below the last purchase day
        var foundBucket = -1
        for (policyIdx in 0 until wallet.size - 1) {
            if (lastPurchaseDay <= wallet[policyIdx + 1]) {
                foundBucket = policyIdx
                break
            }
        }

        // Days past the last bound fall into the final bucket; an empty list gives -1, which
        // calculateValues rejects, and a one-entry list always gives 0.
        if (foundBucket == -1) foundBucket = wallet.size - 1
        return foundBucket
    }

    /**
     * Sends the three cap fields as a JSON string to the registered feature listener; with no
     * listener nothing is sent, and any exception while building or delivering the JSON is logged,
     * not thrown.
     */
    private fun sendDataToApplication() {
        Logger.d(
            "Feature:", "RVCoolDownPayers: sendDataToApplication" +
                    " incrementCapsUsed - $incrementCapsUsed" +
                    " additionalCapsUsed - $additionalCapsUsed" +
                    " additionalRewardUsed - $additionalRewardUsed"
        )
        try {
            val jsonObject = buildJsonObject {
                put("incrementCapsUsed", incrementCapsUsed)
                put("additionalCapsUsed", additionalCapsUsed)
                put("additionalRewardUsed", additionalRewardUsed)
            }

            AdmonMediation.instance.featureListeners?.rvCoolDownPayersData(jsonObject.toString())
        } catch (e: Exception){
            Logger.e("Feature:", "Could not send RV CoolDown Payers data to application", e)
        }
    }

    fun isFeatureEnabled(): Boolean {
        return featureEnabled
    }

    /**
     * Reports a payer score for payers who do not get the feature, either because the runtime
     * failed to load or because they were ineligible; non-payers and an invalid trackingId produce
     * no event.
     */
    private fun sendControlGroupTracking() {
        // we will track only if the user is a payer
        if (!AdmonMediation.instance.applicationData.payerStatus) return

        // we will have to track only when the trackingId is valid
        if (!MediationUtil.isValidString(AdmonMediation.instance.admonConfig.trackingId())) return

        // check for last purchase day
        val lastPurchaseDay = AdmonMediation.instance.applicationData.lastPurchaseDay
        // Recent purchasers report -1 without a request, matching the -1.0 sentinel that
        // updateSessionValues uses.
        if (lastPurchaseDay <= 3) {
            sendDefaultTracking("-1")
            return
        }

        // Defined query param and headers
        val userHashHeader = AdmonMediation.instance.admonConfig.userHashParams()
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val clientId = AdmonMediation.instance.applicationData.clientId
        val syncId = AdmonMediation.instance.admonConfig.syncId()
        val downloadUrl = if (AdmonMediation.instance.admonConfig.testMode()) {
            "https://staging.ads-backend.example/admon/rest"
        } else {
            "https://prod.ads-backend.example/admon/rest"
        }

        // define query parameter
        val queryParams : MutableMap<String, String> = mutableMapOf(
            "gid" to "$gameId",
            "env" to MediationUtil.getEnvString(),
            "cli" to "$clientId",
            "syncId" to syncId
        )

        // Download payer score and send tracking
        DownloadManager.sendRequest(
            url = downloadUrl,
            controller = "payerScore",
            action = "get",
            data = queryParams,
            userHashParams = userHashHeader,
            callback = object : DownloadManagerCallback {
                // Every failure and every invalid response ends here, so each request produces
                // exactly one tracking event.
                override fun onFailure(error: String?) {
                    sendDefaultTracking("-1")
                }

                override fun onSuccess(data: String) {
                    Logger.d("Feature:", "RVCoolDownPayers: fetchRuntime: downloaded data $data")

                    if (!MediationUtil.isValidString(data)) {
                        onFailure("")
                        return
                    }

                    // check for data validity
                    val responseObj = try { Json.parseToJsonElement(data).jsonObject } catch (e: Exception) { onFailure(""); return }
                    if (MediationUtil.isValidJSONObject(responseObj) && responseObj["c"]?.jsonPrimitive?.contentOrNull == "payerScore" && responseObj["a"]?.jsonPrimitive?.contentOrNull == "get" && responseObj["s"]?.jsonPrimitive?.booleanOrNull == true && responseObj["d"]?.jsonObject != null) {
                        Logger.d(
                            "Feature:",
                            "RVCoolDownPayers: fetchRuntime: config is successfully downloaded $responseObj"
                        )
                        val responseData = responseObj["d"]?.jsonObject ?: buildJsonObject {}

                        // parsing data and checking is valid
                        val predictionScoreStr = responseData["m"]?.jsonPrimitive?.contentOrNull ?: ""

                        // predictionScoreStr is valid or not
                        if (!MediationUtil.isValidString(predictionScoreStr)) {
                            onFailure("")
                            return
                        }

                        // predictionScoreStr object is valid or not
                        val predictionObj = try { Json.parseToJsonElement(predictionScoreStr).jsonObject } catch (e: Exception) { onFailure(""); return }
                        if (MediationUtil.isValidJSONObject(predictionObj) && MediationUtil.isValidString(predictionObj["id"]?.jsonPrimitive?.contentOrNull) && predictionObj["sc"]?.jsonPrimitive?.doubleOrNull != null) {
                            // Unlike getDsModelScore, this path neither checks lu nor stores the
                            // score; any valid sc is reported as text, so 0.42 becomes placement
                            // 0.42.
                            val trackingScore = predictionObj["sc"]?.jsonPrimitive?.doubleOrNull ?: -1.0

                            sendDefaultTracking(trackingScore.toString())
                            return
                        }

                        onFailure("")
                        return
                    }

                    Logger.w(
                        "Feature:",
                        "RVCoolDownPayers: Downloaded config is invalid $responseObj"
                    )
                    onFailure("")
                }
            }
        )
    }

    /**
     * Sends the control-group event with the prediction string in placement and
     * calendarDay@lastPurchaseDay in network, for example -1 with 12@5; all other fields are
     * empty.
     */
    private fun sendDefaultTracking(currentPrediction: String) {
        // user days value
        val activeDays = "${AdmonMediation.instance.applicationData.calendarDay}@${AdmonMediation.instance.applicationData.lastPurchaseDay}"
        AdmonMediation.instance.mediation.trackAd(
            tag = "admon_payer_RV_cooldown",
            placement = currentPrediction,
            network = activeDays,
            status = "",
            data = "",
            adUnitIdAndKey = ""
        )
    }
}
