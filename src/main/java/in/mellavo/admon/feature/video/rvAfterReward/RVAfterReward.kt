/*
 * Runs a bonus popup after a rewarded grant, gated by eligibility, a puzzle gap and a daily limit.
 * initialize decodes the variant runtime, resets the daily counters on the first session of the
 * day, and checks eligibility. Only if the user is eligible does it work out the delayed-cross and
 * button-only sub-features. At each grant, getRvAfterRewardData decides whether a popup shows and
 * which type. onPuzzleClear counts down the gap, and onPopupDismissed counts watches from meter
 * popups. The gap and daily count live in the shared mediationData.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RVAfterReward: FeatureInterface {

    private var isFeatureEnabled = false
    /**
     * True only when the feature is enabled and the user passes the calendar-day and payer checks
     * for the cross delay. Otherwise the session data sends a cross delay and button-close of 0.
     */
    private var isDelayedCrossButtonEnabled = false
    private val rvAfterRewardRuntime: RVAfterRewardRuntime = RVAfterRewardRuntime()
    /**
     * When true, a grant that misses the meter-popup conditions can still show a watch-button
     * popup, type 3 or 4.
     */
    private var isW2eAdButtonOnlyEnabled = false

    override fun initialize(){
        Logger.d("Feature:", "RVAfterReward: initialize")
        
        if(!loadRuntime())
        {
            return
        }
        
        // Session values are reset before eligibility is checked. Both sub-feature checks run only
        // for enabled users, so the two flags stay false for everyone else.
        updateSessionValues()
        updateEligibility()

        if(isFeatureEnabled()){
            updateDelayedCrossButtonEligibility()
            updateW2eAdButtonOnlyEnabled()
        }
    }

    override fun loadRuntime(): Boolean{
        val var1String = AdmonMediation.getInstance().admonConfig.getRuntime("aw2e_multi_bonus_var1")
        val var2String = AdmonMediation.getInstance().admonConfig.getRuntime("aw2e_multi_bonus_var2")
        // Both variant strings must be valid. Variants other than 1 or 2 leave varString empty,
        // and the decode result on it decides.
        if(!MediationUtil.isValidString(var1String) || !MediationUtil.isValidString(var2String))
        {
            return false
        }
        
        val variant: Int = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_w2e_multi_bonus")
        var varString = ""
        when(variant){
            1 -> varString = var1String
            2 -> varString = var2String
        }

        val isDecoded = rvAfterRewardRuntime.loadRuntime(varString)

        FeatureHealth.checkRuntime("RVAfterReward", isDecoded, varString, rvAfterRewardRuntime.toString())
        return isDecoded
    }

    private fun updateSessionValues()
    {
        Logger.d("Feature:", "RVAfterReward: updateSessionValues")
        
        // The daily watch count and the puzzle gap go back to 0 on the first session of the day. A
        // gap of 0 lets the popup show at the first grant of that session.
        if(AdmonMediation.getInstance().applicationData.firstSessionOfTheDay){
            AdmonMediation.getInstance().mediation.mediationData.numW2eDoneFromPopupForDay = 0
            // resetting the puzzle gap to allow at the start of session
            AdmonMediation.getInstance().mediation.mediationData.popupShownPuzzleGap = 0
        }
    }
    
    override fun updateEligibility() {
        Logger.d("Feature:", "RVAfterReward: updateEligibility")

        // Every failed check adds its name and value, each ending in "@". For example, failing
        // both calendar day and payer flag gives "calendar_day@payer_flag@".
        val failCondition = StringBuilder()
        val failFieldValue = StringBuilder()

        var isEnabled = true

        if(!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.mpEligibleDiff)){
            isEnabled = false
            failCondition.append("calendar_day@")
            failFieldValue.append(AdmonMediation.getInstance().applicationData.calendarDay).append("@")
        }

        if(!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.mpPayerFlag)){
            isEnabled = false
            failCondition.append("payer_flag@")
            failFieldValue.append(AdmonMediation.getInstance().applicationData.payerStatus).append("@")
        }

        // The window runs from midnight engagementDays days ago to midnight yesterday, so today is
        // not counted.
        val lastStartDayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        val firstStartDayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(rvAfterRewardRuntime.engagementDays)
        val numDaysInPeriod = AdmonMediation.getInstance().featureController.historicalClient
            .getDauDaysLastNDays(firstStartDayTimestamp, lastStartDayTimestamp)
        val impsInTimeframe = AdmonMediation.getInstance().featureController.historicalClient
            .getImpsCountLastNDays(3, firstStartDayTimestamp, lastStartDayTimestamp)
        // Impressions are averaged over active days in the window. For example, 10 impressions
        // over 4 days give 2.5, which fails when w2eEligibility is 2.0. With no active days the
        // average is 0.0 and the check is skipped.
        val impsPerDauInPeriod = if (numDaysInPeriod > 0) impsInTimeframe.toDouble() / numDaysInPeriod else 0.0
        // users already watching enough rewarded videos per day are not eligible
        if(numDaysInPeriod > 0 && impsPerDauInPeriod >= rvAfterRewardRuntime.w2eEligibility){
            isEnabled = false
            failCondition.append("imps_eligibility@")
            failFieldValue.append(impsPerDauInPeriod).append("@")
        }

        FeatureHealth.checkEligibility("RVAfterReward", isEnabled, failCondition.toString(), failFieldValue.toString())

        if(!isEnabled)
        {
            return
        }

        isFeatureEnabled = true
        Logger.d("Feature:", "RVAfterReward: feature enabled")
    }
    /**
     * Both the calendar-day and payer checks must pass. Failing either one leaves the delayed
     * cross off.
     */
    private fun updateDelayedCrossButtonEligibility()
    {
        if(!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.minDiffCrossDelay))
        {
            return
        }

        if(!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.delayEnablePayerFlag))
        {
            return
        }

        isDelayedCrossButtonEnabled = true
    }

    /**
     * Uses its own calendar-day and payer settings, apart from those for the main feature and the
     * cross delay.
     */
    private fun updateW2eAdButtonOnlyEnabled()
    {
        if(!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.wabEligibleDiff))
        {
            return
        }

        if(!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.wabPayerFlag))
        {
            return
        }

        isW2eAdButtonOnlyEnabled = true
    }

    fun isFeatureEnabled(): Boolean{
        return isFeatureEnabled
    }

    /**
     * showMeterPopup is consumed by the next popup-type lookup. showingMeterPopup stays set until
     * a w2e_trigger dismissal, so only meter popups add to the daily count.
     */
    private var showMeterPopup = false
    private var showingMeterPopup = false
    private fun canShowRvAfterRewardPopup(): Boolean{
        // Both flags are cleared on every call, so a meter popup from an earlier grant is
        // forgotten once a new grant is checked.
        showMeterPopup = false
        showingMeterPopup = false
        if(isFeatureEnabled && AdmonMediation.getInstance().mediation.mediationData.popupShownPuzzleGap <= 0
                && AdmonMediation.getInstance().mediation.mediationData.numW2eDoneFromPopupForDay < rvAfterRewardRuntime.dailyPopupGrantLimit){
            // The meter popup needs a non-positive gap and a daily count below the limit. The gap
            // is then set one above popupGapPuzzle, so with popupGapPuzzle 2 it becomes 3 and must
            // be brought down by puzzle clears before the next meter popup.
            AdmonMediation.getInstance().mediation.mediationData.popupShownPuzzleGap = rvAfterRewardRuntime.popupGapPuzzle + 1
            showMeterPopup = true
            showingMeterPopup = true
            return true
        }
        // If the meter popup is not due, the popup still shows when button-only mode is on.
        return isW2eAdButtonOnlyEnabled
    }

    /**
     * Depends on showMeterPopup set by canShowRvAfterRewardPopup, so it must run after that method
     * for the same grant.
     */
    private fun getRvAfterRewardPopupType(): Int{
        if(showMeterPopup){
            showMeterPopup = false
            // Type 1 or 2 is a meter popup, chosen by uiMeterSwitch. Type 3 or 4 is button-only,
            // chosen by uiWatchButtonSwitch.
            return if(rvAfterRewardRuntime.uiMeterSwitch == 1){
                1
            }else{
                2
            }
        }

        if(isW2eAdButtonOnlyEnabled){
            return if(rvAfterRewardRuntime.uiWatchButtonSwitch == 1){
                3
            }else{
                4
            }
        }

        // -1 means no popup type applies, which matches rvAfterPopup being false.
        return -1
    }

    fun getRvAfterRewardData(data: JsonObject): JsonObject {
        var varData = data
        if(isFeatureEnabled())
        {
            try{
                val map = varData.toMutableMap()

                // These two entries are built in this order on purpose: the popup check sets the
                // flags that the type lookup below reads.
                map["rvAfterPopup"] = JsonPrimitive(canShowRvAfterRewardPopup())
                map["rvAfterPopupType"] = JsonPrimitive(getRvAfterRewardPopupType())

                varData = JsonObject(map)
            }catch (e: Exception){
                Logger.e("Feature:", "RVAfterReward error in sending json data", e)
            }
        }
        return varData
    }

    fun getSessionData(data: JsonObject): JsonObject {
        var varData = data
        if(isFeatureEnabled())
        {
            try{
                val rvAfterRewardObject = buildJsonObject {
                    put("rvAfterRewardMultipliers", JsonArray(rvAfterRewardRuntime.bonusRewardMultipliers.map { JsonPrimitive(it) }))
                    put("rvAfterNeedleSpeed", JsonPrimitive(rvAfterRewardRuntime.bonusNeedleSpeed))
                    // The cross delay and button-close are sent only when the delayed cross is
                    // enabled, and 0 otherwise.
                    put("rvAfterCrossDelay", JsonPrimitive(if(isDelayedCrossButtonEnabled){rvAfterRewardRuntime.crossDelay} else{0}))
                    put("rvAfterOnlyButtonClose", JsonPrimitive(if(isDelayedCrossButtonEnabled){rvAfterRewardRuntime.onlyButtonClose} else{0}))
                    put("rvAfterCoinGrantAnim", JsonPrimitive(rvAfterRewardRuntime.coinGrantAnimation))
                    put("rvAfterButtonPulsation", JsonPrimitive(rvAfterRewardRuntime.w2eButtonPulsation))
                }

                val map = varData.toMutableMap()
                map["rvAfterReward"] = rvAfterRewardObject

                // If building the object throws, the original data is returned without the
                // "rvAfterReward" key.
                varData = JsonObject(map)
            }catch (e: Exception){
                Logger.e("Feature:", "RVAfterReward error in sending session data", e)
            }
        }
        return varData
    }

    fun onPuzzleClear() {
        // A positive gap goes through decPopupShownPuzzleGap, and a zero or negative gap is reset
        // to 0.
        if(AdmonMediation.getInstance().mediation.mediationData.popupShownPuzzleGap > 0){
            AdmonMediation.getInstance().mediation.mediationData.decPopupShownPuzzleGap()
        }else{
            AdmonMediation.getInstance().mediation.mediationData.popupShownPuzzleGap = 0
        }
    }

    fun onPopupDismissed(data: JsonObject) {
        // A missing key leaves the action empty, which takes the warning branch. A non-primitive
        // value makes jsonPrimitive throw, and this method does not catch it.
        var dismissAction: String? = ""
        if (data.containsKey("dismissAction")) {
            val dismissActionElement = data["dismissAction"]
            val dismissActionPrimitive = dismissActionElement?.jsonPrimitive
            dismissAction = dismissActionPrimitive?.contentOrNull
        }
        if(dismissAction == "w2e_trigger"){
            // Only a watch from a meter popup counts toward the daily limit. Clearing the flag
            // makes a repeated dismissal of the same popup count once.
            if(showingMeterPopup){
                showingMeterPopup = false
                AdmonMediation.getInstance().mediation.mediationData.incNumW2eDoneFromPopupForDay()
            }
        }else if(dismissAction == "close"){
            // nothing to do when the popup is closed
        }else{
            // Any action other than w2e_trigger or close only logs a warning, and no state
            // changes.
            Logger.w("Feature:", "Invalid key passed for dismiss action in rv after reward")
        }
    }
}
