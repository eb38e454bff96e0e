/*
 * Records a user's ad, purchase, crash, puzzle and wallet history through a HistoricClientModel
 * and answers aggregate queries over it for the rest of the mediation code. initialize must run
 * first: it builds the model, runs a one-time data migration, resets and opens the day's data,
 * replays any stored full-screen impression, and only then sets isInitialized. Until then, every
 * public method except showAllImpressionData returns a default or does nothing. Event writes are
 * mostly dispatched to new IO coroutines without waiting, while queries block the caller with
 * runBlocking until the model answers. A sampled job builds four weekly tracking reports from the
 * same queries.
 */
package `in`.mellavo.admon.feature.historicalClient

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the model and settings from initialize; the guard flag below is what lets callers invoke
 * any method early without hitting the non-null assertions on historicClientModel.
 */
class HistoricalClient {

    /**
     * Set only after migration, clearing and DAU creation succeed inside initialize; if any of
     * those throws, it stays false and the instance stays inert.
     */
    var isInitialized: Boolean = false
    /**
     * Null until initialize runs; every !! use in this class relies on the isInitialized guard, or
     * on being called from initialize after this is assigned.
     */
    var historicClientModel: HistoricClientModel? = null
        private set
    var settings: Settings? = null
        private set
    var fullScreenImpressionData: ImpressionData? = null
    /**
     * Per-session impression counts keyed by placement, read by getImpsCountForPlacement; a
     * placement with no entry counts as 0.
     */
    val placementImpsCurrSession: MutableMap<Int, Int> = mutableMapOf()


    /**
     * Blocks the calling thread until the migration, clearing, DAU creation and pending-impression
     * replay finish; the session-start user update is only launched, so it may still be running
     * when this returns.
     */
    fun initialize(database: MainAppDatabase, userSettings: Settings): Unit = runBlocking {
        try {
            Logger.d("Feature:", "HistoricalClient: Starting initialization")
            settings = userSettings
            historicClientModel = HistoricClientModel(database, userSettings)

            // Runs before clearPreviousData and createNewDauData, so migrated history goes through
            // the same cleanup as existing data; isInitialized is still false here, so the
            // migration calls the model directly.
            checkAndMigrateFlutterData()
            historicClientModel!!.clearPreviousData()
            historicClientModel!!.createNewDauData()
            // Set before the pending-impression replay and session update, because both return
            // immediately while this flag is false.
            isInitialized = true

            // Replays a full-screen impression stored in settings, so it is recorded in this
            // session even though it was not recorded in the one that stored it.
            checkAndUpdatePendingImpression()

            updateUserDataAtSessionStart(
                AdmonMediation.getInstance().applicationData.payerStatus,
                AdmonMediation.getInstance().admonConfig.isSubscriber(),
                AdmonMediation.getInstance().admonConfig.totalIAPAmount(),
                AdmonMediation.getInstance().admonConfig.purchaseTimestamp(),
                AdmonMediation.getInstance().admonConfig.walletBalance(),
                AdmonMediation.getInstance().applicationData.firstSessionOfTheDay
            )
            Logger.d("Feature:", "HistoricalClient: initialization complete")
            showAllImpressionData()

        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: Exception in historic client initialize", e)
        }
    }

    /**
     * Runs synchronously on the caller's thread; model exceptions are logged and swallowed, so
     * callers get no failure signal.
     */
    fun updateUserPurchase(purchaseAmt: Double, isSubscription: Boolean) {

        if (!isInitialized) return

        try {
            historicClientModel!!.updateUserPurchase(purchaseAmt, isSubscription)
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateUserPurchase", e)
        }
    }

