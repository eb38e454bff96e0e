/*
 * Decides, once per session, which crash-based phase a user is in and persists it in
 * applicationData for the rest of the mediation code. initialize loads a runtime string chosen by
 * experiment variant and then runs checkAndUpdateUserPhaseForTheSession. That step asks the server
 * for crash data (only for listed game/client pairs), reads the stored phase, previous phase and
 * window logic, and applies the revert-window check (logic 1), the phase-memory check (logic 2) or
 * the default step-up rule. It then tracks the outcome and writes the three values back. The
 * nested FirebaseCrash class fetches and deletes server-side crash records, running one request at
 * a time and queueing a delete that arrives while a request is in flight.
 */
package `in`.mellavo.admon.feature.limitedAdTypesInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Keeps a session copy of the phase state, changes it through the rule methods, and copies it back
 * to applicationData only at the end of checkAndUpdateUserPhaseForTheSession.
 */
class LimitedAdTypesInit: FeatureInterface {

    private var limitedAdTypesInitRuntime: LimitedAdTypesInitRuntime = LimitedAdTypesInitRuntime()
    private var firebaseCrash: FirebaseCrash = FirebaseCrash()

    /**
     * -1 means no window logic. 1 makes the next session run the revert-window check and 2 the
     * phase-memory check, as read back in calculateUserPhaseForTheSession.
     */
    private var phaseLogicToRun: Int = -1
    private var currentPhaseOfUser: Int = 0
    private var previousPhaseOfUser: Int = 0
    private var numCrashesInDauDayWindow: Int = 0
    private var numCrashDaysInDauDayWindow: Int = 0
    /**
     * Tag sent as the action of the flow_logic track event; each rule that changes state
     * overwrites it.
     */
    private var action: String = "default_phase"

    private var isFeatureEnabled = false
    /**
     * Entries are "gameId_clientId", so game 9 with client 1 matches "9_1"; other pairs never
     * request crash data from the server.
     */
    private val featureEligibleGames = listOf("8_0", "9_0", "9_1", "11_0", "14_0",
        "15_0", "15_1", "17_0", "22_0", "31_0", "33_0")

    override fun initialize() {
        Logger.d("Feature:", "LimitedAdTypes: initialize")
        // A failed load skips the phase update, so the stored values from the last session stay as
        // they are, apart from the reset done inside loadRuntime.
        if (!loadRuntime()) return
        checkAndUpdateUserPhaseForTheSession()
        // Reached only after a successful load, and updateEligibility enables the feature without
        // further checks.
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime1: String = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_var1")
        val runtime2: String = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_var2")
        val runtime1_c: String = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_country_var1")
        val runtime2_c: String = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_country_var2")

        // If any of the four strings is invalid, the stored phase state is cleared so a later
        // session starts again at phase 0 with no window logic.
        if (!MediationUtil.isValidString(runtime1) || !MediationUtil.isValidString(runtime2)
            || !MediationUtil.isValidString(runtime1_c) || !MediationUtil.isValidString(runtime2_c)) {
            resetPhaseValues()
            return false
        }

        var runtime: String = ""
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_limited_ad_types_init")
        // Variant 1 gives "country1##runtime1" and variant 2 gives "country2##runtime2". Any other
        // variant passes an empty string, and whether that loads is up to
        // LimitedAdTypesInitRuntime.
        when(experimentVariant) {
            1 -> {runtime = runtime1_c + "##" + runtime1}
            2 -> {runtime = runtime2_c + "##" + runtime2}
            else -> {runtime = ""}
        }

        val loadResult = limitedAdTypesInitRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime(
            "LimitedAdTypesInit",
            loadResult,
            runtime,
            limitedAdTypesInitRuntime.toString(),
        )
        // On a failed parse the stored phases are only reported, not reset. The tag is current@
        // plus "@previous" only under logic 2, so phase 0, logic 2, previous 3 gives "0@@3", and
        // phase 2 under logic 1 gives "2@".
        if (!loadResult) {
            val trackS: String = AdmonMediation.instance.applicationData.currentPhase.toString() + "@" +
                    (if (AdmonMediation.instance.applicationData.getPhaseLogicToRun() == 2) "@" +
                            AdmonMediation.instance.applicationData.getPreviousPhase() else "")
            AdmonMediation.instance.mediation.track(
                "ad_crashes_bounce",
                "feature_eligibility",
                "selective_de_init",
                "",
                "Mismatch in runtime values",
                "",
                trackS,
            )
        }
        return loadResult
    }

