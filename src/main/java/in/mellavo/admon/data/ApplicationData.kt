/*
 * Holds the per-session ad context, which game events and ad callbacks update, and saves part of
 * it as JSON. initialize must run first: it loads the file, works out the day counters from the
 * config's install and purchase timestamps, rolls the session counters over and saves. The file
 * name comes from the config's game id, so the config must be ready before loadData or saveData.
 * Only the keys written by saveData survive a relaunch; screen, puzzle, payer status, view flags
 * and request counts start fresh on each launch.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * What admon knows of the game and the user for this session: screen, popup and puzzle, payer
 * status and calendar day, the session of the day, the last ad views and closes per ad type, the
 * rewarded video counters and the limited-ad-type phases. State that lasts across launches is
 * kept in a file per game id, the way MediationData keeps its own; it is saved on app pause.
 * Times are MediationUtil.getCurrentTimestamp() seconds.
 */
class ApplicationData {
    /**
     * 86400, in the same seconds as the timestamps.
     */
    private val secondsInDay = 24 * 60 * 60L

    var screen: String = ""
    var popup: Boolean = false

    /** Setting the puzzle number opens that puzzle. */
    var puzzle: Int = 0
        set(value) {
            // Every assignment, even of the same number, restarts the open time and clears the
            // threshold status.
            field = value
            puzzleOpenTime = MediationUtil.getCurrentTimestamp()
            puzzleClearThresholdStatus = false
        }
    var puzzleType: String = ""
    var puzzleOpenTime: Long = 0
    var puzzleClearTime: Long = 0
    var puzzleClearThresholdStatus: Boolean = false

    var payerStatus: Boolean = false
    /** Days since install, the install day being day 1. */
    var calendarDay: Int = 1
    /** Days since the last purchase. */
    var lastPurchaseDay: Int = 0
    var buildNumber: Int = 0
    var clientId: Int = 0

    var appPause: Boolean = false
    private var appPauseTime: Long = 0
    /**
     * Computed on each read; any volume above zero counts as sound on.
     */
    val appSoundStatus: Boolean
        get() = DeviceUtil.deviceVolumePercentage > 0

    var firstSessionOfTheDay: Boolean = false
    var sessionNumOfTheDay: Int = 0
    var totalSoftLaunchInADay: Int = 0
    /**
     * Midnight of the day of the last session, compared in initialize to detect a new day.
     */
    private var lastSessionMidnight: Long = 0

    private var lastAdViewName: String = ""
    private var lastAdViewTime: Long = 0
    private var lastInterstitialShowTime: Long = 0
    var lastInterstitialCloseTime: Long = 0
    var lastRewardedVideoCloseTime: Long = 0
    var lastAudioViewTime: Long = 0
    var lastAudioCloseTime: Long = 0

    /** Whether a full-screen ad of each type is on screen. */
    var interstitialView: Boolean = false
    var rewardedVideoView: Boolean = false
    var appOpenView: Boolean = false

    var interstitialGameViewRequestCount: Int = 0
    var rewardedVideoGameViewRequestCount: Int = 0

    /**
     * initialize copies these into the prevSession fields and then zeroes them.
     */
    private var sessionRVWatched: Int = 0
    private var sessionRVCapHit: Int = 0
    private var sessionCoinGranted: Int = 0
    private var capRVCount: Int = 0
    var prevSessionRVWatched: Int = 0
    var prevSessionRVCapHit: Int = 0
    var prevSessionCoinGranted: Int = 0

    /**
     * The private setter leaves setCurrentPhase and loadData as the only writers.
     */
    var currentPhase: Int = 0
        private set
    private var previousPhase: Int = 0
    /**
     * -1 until it is set or loaded from the file.
     */
    private var phaseLogicToRun: Int = -1