    /**
     * Writes payer, IAP and wallet state at session start. The try covers only the launch call, so
     * exceptions thrown inside the coroutine are not logged by this catch.
     */
    private fun updateUserDataAtSessionStart(
        isPayer: Boolean,
        isSubscription: Boolean,
        totalIapAmt: Double,
        lastPurchaseTime: Long,
        walletBalance: Int,
        isFirstSession: Boolean
    ) {
        if (!isInitialized) return

        try {
            // Every write below runs in order within this one coroutine, but the coroutine is not
            // awaited by initialize.
            CoroutineScope(Dispatchers.IO).launch {
                historicClientModel!!.setUserData(
                    isPayer,
                    totalIapAmt,
                    MediationUtil.convertToMilliSeconds(lastPurchaseTime),
                    isSubscription
                )

                if (isFirstSession) {
                    val lastDauTime =
                        historicClientModel!!.lastDauMidNightTimeStamp
                    // On the first session of the day, the balance is also written under the last
                    // DAU day, but only when that day is known (nonzero) and no older than 28 days
                    // before today's midnight.
                    if (lastDauTime != 0L && lastDauTime >= MediationUtil.getDMinusNthDayMidnightTimestamp(28)) {
                        historicClientModel!!.upsertUserWalletBalance(
                            walletBalance.toLong(),
                            lastDauTime
                        )
                    }
                }
                // Runs on every session start, so today's row always ends up with the latest
                // balance; repeated sessions overwrite it through the upsert.
                historicClientModel!!.upsertUserWalletBalance(
                    walletBalance.toLong(),
                    MediationUtil.getMidnightTimestamp()
                )

                // Sampled historic client tracking, only on the first session of the day.
                if (isFirstSession && Random.nextInt(100) <= 10) {
                    sendHistoricClientTracking()
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateUserDataAtSessionStart", e)
        }
    }

    /**
     * Synchronous like updateUserPurchase; failures are logged only.
     */
    fun updateCrashesData(crashTime: Int, crashCount: Int) {

        if (!isInitialized) return

        try {
            historicClientModel!!.updateCrashesData(crashTime, crashCount)
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateCrashesData", e)
        }
    }

    fun resetCrashesDataForUser() {

        if (!isInitialized) return

        try {
            historicClientModel!!.resetCrashesDataForUser()
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: resetCrashesDataForUser", e)
        }
    }

    /**
     * The three ad-lifecycle callbacks each pass 1 in the position their event counts and 0 in the
     * other two, so one upsert adds exactly one event for the ad unit. They are fire-and-forget
     * with no error handling.
     */
    fun onAdRequest(adUnitName: String) {
        if (!isInitialized) return

        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 1, 0, 0)
        }
    }