    override fun updateEligibility() {
        Logger.d("Feature:", "LimitedAdTypes: updateEligibility")
        isFeatureEnabled = true
        Logger.d("Feature:", "LimitedAdTypes: feature enabled")
    }

    fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }

    /**
     * The phase decided for this session; it is 0 until initialize has run the phase logic.
     */
    val currentPhase: Int
        get() = currentPhaseOfUser

    val phase1Strength: Int
        get() = limitedAdTypesInitRuntime.phase1Strength

    val bannerRefreshRate: Int
        get() = limitedAdTypesInitRuntime.bannerRefreshRate

    /**
     * The same reset that the rule methods reach with action "reset", written straight to storage.
     */
    private fun resetPhaseValues() {
        AdmonMediation.instance.applicationData.setCurrentPhase(0)
        AdmonMediation.instance.applicationData.setPreviousPhase(0)
        AdmonMediation.instance.applicationData.setPhaseLogicToRun(-1)
    }

    private fun getCrashDataFromServer() {
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val clientId = AdmonMediation.instance.applicationData.clientId
        Logger.d("Feature:","LimitedAdTypes: getCrashDataFromServer $gameId" +"_"+ clientId)

        // Builds the key from the config game id and the stored client id, e.g. game 15 and client
        // 1 give "15_1".
        if (!featureEligibleGames.contains(gameId.toString()+"_"+clientId.toString())) return
        firebaseCrash.getCrashDataFromServer()
    }

    /**
     * Order matters: the phase is decided before tracking so the event reports the new values, and
     * it is persisted last so the next session reads this session's result.
     */
    private fun checkAndUpdateUserPhaseForTheSession() {
        getCrashDataFromServer()
        calculateUserPhaseForTheSession()
        trackFlowLogicTracking()

        AdmonMediation.instance.applicationData.setPhaseLogicToRun(phaseLogicToRun)
        AdmonMediation.instance.applicationData.setCurrentPhase(currentPhaseOfUser)
        AdmonMediation.instance.applicationData.setPreviousPhase(previousPhaseOfUser)
    }

    private fun calculateUserPhaseForTheSession() {
        phaseLogicToRun = AdmonMediation.instance.applicationData.getPhaseLogicToRun()
        currentPhaseOfUser = AdmonMediation.instance.applicationData.currentPhase
        previousPhaseOfUser = AdmonMediation.instance.applicationData.getPreviousPhase()

        // Both counts cover the last dauDayWindow days. The default step-up rule uses the
        // crash-day count, and getTrackO reports both.
        numCrashDaysInDauDayWindow = AdmonMediation.instance.featureController.historicalClient
            .getTotalCrashDaysForDauDays(limitedAdTypesInitRuntime.dauDayWindow, "default_logic")
        numCrashesInDauDayWindow =
            AdmonMediation.instance.featureController.historicalClient
                .getTotalCrashesForDauDays(limitedAdTypesInitRuntime.dauDayWindow)

        // window type at the start of the session
        val sessionPhaseLogic = phaseLogicToRun
        // The logic is captured before the branches change phaseLogicToRun. A session that starts
        // under logic 1 and is reverted still falls through to the default rule, while one that
        // starts under logic 2 never does, even if it was reset to -1.
        when (sessionPhaseLogic) {
            1 -> checkPhaseUpdateUsingPhaseRevertWindowLogic() // check revert logic for windows of type 1
            2 -> {
                checkPhaseUpdateUsingPhaseMemoryWindowLogic() // check phase memory logic for windows of type 2
                Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser");
                Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser");
                Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun");
            }
        }
        // once received the user phase and window type
        // apply default logic for default window type and phase 0-3
        if (sessionPhaseLogic == 2) { //  phase reverted to ads-on state, don't check for default logic
            Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser");
            Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser");
            Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun");
            return
        }
        if (currentPhaseOfUser == 4) {  // currentPhaseOfUser is already in max phase, don't check for default logic
            Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser");
            Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser");
            Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun");
            return;
        }

        // applying default rules here
        Logger.d("Feature:", "LimitedAdTypes: total crash days for default window $numCrashDaysInDauDayWindow")
        // crashDayDiff holds the crash-day threshold for leaving each phase. With thresholds
        // [2,3,4,5], phase 1 needs 3 crash days, and a phase with no entry gets -1, which blocks
        // any step-up.
        val phaseDiff: Int = if (limitedAdTypesInitRuntime.crashDayDiff.size <= currentPhaseOfUser) -1 else limitedAdTypesInitRuntime.crashDayDiff[currentPhaseOfUser].toInt()
        // Example: phase 0 with 2 crash days against a threshold of 2 moves to phase 1, keeps 0 as
        // previous, and switches to revert-window logic for the next session.
        if (phaseDiff != -1 && numCrashDaysInDauDayWindow >= phaseDiff) { // changing phase of user
            previousPhaseOfUser = currentPhaseOfUser
            currentPhaseOfUser = currentPhaseOfUser + 1
            phaseLogicToRun = 1
            action = "phase_change"
            // Crash records are cleared on each phase change, so the counts for the new phase
            // start from this point.
            firebaseCrash.deleteCrashDataFromServer()
        }
        Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser");
        Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser");
        Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun");
    }

    /**
     * Runs while the user sits in phase 0 after a revert, and decides whether to go back to the
     * remembered phase or forget it.
     */
    private fun checkPhaseUpdateUsingPhaseMemoryWindowLogic() {
        // A runtime value of 0 turns the memory logic off, so any remembered phase is dropped at
        // once.
        if (limitedAdTypesInitRuntime.runPhaseMemoryWindowLogic == 0) {
            currentPhaseOfUser = 0
            previousPhaseOfUser = 0
            phaseLogicToRun = -1
            action = "reset"
            return
        }

        // Only phase 0 is checked; a nonzero phase under logic 2 is left unchanged.
        if (currentPhaseOfUser != 0) {
            return
        }

        action = "default_reverted"
        // The memory window length is taken per remembered phase, indexed by previousPhaseOfUser.
        val numCrashDaysInPhaseMemoryWindow: Int =
            AdmonMediation.instance.featureController.historicalClient
                .getTotalCrashDaysForDauDays(
                    limitedAdTypesInitRuntime.phaseMemoryWindow[previousPhaseOfUser].toInt(), "phase_logic"
                );
        Logger.d(
            "Feature:", "LimitedAdTypes: total crash days for phase memory window $numCrashDaysInPhaseMemoryWindow"
        );

        val totalCrashesEntries = AdmonMediation.instance.featureController.historicalClient
            .getTotalCrashesEntries()
        // With more crash entries than the window length and no crash days inside it, the window
        // is treated as passed cleanly and the memory is dropped. This cannot happen together with
        // the branch below, because that branch needs crash days above 0.
        if (totalCrashesEntries > limitedAdTypesInitRuntime.phaseMemoryWindow[previousPhaseOfUser].toInt() && numCrashDaysInPhaseMemoryWindow == 0) {
            previousPhaseOfUser = 0
            phaseLogicToRun = -1
            action = "reset"
        }
        // Any crash day inside the memory window restores the remembered phase at once, without
        // climbing through the default thresholds, and revert-window logic takes over.
        if (numCrashDaysInPhaseMemoryWindow > 0) { // return to the previous phase
            currentPhaseOfUser = previousPhaseOfUser
            previousPhaseOfUser = 0
            phaseLogicToRun = 1
            action = "phase_reverted_change"
            firebaseCrash.deleteCrashDataFromServer()
        }
    }

    private fun checkPhaseUpdateUsingPhaseRevertWindowLogic() { // check revert phase logic, run only if phase is 1-3
        if (currentPhaseOfUser == 0) // nothing to revert in phase 0
            return

        // The revert window length depends on the current phase, indexed by currentPhaseOfUser.
        val numCrashDaysInRevertWindow: Int = AdmonMediation.instance.featureController.historicalClient
            .getTotalCrashDaysForDauDays(
                limitedAdTypesInitRuntime.revertWindow[currentPhaseOfUser].toInt(), "revert_logic"
            )


        Logger.d("Feature:", "LimitedAdTypes: total crash days for phase revert window $numCrashDaysInRevertWindow")
        // A crash inside the window keeps the phase and leaves the logic at 1, so the check runs
        // again next session.
        if (numCrashDaysInRevertWindow > 0) { // decided to not revert
            return
        }

        // With memory logic on, the dropped phase is kept as previous so the phase-memory check
        // can restore it; otherwise the user goes back to a plain phase 0.
        if (limitedAdTypesInitRuntime.runPhaseMemoryWindowLogic == 1) {
            previousPhaseOfUser = currentPhaseOfUser
            phaseLogicToRun = 2
            action = "reverted"
        } else {
            previousPhaseOfUser = 0
            phaseLogicToRun = -1
            action = "reset"
        }
        // After this line, the default rule that follows (sessionPhaseLogic is still 1) judges the
        // user from phase 0.
        currentPhaseOfUser = 0
        firebaseCrash.deleteCrashDataFromServer()
        // The counts are read again after the local crash reset in deleteCrashDataFromServer, so
        // the default rule and getTrackO use values taken after that reset, not the ones read at
        // the start.
        numCrashDaysInDauDayWindow = AdmonMediation.instance.featureController.historicalClient
            .getTotalCrashDaysForDauDays(limitedAdTypesInitRuntime.dauDayWindow, "default_logic")
        numCrashesInDauDayWindow = AdmonMediation.instance.featureController.historicalClient
            .getTotalCrashesForDauDays(limitedAdTypesInitRuntime.dauDayWindow)
    }

    private fun trackFlowLogicTracking() {
        // track tags based on phase-logic ran
        val trackS: String = currentPhaseOfUser.toString() + "@" +
                (if (currentPhaseOfUser == 1) phase1Strength.toString() + "" else "") + "@" + previousPhaseOfUser.toString()
        AdmonMediation.instance.mediation.track(
            "ad_crashes_bounce",
            "flow_logic",
            "selective_de_init",
            action,
            "",
            "",
            trackS,
        )
    }

    /**
     * Crash count and crash-day count for the dau window, as computed in this session, e.g. "5@2".
     */
    fun getTrackO(): String {
        return "$numCrashesInDauDayWindow@$numCrashDaysInDauDayWindow"
    }

    /**
     * Same format as the flow tracking tag, but built from the stored values, so it shows what was
     * persisted rather than the session fields.
     */
    fun getTrackS(): String {
        return AdmonMediation.instance.applicationData.currentPhase.toString() + "@" +
                (if (AdmonMediation.instance.applicationData.currentPhase == 1) phase1Strength.toString() + "" else "") + "@" +
                AdmonMediation.instance.applicationData.getPreviousPhase().toString();
    }

    /**
     * Wraps the get and delete calls to the crash endpoint. Both calls share one in-flight flag,
     * so the two kinds of request never overlap.
     */
    class FirebaseCrash {
        /**
         * Set just before a request is sent and cleared first thing in every callback path.
         */
        private var reqInProgress = false
        /**
         * Records a delete asked for while a request was running; each callback path issues it
         * once that request finishes.
         */
        private var deletePending = false

        fun getCrashDataFromServer() {
            val userKey = AdmonMediation.instance.admonConfig.userHashParams()
            val gameId = AdmonMediation.instance.admonConfig.gameId()
            val clientId = AdmonMediation.instance.applicationData.clientId
            val trackingId = AdmonMediation.instance.admonConfig.trackingId()

            Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer $trackingId")

            // Without a user key or tracking id nothing is sent, and no flag is changed.
            if (!MediationUtil.isValidString(userKey) || !MediationUtil.isValidString(trackingId)) {
                return
            }

            val FIREBASE_CRASHES_API_KEY = "firebaseCrashes"
            val apiUrl: String = if (AdmonMediation.instance.admonConfig.testMode()) "https://staging.admon-api.example/admon/rest" else "https://prod.admon-api.example/admon/rest"

            val params: MutableMap<String, String> = mutableMapOf()
            params["g"] = gameId.toString()
            params["c"] = clientId.toString()
            params["tr"] = trackingId

            // A get that arrives during another request is dropped, not queued, unlike a delete.
            if (reqInProgress) {return }
            Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer $apiUrl $params")
            reqInProgress = true
            // The request names the endpoint, the action and the params g, c and tr, and passes
            // the user key.
            DownloadManager.sendRequest(apiUrl, FIREBASE_CRASHES_API_KEY, "get", params, userKey, object : DownloadManagerCallback {
                override fun onSuccess(data: String) {
                    Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer: downloaded data $data")
                    // The flag is cleared before any pending delete so that the delete is not
                    // queued again behind this finished request.
                    reqInProgress = false
                    if (!MediationUtil.isValidString(data)) {
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                        return;
                    }

                    try {
                        val dataJSON: JsonObject = Json.parseToJsonElement(data).jsonObject
                        // A reply counts only if it echoes the same endpoint and the "get" action
                        // and carries a "d" object. Anything else is logged and ignored.
                        if (MediationUtil.isValidJSONObject(dataJSON) && dataJSON["c"]?.jsonPrimitive?.contentOrNull == FIREBASE_CRASHES_API_KEY
                            && dataJSON["a"]?.jsonPrimitive?.contentOrNull == "get" && dataJSON["d"]?.jsonObject != null) {
                            Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer: config is successfully downloaded $dataJSON")
                            val data1 = dataJSON["d"]?.jsonObject ?: JsonObject(mapOf())
                            // A missing or non-numeric field falls back to 0, so a bare "d" object
                            // stores zero crashes.
                            val crashes: Int = data1["crc"]?.jsonPrimitive?.intOrNull ?: 0
                            val lastcrash: Long = data1["lc"]?.jsonPrimitive?.longOrNull ?: 0L
                            // lc is read as a Long but handed over as an Int, so values above the
                            // Int range wrap.
                            AdmonMediation.instance.featureController.historicalClient.updateCrashesData(lastcrash.toInt(), crashes)
                        } else {
                            Logger.w("Feature:", "LimitedAdTypes: getCrashDataFromServer: Downloaded config is invalid $dataJSON");
                        }
                    } catch (e: Exception) {
                        Logger.w("Feature:", "LimitedAdTypes: getCrashDataFromServer: Error in Downloaded config");
                    }

                    // Parse errors and invalid replies also reach this point, so a queued delete
                    // runs whatever the get returned.
                    if (deletePending) {
                        deletePending = false
                        deleteCrashDataFromServer()
                    }
                }

                override fun onFailure(error: String?) {
                    Logger.w("Feature:", "LimitedAdTypes: Config failed to download. Reason - $error");
                    reqInProgress = false
                    // A failed get still releases any queued delete.
                    if (deletePending) {
                        deletePending = false
                        deleteCrashDataFromServer()
                    }
                }
            })
        }

        fun deleteCrashDataFromServer() {
            Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer")
            // The local crash data is cleared before any checks, so it is reset even when the
            // server call is skipped for missing keys or deferred as pending.
            AdmonMediation.instance.featureController.historicalClient
                .resetCrashesDataForUser()

            val userKey = AdmonMediation.instance.admonConfig.userHashParams()
            val gameId = AdmonMediation.instance.admonConfig.gameId()
            val clientId = AdmonMediation.instance.applicationData.clientId
            val trackingId = AdmonMediation.instance.admonConfig.trackingId()

            if (!MediationUtil.isValidString(userKey) || !MediationUtil.isValidString(trackingId)) {
                return
            }

            val FIREBASE_CRASHES_API_KEY = "firebaseCrashes"
            val apiUrl: String = if (AdmonMediation.instance.admonConfig.testMode()) "https://staging.admon-api.example/admon/rest" else "https://prod.admon-api.example/admon/rest"

            val params: MutableMap<String, String> = mutableMapOf()
            params["g"] = gameId.toString()
            params["c"] = clientId.toString()
            params["tr"] = trackingId

            // Marks the delete as pending behind the running request instead of dropping it. The
            // later call re-runs this whole method, which repeats the local reset and so
            // overwrites data a finishing get has just stored.
            if (reqInProgress) {
                deletePending = true
                return
            }
            Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer $apiUrl $params")
            reqInProgress = true
            DownloadManager.sendRequest(apiUrl, FIREBASE_CRASHES_API_KEY, "delete", params, userKey, object : DownloadManagerCallback {
                override fun onSuccess(data: String) {
                    Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer: downloaded data $data")
                    reqInProgress = false
                    if (!MediationUtil.isValidString(data)) {
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                        return
                    }
                    try {
                        val dataJSON: JsonObject = Json.parseToJsonElement(data).jsonObject
                        // Checks the reply in the same way as the get, but for the "delete"
                        // action; the result is only logged.
                        if (MediationUtil.isValidJSONObject(dataJSON) && dataJSON["c"]?.jsonPrimitive?.contentOrNull == FIREBASE_CRASHES_API_KEY
                            && dataJSON["a"]?.jsonPrimitive?.contentOrNull == "delete" && dataJSON["d"]?.jsonObject != null) {
                            Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer: config is successfully downloaded");
                        } else {
                            Logger.w("Feature:", "LimitedAdTypes: deleteCrashDataFromServer:  Downloaded config is invalid");
                        }
                    } catch (e: Exception) {
                        Logger.w("Feature:", "LimitedAdTypes: deleteCrashDataFromServer: Error in Downloaded config");
                    }

                    // A delete asked for during this delete runs again once this one finishes.
                    if (deletePending) {
                        deletePending = false
                        deleteCrashDataFromServer()
                    }
                }

                override fun onFailure(error: String?) {
                    Logger.w("Feature:", "LimitedAdTypes: Config failed to download. Reason - $error");
                    reqInProgress = false
                    // A failed delete still issues any queued delete; the local reset already done
                    // is not undone.
                    if (deletePending) {
                        deletePending = false
                        deleteCrashDataFromServer()
                    }
                }
            })
        }
    }
}