    /**
     * Loads the kept state, then starts the session: a new calendar day makes this the first
     * session of the day, and the last session's rewarded video counters become the previous
     * session's.
     */
    fun initialize() {
        loadData()
        val config = AdmonMediation.getInstance().admonConfig
        val today = MediationUtil.getMidnightTimestamp()
        // Integer division of midnight differences; for example, an install midnight 172800
        // seconds before today's gives 2 + 1 = day 3.
        calendarDay = ((today - MediationUtil.getMidnightTimestamp(config.installTimestamp())) / secondsInDay).toInt() + 1
        // No +1 here, so a purchase today gives 0.
        lastPurchaseDay = ((today - MediationUtil.getMidnightTimestamp(config.purchaseTimestamp())) / secondsInDay).toInt()
        // A payer is anyone with any IAP amount or a subscription.
        payerStatus = config.totalIAPAmount() > 0 || config.isSubscriber()
        // If the build number cannot be read, the previous value (0 on a first run) is kept and
        // the session still starts.
        try {
            buildNumber = MediationUtil.getBuildNumber()
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: no build number", e)
        }
        // A first run has lastSessionMidnight 0 unless it was loaded, so it counts as the first
        // session of the day.
        firstSessionOfTheDay = today != lastSessionMidnight
        // Example: a third launch on the same day loads 2 and stores 3, and the next day starts
        // again at 1. totalSoftLaunchInADay is not reset here.
        sessionNumOfTheDay = if (firstSessionOfTheDay) 1 else sessionNumOfTheDay + 1
        lastSessionMidnight = today
        // This runs after loadData, so the previous-session values are the counters saved by the
        // last launch.
        prevSessionRVWatched = sessionRVWatched
        prevSessionRVCapHit = sessionRVCapHit
        prevSessionCoinGranted = sessionCoinGranted
        sessionRVWatched = 0
        sessionRVCapHit = 0
        sessionCoinGranted = 0
        // Saved at once, so the new session number and midnight are kept even if the app never
        // pauses.
        saveData()
    }

    fun onAppPause() {
        appPause = true
        // Saved so that the pause time is still there on the next launch through getAppPauseTime.
        appPauseTime = MediationUtil.getCurrentTimestamp()
        saveData()
    }

    fun onAppResume() {
        appPause = false
    }

    fun getAppPauseTime(): Long = appPauseTime

    /** {"screen": name, "isPopup": true when the screen is a popup}. */
    fun onScreenChange(data: JsonObject) {
        // A missing screen keeps the old name, but a missing isPopup resets popup to false.
        screen = data["screen"]?.jsonPrimitive?.contentOrNull ?: screen
        popup = data["isPopup"]?.jsonPrimitive?.booleanOrNull ?: false
    }

    /** {"puzzle": the cleared puzzle, "puzzleType": its type}; the next puzzle opens. */
    fun onPuzzleClear(data: JsonObject) {
        // A missing puzzle falls back to the current one, so the count still goes up by one; for
        // example, {"puzzle": 12} opens puzzle 13.
        val cleared = data["puzzle"]?.jsonPrimitive?.intOrNull ?: puzzle
        puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: puzzleType
        // Set before puzzle, so the clear time is never later than the new puzzle's open time from
        // the setter.
        puzzleClearTime = MediationUtil.getCurrentTimestamp()
        puzzle = cleared + 1
    }

    /** {"coins": the coins the rewarded video granted}. */
    fun onRewardedVideoCoinGranted(data: JsonObject) {
        // Missing or non-integer coins add 0.
        sessionCoinGranted += data["coins"]?.jsonPrimitive?.intOrNull ?: 0
    }

    fun onRewardedVideoCapHit() {
        // A flag, not a count: several cap hits in one session still store 1.
        sessionRVCapHit = 1
    }

    fun onRewardedVideoCapReset() {
        // Only capRVCount resets; sessionRVCapHit stays as it was.
        capRVCount = 0
    }

    fun incrementCapRVCount() {
        capRVCount++
    }

    fun incrementSessionRVWatched() {
        sessionRVWatched++
    }

    fun incrementTotalSoftLaunchInADay() {
        totalSoftLaunchInADay++
    }

    fun incInterstitialGameViewRequestCount() {
        interstitialGameViewRequestCount++
    }

    fun incRewardedVideoGameViewRequestCount() {
        rewardedVideoGameViewRequestCount++
    }

    fun getLastAdViewName(): String = lastAdViewName

    fun setLastAdViewName(name: String) {
        lastAdViewName = name
    }

    /** 0 when no ad was viewed yet. */
    fun getLastAdViewTime(): Long = lastAdViewTime