    fun onAdLoaded(adUnitName: String) {
        if (!isInitialized) return

        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 0, 1, 0)
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        if (!isInitialized) return

        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 0, 0, 1)
        }
    }

    /**
     * The impression is recorded on an IO coroutine without waiting, so a query made right after
     * this call may not see it yet.
     */
    fun onImpressionReceived(
        adUnitName: String,
        adType: Int,
        gamePlacement: Int,
        mediationSource: Int,
        revenue: Double
    ) {

        if (!isInitialized) return
        try {
            // As in updateUserDataAtSessionStart, this catch only covers launching; errors inside
            // recordImpressionReceived are not caught here.
            CoroutineScope(Dispatchers.IO).launch {
                recordImpressionReceived(
                    adType,
                    gamePlacement,
                    mediationSource,
                    revenue,
                    adUnitName
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onImpressionReceived", e)
        }
    }

    fun onAdClick(adType: Int, gamePlacement: Int, mediationSource: Int, adUnitName: String) {

        if (!isInitialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                recordAdClick(adType, gamePlacement, mediationSource, adUnitName)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onAdClick", e)
        }
    }

    /**
     * Replays any full-screen impression that was stored in settings, blocking the caller until it
     * is recorded.
     */
    fun onAdHidden() {
        if (!isInitialized) return
        checkAndUpdatePendingImpression()
    }

    /**
     * Parses on the caller's thread and writes on an IO coroutine. A missing puzzleType becomes an
     * empty string, and so does a null or non-primitive value.
     */
    fun onPuzzleClear(data: JsonObject) {
        if (!isInitialized) return

        try {
            val puzzleType = if (data.contains("puzzleType")) {
                data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
            } else ""
            // A missing puzzleTime gives -1, while a present but non-integer value gives 0, so the
            // model can tell an absent time from an unparsable one.
            val levelTime = if (data.contains("puzzleTime")) {
                data["puzzleTime"]?.jsonPrimitive?.intOrNull ?: 0
            } else -1
            CoroutineScope(Dispatchers.IO).launch {
                historicClientModel!!.updatePuzzleClear(levelTime, puzzleType)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onPuzzleClear", e)
        }
    }

    /**
     * Flushes the model's data synchronously so it is stored before the app goes to the
     * background; exceptions are logged only.
     */
    fun onAppPause() {
        if (!isInitialized) return

        try {
            historicClientModel!!.saveData()
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onAppPause", e)
        }
    }

    /**
     * Returns 0 before initialize. For the "revert_logic" mode, when the model has no more crash
     * entries than the requested day count (for example 3 entries with numDauDays 5), it returns 1
     * without querying; any other mode, or more entries, uses the model's count.
     */
    fun getTotalCrashDaysForDauDays(numDauDays: Int, logicToRun: String): Int {

        if (!isInitialized) return 0

        if (historicClientModel!!.getTotalCrashesEntries()
            <= numDauDays && logicToRun == "revert_logic"
        ) {
            return 1
        }
        return historicClientModel!!.getTotalCrashDaysForDauDays(numDauDays)
    }

    fun getTotalCrashesForDauDays(numDauDays: Int): Int {

        if (!isInitialized) return 0

        return historicClientModel!!.getTotalCrashesForDauDays(numDauDays)
    }

    fun getTotalCrashesEntries(): Int {
        if (!isInitialized) return 0

        return historicClientModel!!.getTotalCrashesEntries()
    }

    /**
     * Range queries like this one are synchronous model calls; the timestamps are passed
     * unchanged, so the caller sets the unit and the range.
     */
    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) return 0

        return historicClientModel!!.getDauDaysLastNDays(startTimeStamp, endTimeStamp)
    }

    /**
     * Returns an empty list before initialize; otherwise blocks until the model returns up to
     * count of the latest revenues for the ad type, with -1 in both other filter positions.
     */
    fun getRevenueLatestNImps(adType: Int, count: Int): List<Double> {
        if (!isInitialized) return arrayListOf()

        return runBlocking {
            historicClientModel!!.getRevenueLatestNImps(adType.toLong(), -1, -1, count.toLong())
        }
    }

    /**
     * Returns -1 before initialize, unlike most getters here, so callers can tell "not ready"
     * apart from a real count of 0.
     */
    fun getRecordCountForAdType(adType: Int): Int {
        if (!isInitialized) return -1

        return runBlocking {
            historicClientModel!!.getImpressionCount(adType.toLong(), -1, -1)
        }
    }

    /**
     * Returns -1.0 before initialize; otherwise it is the model's average revenue over the latest
     * count impressions of the type.
     */
    fun getAverageRevenueOfLastNImpressions(adType: Int, count: Int): Double {
        if (!isInitialized) return -1.0

        return runBlocking {
            historicClientModel!!.getAverageRevenueNImps(adType.toLong(), -1, -1, count.toLong())
        }
    }

    fun getUserPayerStatus(): Boolean {
        if (!isInitialized) return false

        return historicClientModel!!.getUserPayerStatus()
    }

    fun getUserSubscriptionStatus(): Boolean {
        if (!isInitialized) return false

        return historicClientModel!!.getUserSubscriptionStatus()
    }

    fun getIapRevLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if (!isInitialized) return 0.0

        return historicClientModel!!.getIapSumLastNDays(startTimeStamp, endTimeStamp)
    }

    /**
     * Adds the windowed ad revenue to the IAP sum for the same window; a failed ad-revenue query
     * adds 0.0 instead of throwing.
     */
    fun getTotalRevLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if (!isInitialized) return 0.0

        return this.getAdRevenueLastNDays(startTimeStamp, endTimeStamp) + this.getIapRevLastNDays(
            startTimeStamp,
            endTimeStamp
        )
    }


    /**
     * Adds the lifetime revenue_sum from the model to the stored IAP total. When the lifetime map
     * or its revenue_sum key is missing, the result is the IAP total alone, not 0.
     */
    fun getTotalRevForUser(): Double {
        if (!isInitialized) return 0.0

        return runBlocking {
            val totalIapRev = historicClientModel!!.totalIapRev
            val resultMap =
                historicClientModel!!.getLifetimeData(-1, -1, -1) ?: return@runBlocking totalIapRev
            val imps = resultMap["revenue_sum"] ?: return@runBlocking totalIapRev
            totalIapRev + imps.toDouble()
        }
    }

    fun getTotalIapRevForUser(): Double {
        if (!isInitialized) return 0.0

        return historicClientModel!!.totalIapRev
    }

    /**
     * Reads only the in-memory map for the current session, not the database.
     */
    fun getImpsCountForPlacement(placement: Int): Int {
        if (!isInitialized) return 0

        return placementImpsCurrSession.getOrDefault(placement, 0)
    }

    /**
     * Returns 0 before initialize, and also when the lifetime map or its imps key is missing for
     * the placement.
     */
    fun getLifetimeImpsCountForPlacement(placement: Int): Int {
        if (!isInitialized) return 0

        return runBlocking {
            val resultMap =
                historicClientModel!!.getLifetimeData(-1, placement.toLong(), -1) ?: return@runBlocking 0
            val imps = resultMap["imps"] ?: return@runBlocking 0
            imps.toInt()
        }
    }

    /**
     * Returns the pair as (imps, clicks), or null when uninitialized, when no lifetime data
     * exists, or when either key is missing; a partial pair is never returned.
     */
    fun getLifetimeImpsClickForAdType(adType: Int): Pair<Int, Int>? {
        if (!isInitialized) return null
        return runBlocking {
            val resultMap = historicClientModel!!.getLifetimeData(adType.toLong(), -1, -1) ?: return@runBlocking null
            val ret = Pair(resultMap["imps"]?.toInt() ?: return@runBlocking null,
                resultMap["clicks"]?.toInt() ?: return@runBlocking null)
            ret
        }
    }

    /**
     * Returns 0 when the aggregated map has no imps key; the ad type is the only fixed filter,
     * with -1 in the other two positions.
     */
    fun getImpsCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) return 0

        return runBlocking {
            val resultMap = historicClientModel!!.getAggregatedDataLastNDays(
                adType.toLong(), -1, -1, startTimeStamp, endTimeStamp
            )
            (resultMap["imps"] ?: return@runBlocking 0).toInt()
        }
    }

    /**
     * Has no isInitialized guard, so it must only run after initialize has assigned
     * historicClientModel; initialize calls it as its last step.
     */
    fun showAllImpressionData(): Unit = runBlocking {
        historicClientModel!!.showAllImpressionData()
    }

    /**
     * Sums revenue_sum over the window with -1 in all three filter positions. Exceptions and a
     * missing key both give 0.0, so getTotalRevLastNDays still returns the IAP part.
     */
    private fun getAdRevenueLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if (!isInitialized) return 0.0

        try {
            return runBlocking {
                val resultMap = historicClientModel!!.getAggregatedDataLastNDays(
                    -1, -1, -1, startTimeStamp, endTimeStamp
                )
                (resultMap["revenue_sum"] ?: return@runBlocking 0.0).toDouble()
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAdRevenueLastNDays", e)
            return 0.0
        }
    }

    /***
     * Returns the impression count and revenue sum of a game placement and mediation source
     * within the given time range.
     */
    private fun getPlacementImpsLastNDays(
        gamePlacement: Int, mediationSource: Int,
        startTimeStamp: Long, endTimeStamp: Long,
    ): Pair<Int, Double> {

        // Returns (0, 0.0) before initialize, on any exception, and when a key is missing, so
        // callers can divide by first only after checking it for 0.
        if (!isInitialized) return Pair(0, 0.0)

        try {
            return runBlocking {
                val resultMap = historicClientModel!!.getAggregatedDataLastNDays(
                    -1, gamePlacement.toLong(), mediationSource.toLong(), startTimeStamp, endTimeStamp
                )
                val imps = resultMap["imps"]?.toInt() ?: 0
                val revenue: Double = resultMap["revenue_sum"]?.toDouble() ?: 0.0
                Pair(imps, revenue)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getPlacementImpsLastNDays", e)
            return Pair(0, 0.0)
        }
    }


    /**
     * A suspend function, so the tracking job calls it directly inside its own runBlocking. The
     * tracking code treats first as the clear count and second as the summed clear time.
     */
    private suspend fun getPuzzleClearDetailsLastNDays(
        startTimeStamp: Long,
        endTimeStamp: Long
    ): Pair<Long, Long> {
        if (!isInitialized) return Pair(0, 0)

        return historicClientModel!!.getPuzzleClearDetailsLastNDays(startTimeStamp, endTimeStamp)
    }

    /**
     * The settings entry is removed before decoding and recording, so each stored impression is
     * handled at most once, even if decoding or the model update throws.
     */
    private fun checkAndUpdatePendingImpression(): Unit = runBlocking {
        if (!isInitialized) return@runBlocking
        try {
            val storedData = settings!!.getStringOrNull("FULL_SCREEN_IMPRESSION_DATA_STORE")
            if (storedData != null) {
                settings!!.remove("FULL_SCREEN_IMPRESSION_DATA_STORE")
                val impressionData = Json.decodeFromString<ImpressionData>(storedData)
                historicClientModel!!.updateForAdImpression(impressionData)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: checkAndUpdatePendingImpression", e)
        }
    }

    /**
     * Runs at most once per settings store: any value other than "1" under the status key triggers
     * a full reset of historic data followed by an import from HistoricClientMigration.
     */
    private suspend fun checkAndMigrateFlutterData() {
        try {
            val isFlutterMigrated = settings!!.getStringOrNull("FLUTTER_MIGRATION_STATUS_v2")
            if (isFlutterMigrated == "1")
                return

            Logger.d("Feature:", "HistoricalClient: Starting Migration.")
            historicClientModel!!.resetHistoricData()
            // The flag is written before the import starts, so if a later step throws, the import
            // is not retried on the next launch and the reset data stays as the import left it.
            settings!!.putString("FLUTTER_MIGRATION_STATUS_v2", "1")
            val flutterHistoricClientData = HistoricClientMigration()
            flutterHistoricClientData.readFlutterJson()
            // Each source list is stored under the ad-type code it is paired with here: 2, 1, 3
            // and 4 for the aggregated maps, and the same four plus 6 for the per-impression
            // lists. The tracking queries below use the same first four codes.
            historicClientModel!!.migrateAggregatedImpressionData(
                flutterHistoricClientData.timeToCPMnImpsBN, 2L
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                flutterHistoricClientData.timeToCPMnImpsIT, 1L
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                flutterHistoricClientData.timeToCPMnImpsRV, 3L
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                flutterHistoricClientData.timeToCPMnImpsAO, 4L
            )
            historicClientModel!!.migrateImpsData(flutterHistoricClientData.bannerCPMs, 2L)
            historicClientModel!!.migrateImpsData(flutterHistoricClientData.interstitialCPMs, 1L)
            historicClientModel!!.migrateImpsData(flutterHistoricClientData.rewardedVideoCPMs, 3L)
            historicClientModel!!.migrateImpsData(flutterHistoricClientData.appOpenCPMs, 4L)
            historicClientModel!!.migrateImpsData(flutterHistoricClientData.audioCPMs, 6L)
            historicClientModel!!.migrateAggregatedPuzzleData(flutterHistoricClientData)
            historicClientModel!!.migratePuzzleData(flutterHistoricClientData)
            historicClientModel!!.migrateCrashesData(flutterHistoricClientData.crashesPerDauData)
            // Saves once at the end, so the imported rows are stored before initialize continues
            // with clearPreviousData.
            historicClientModel!!.saveData()
            Logger.d("Feature:", "HistoricalClient: Historic Data migration complete")
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: checkAndMigrateFlutterData", e)
        }
    }

    /**
     * Sends two trackAd events for each of several weekly windows, moving back from yesterday. It
     * blocks its IO coroutine until every query and send has finished.
     */
    private fun sendHistoricClientTracking() = runBlocking {
        val splitName = "historic_placement_tracking"
        var subtractedDayNthEnd = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        var subtractedDayNthStart = MediationUtil.getDMinusNthDayMidnightTimestamp(7)
        val seventhDayStartTime = MediationUtil.getDMinusNthDayMidnightTimestamp(28)
        var counter = 1

        // Reading the helpers as day offsets from today's midnight, the windows run from day 7 to
        // day 1, 14 to 8, 21 to 15 and 28 to 22. The next start, day 35, is older than the day-28
        // bound, so counter runs from 1 to 4.
        while (subtractedDayNthStart >= seventhDayStartTime) {
            val dauDays =
                getDauDaysLastNDays(subtractedDayNthStart, subtractedDayNthEnd)

            val puzzleCompletionTimeDetail =
                getPuzzleClearDetailsLastNDays(subtractedDayNthStart, subtractedDayNthEnd)

            // The average is total clear time divided by clear count, formatted to six decimals,
            // with "0" when the count is zero so there is no division by zero.
            val avgPuzzleClearTime =
                if (puzzleCompletionTimeDetail.first.toInt() == 0) "0"
                else MediationUtil.formatStringDouble(
                    puzzleCompletionTimeDetail.second / puzzleCompletionTimeDetail.first.toDouble(),
                    "%.6f"
                )

            // Queries placement codes 2, 1, 3, 4 and 5, each with mediation source 1, for the
            // current window.
            val paidSwipeLeftDetail =
                getPlacementImpsLastNDays(
                    2,
                    1,
                    subtractedDayNthStart,
                    subtractedDayNthEnd
                )
            val paidSwipeRightDetail =
                getPlacementImpsLastNDays(
                    1,
                    1,
                    subtractedDayNthStart,
                    subtractedDayNthEnd
                )
            val paidRegPopUpCountDetail =
                getPlacementImpsLastNDays(
                    3,
                    1,
                    subtractedDayNthStart,
                    subtractedDayNthEnd
                )
            val paidTrackingPopUpCountDetail =
                getPlacementImpsLastNDays(4, 1, subtractedDayNthStart, subtractedDayNthEnd)
            val paidNotifPopUpDetail =
                getPlacementImpsLastNDays(
                    5,
                    1,
                    subtractedDayNthStart,
                    subtractedDayNthEnd
                )

            // Each average is revenue sum divided by impression count. For example, 3 impressions
            // with a 0.9 sum give "0.300000", and 0 impressions give "0".
            val paidSwipeLeftEcpmAvg =
                if (paidSwipeLeftDetail.first == 0) "0" else MediationUtil.formatStringDouble(
                    paidSwipeLeftDetail.second / paidSwipeLeftDetail.first.toDouble(),
                    "%.6f"
                )
            val paidSwipeRightEcpmAvg =
                if (paidSwipeRightDetail.first == 0) "0" else MediationUtil.formatStringDouble(
                    paidSwipeRightDetail.second / paidSwipeRightDetail.first.toDouble(),
                    "%.6f"
                )
            val paidRegPopUpEcpmAvg =
                if (paidRegPopUpCountDetail.first == 0) "0" else MediationUtil.formatStringDouble(
                    paidRegPopUpCountDetail.second / paidRegPopUpCountDetail.first.toDouble(),
                    "%.6f"
                )
            val paidTrackingPopUpEcpmAvg =
                if (paidTrackingPopUpCountDetail.first == 0) "0" else MediationUtil.formatStringDouble(
                    paidTrackingPopUpCountDetail.second / paidTrackingPopUpCountDetail.first.toDouble(),
                    "%.6f"
                )
            val paidNotificationPopUpEcpmAvg =
                if (paidNotifPopUpDetail.first == 0) "0" else MediationUtil.formatStringDouble(
                    paidNotifPopUpDetail.second / paidNotifPopUpDetail.first.toDouble(),
                    "%.6f"
                )


            // Payload fields are joined with '@'. For example, the second window with 5 DAU days
            // gives "2@5", and the five placement counts give values such as "4@0@1@0@2".
            val fullStringOne = "$counter@$dauDays"
            val fullStringTwo = "${paidSwipeLeftDetail.first}@${paidSwipeRightDetail.first}" +
                    "@${paidRegPopUpCountDetail.first}" +
                    "@${paidTrackingPopUpCountDetail.first}@${paidNotifPopUpDetail.first}"

            val fullStringThree = "$paidSwipeLeftEcpmAvg@$paidSwipeRightEcpmAvg" +
                    "@$paidRegPopUpEcpmAvg@$paidTrackingPopUpEcpmAvg" +
                    "@$paidNotificationPopUpEcpmAvg"

            AdmonMediation.getInstance().mediation.trackAd(
                splitName,
                fullStringOne,
                puzzleCompletionTimeDetail.first.toString(),
                avgPuzzleClearTime,
                fullStringTwo,
                fullStringThree
            )


            val splitNameTwo = "historic_data_tracking"

            // Sending imps data for above events.
            val bimps = getImpsCountLastNDays(
                2, subtractedDayNthStart, subtractedDayNthEnd
            )
            // Each count is limited to the current window for ad types 2, 1, 3 and 4.
            val iimps = getImpsCountLastNDays(
                1, subtractedDayNthStart, subtractedDayNthEnd
            )
            val rimps = getImpsCountLastNDays(
                3, subtractedDayNthStart, subtractedDayNthEnd
            )
            val omps = getImpsCountLastNDays(
                4, subtractedDayNthStart, subtractedDayNthEnd
            )


            // The average uses the latest N impressions of the type, where N is the window count,
            // and the query is given no timestamps, so it covers the newest impressions rather
            // than the window itself.
            val bannerEcpmAvg = if (bimps == 0) "0" else MediationUtil.formatStringDouble(
                getAverageRevenueOfLastNImpressions(2, bimps), "%.6f"
            )
            val interstitialEcpmAvg = if (iimps == 0) "0" else MediationUtil.formatStringDouble(
                getAverageRevenueOfLastNImpressions(1, iimps), "%.6f"
            )
            val rewardedEcpmAvg = if (rimps == 0) "0" else MediationUtil.formatStringDouble(
                getAverageRevenueOfLastNImpressions(3, rimps), "%.6f"
            )
            val appOpenEcpmAvg = if (omps == 0) "0" else MediationUtil.formatStringDouble(
                getAverageRevenueOfLastNImpressions(4, omps), "%.6f"
            )


            val fullStringImpsInter = "$bimps@$iimps@$rimps@$omps"
            val fullStringEcpmInter = "$bannerEcpmAvg@$interstitialEcpmAvg@$rewardedEcpmAvg@$appOpenEcpmAvg"

            // Sends the same first three fields as the placement event, so both events for a
            // window can be matched by counter and DAU days.
            AdmonMediation.getInstance().mediation.trackAd(
                splitNameTwo,
                fullStringOne,
                puzzleCompletionTimeDetail.first.toString(),
                avgPuzzleClearTime,
                fullStringImpsInter,
                fullStringEcpmInter
            )

            // The new end is one day before the current start, and the new start moves back seven
            // days, so consecutive windows do not share a day.
            counter += 1
            subtractedDayNthEnd = MediationUtil.getSubtractedNthDayTimestamp(subtractedDayNthStart, 1)
            subtractedDayNthStart = MediationUtil.getSubtractedNthDayTimestamp(subtractedDayNthStart, 7)
        }
    }
}