    fun setLastAdViewTime() {
        lastAdViewTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastInterstitialShowTime(): Long = lastInterstitialShowTime

    fun setLastInterstitialShowTime() {
        lastInterstitialShowTime = MediationUtil.getCurrentTimestamp()
    }

    /** A close also ends the full-screen view of that type. */
    fun setLastInterstitialCloseTime() {
        // A close also ends the interstitial view, so interstitialView goes back to false here.
        lastInterstitialCloseTime = MediationUtil.getCurrentTimestamp()
        interstitialView = false
    }

    fun setLastRewardedVideoCloseTime() {
        lastRewardedVideoCloseTime = MediationUtil.getCurrentTimestamp()
        // The same for rewarded video; the audio close below has no view flag to clear.
        rewardedVideoView = false
    }

    fun setLastAudioViewTime() {
        lastAudioViewTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastAudioCloseTime() {
        lastAudioCloseTime = MediationUtil.getCurrentTimestamp()
    }


    fun setCurrentPhase(phase: Int) {
        currentPhase = phase
    }

    fun getPreviousPhase(): Int = previousPhase

    fun setPreviousPhase(phase: Int) {
        previousPhase = phase
    }

    fun getPhaseLogicToRun(): Int = phaseLogicToRun

    fun setPhaseLogicToRun(logic: Int) {
        phaseLogicToRun = logic
    }

    /**
     * Each key falls back to the current value, so a missing or wrongly typed entry keeps the
     * default. A blank file returns early. Malformed JSON, or a root that is not an object, throws
     * before any field changes and is only logged.
     */
    private fun loadData() {
        try {
            val content = FileManager.readFile(getDataFileName())
            if (!MediationUtil.isValidString(content)) return
            val data = Json.parseToJsonElement(content).jsonObject
            fun long(key: String) = data[key]?.jsonPrimitive?.longOrNull
            fun int(key: String) = data[key]?.jsonPrimitive?.intOrNull
            lastSessionMidnight = long("lastSessionMidnight") ?: lastSessionMidnight
            sessionNumOfTheDay = int("sessionNumOfTheDay") ?: sessionNumOfTheDay
            totalSoftLaunchInADay = int("totalSoftLaunchInADay") ?: totalSoftLaunchInADay
            lastAdViewName = data["lastAdViewName"]?.jsonPrimitive?.contentOrNull ?: lastAdViewName
            lastAdViewTime = long("lastAdViewTime") ?: lastAdViewTime
            lastInterstitialShowTime = long("lastInterstitialShowTime") ?: lastInterstitialShowTime
            lastInterstitialCloseTime = long("lastInterstitialCloseTime") ?: lastInterstitialCloseTime
            lastRewardedVideoCloseTime = long("lastRewardedVideoCloseTime") ?: lastRewardedVideoCloseTime
            lastAudioViewTime = long("lastAudioViewTime") ?: lastAudioViewTime
            lastAudioCloseTime = long("lastAudioCloseTime") ?: lastAudioCloseTime
            appPauseTime = long("appPauseTime") ?: appPauseTime
            sessionRVWatched = int("sessionRVWatched") ?: sessionRVWatched
            sessionRVCapHit = int("sessionRVCapHit") ?: sessionRVCapHit
            sessionCoinGranted = int("sessionCoinGranted") ?: sessionCoinGranted
            capRVCount = int("capRVCount") ?: capRVCount
            currentPhase = int("currentPhase") ?: currentPhase
            previousPhase = int("previousPhase") ?: previousPhase
            phaseLogicToRun = int("phaseLogicToRun") ?: phaseLogicToRun
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data of loadData", e)
        }
    }

    /**
     * Rewrites the whole file each time; the keys must match the ones loadData reads.
     */
    fun saveData() {
        try {
            FileManager.writeFile(getDataFileName(), buildJsonObject {
                put("lastSessionMidnight", lastSessionMidnight)
                put("sessionNumOfTheDay", sessionNumOfTheDay)
                put("totalSoftLaunchInADay", totalSoftLaunchInADay)
                put("lastAdViewName", lastAdViewName)
                put("lastAdViewTime", lastAdViewTime)
                put("lastInterstitialShowTime", lastInterstitialShowTime)
                put("lastInterstitialCloseTime", lastInterstitialCloseTime)
                put("lastRewardedVideoCloseTime", lastRewardedVideoCloseTime)
                put("lastAudioViewTime", lastAudioViewTime)
                put("lastAudioCloseTime", lastAudioCloseTime)
                put("appPauseTime", appPauseTime)
                put("sessionRVWatched", sessionRVWatched)
                put("sessionRVCapHit", sessionRVCapHit)
                put("sessionCoinGranted", sessionCoinGranted)
                put("capRVCount", capRVCount)
                put("currentPhase", currentPhase)
                put("previousPhase", previousPhase)
                put("phaseLogicToRun", phaseLogicToRun)
            }.toString())
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not save data", e)
        }
    }

    private fun getDataFileName(): String {
        // For example, game id 33 gives "33-ApplicationData.json", so each game keeps its own
        // state.
        return AdmonMediation.getInstance().admonConfig.gameId().toString() + "-ApplicationData.json"
    }
}
