package `in`.mellavo.admon.feature.historicalClient

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The historical client's store, written from the ad callbacks' threads one change at a time. Impressions, clicks and revenue are kept per day (28 days) and for
 * the lifetime in AggregatedImpressionData, the latest impressions per ad type in
 * ImpressionLevelData, requests and loads per ad unit and day in AdUnitData, and puzzles and the
 * wallet per active (DAU) day in AggregatedGameData. The user's purchases, crashes per day and the
 * recent puzzle clears are kept in settings. An ad type, placement or source of -1 matches any.
 */
class HistoricClientModel(private val database: MainAppDatabase, private val settings: Settings) {
    private val keptDays = 28L
    private val keptImpressionsPerType = 100L
    private val keptPuzzleClears = 50
    private val lifetimeTimeStamp = 253402300800000L
    private val secondsInDay = 24 * 60 * 60L

    private val userDataKey = "HISTORIC_USER_DATA"
    private val crashesKey = "HISTORIC_CRASHES_PER_DAU"
    private val puzzleClearKey = "HISTORIC_PUZZLE_CLEARS"

    private val crashesSerializer = MapSerializer(Long.serializer(), Int.serializer())
    private val puzzleClearsSerializer = ListSerializer(PuzzleClearData.serializer())

    /** The last active day before today, 0 when there is none. */
    var lastDauMidNightTimeStamp: Long = 0L
        private set

    private var userData = loadUserData()
    private var crashesPerDau: MutableMap<Long, Int> = load(crashesKey, crashesSerializer)?.toMutableMap() ?: HashMap()
    private var puzzleClears: MutableList<PuzzleClearData> = load(puzzleClearKey, puzzleClearsSerializer)?.toMutableList() ?: ArrayList()

    val totalIapRev: Double
        get() = userData.lifetimeIapRevenueSum

    private fun today() = MediationUtil.getMidnightTimestamp()

    private fun <T> load(key: String, serializer: kotlinx.serialization.KSerializer<T>): T? = try {
        settings.getStringOrNull(key)?.let { Json.decodeFromString(serializer, it) }
    } catch (e: Exception) {
        Logger.e("Feature:", "HistoricClientModel: could not read $key", e)
        null
    }

    private fun loadUserData(): UserData =
        load(userDataKey, UserData.serializer()) ?: UserData(0L, false, false, 0.0, HashMap())

    /** Drops what is older than the kept days; lifetime rows stay. */
    fun clearPreviousData() {
        val cutoff = MediationUtil.getDMinusNthDayMidnightTimestamp(keptDays)
        database.aggregatedImpressionDataQueries.deletePreviousData(cutoff)
        database.aggregatedAdUnitDataQueries.deletePreviousData(cutoff)
        database.aggregatedGameDataQueries.deletePreviousData(cutoff, keptDays)
        crashesPerDau.keys.removeAll { it < cutoff }
        userData.dayLevelIapSum.keys.removeAll { it < cutoff }
    }

    /** Today becomes an active day; the last one before it is remembered. */
    fun createNewDauData() {
        val today = today()
        lastDauMidNightTimeStamp = database.aggregatedGameDataQueries.getLastDauDayTimeStamp(today).executeAsOneOrNull()?.MAX ?: 0L
        if (database.aggregatedGameDataQueries.getData(today).executeAsOneOrNull() == null) {
            database.aggregatedGameDataQueries.insert(today, 0, 0, 0)
        }
    }

    fun setUserData(isPayer: Boolean, totalIapAmt: Double, lastPurchaseTimeMs: Long, isSubscription: Boolean) {
        userData.isUserPayer = isPayer
        userData.lifetimeIapRevenueSum = maxOf(userData.lifetimeIapRevenueSum, totalIapAmt)
        userData.lastPurchaseTimeStamp = maxOf(userData.lastPurchaseTimeStamp, lastPurchaseTimeMs)
        userData.isUserSubscriber = isSubscription
        saveData()
    }

    @Synchronized
    fun updateUserPurchase(purchaseAmt: Double, isSubscription: Boolean) {
        val today = today()
        userData.isUserPayer = true
        userData.isUserSubscriber = userData.isUserSubscriber || isSubscription
        userData.lifetimeIapRevenueSum += purchaseAmt
        userData.dayLevelIapSum[today] = (userData.dayLevelIapSum[today] ?: 0.0) + purchaseAmt
        userData.lastPurchaseTimeStamp = MediationUtil.convertToMilliSeconds(MediationUtil.getCurrentTimestamp())
        saveData()
    }

    fun getUserPayerStatus(): Boolean = userData.isUserPayer

    fun getUserSubscriptionStatus(): Boolean = userData.isUserSubscriber

    fun getIapSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double =
        userData.dayLevelIapSum.filterKeys { it in startTimeStamp..endTimeStamp }.values.sum()

    /** The wallet balance on an active day; a day without a row gets one. */
    @Synchronized
    fun upsertUserWalletBalance(balance: Long, midNightTimeStamp: Long) {
        val queries = database.aggregatedGameDataQueries
        val row = queries.getData(midNightTimeStamp).executeAsOneOrNull()
        if (row == null) queries.insert(midNightTimeStamp, 0, 0, balance)
        else queries.incrementData(0, 0, balance - row.walletBalance, midNightTimeStamp)
    }

    /** A puzzle cleared today, in levelTime seconds (-1 when unknown). */
    @Synchronized
    fun updatePuzzleClear(levelTime: Int, puzzleType: String) {
        val today = today()
        upsertUserWalletBalance(database.aggregatedGameDataQueries.getData(today).executeAsOneOrNull()?.walletBalance ?: 0, today)
        database.aggregatedGameDataQueries.incrementData(1, maxOf(levelTime, 0).toLong(), 0, today)
        puzzleClears.add(PuzzleClearData(puzzleType, levelTime.toLong(), false))
        while (puzzleClears.size > keptPuzzleClears) puzzleClears.removeAt(0)
    }

    /** The last cleared puzzle was followed by an interstitial. */
    fun updateInterstitialSeenOnPuzzleClear() {
        puzzleClears.lastOrNull()?.isInterstitialShown = true
    }

    /** Puzzles cleared and the seconds spent on them over the active days in the range. */
    fun getPuzzleClearDetailsLastNDays(startTimeStamp: Long, endTimeStamp: Long): Pair<Long, Long> {
        val rows = database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp, endTimeStamp).executeAsList()
        return Pair(rows.sumOf { it.puzzleCount }, rows.sumOf { it.puzzleClearTime })
    }

    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int =
        database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp, endTimeStamp).executeAsList().size

    /** crashTime in seconds; crashes count on the day they happened. */
    @Synchronized
    fun updateCrashesData(crashTime: Int, crashCount: Int) {
        val day = MediationUtil.getMidnightTimestamp(crashTime.toLong())
        crashesPerDau[day] = (crashesPerDau[day] ?: 0) + crashCount
        saveData()
    }

    fun resetCrashesDataForUser() {
        crashesPerDau.clear()
        saveData()
    }

    fun getTotalCrashesEntries(): Int = crashesPerDau.size

    /** The crashes on each of the last numDauDays active days, today included. */
    private fun crashesOnDauDays(numDauDays: Int): List<Int> =
        database.aggregatedGameDataQueries.getLatestNDaysData(0, today()).executeAsList()
            .map { it.midNightTimeStamp }.sortedDescending().take(numDauDays).map { crashesPerDau[it] ?: 0 }

    fun getTotalCrashesForDauDays(numDauDays: Int): Int = crashesOnDauDays(numDauDays).sum()

    /** The days with at least one crash among the last numDauDays active days. */
    fun getTotalCrashDaysForDauDays(numDauDays: Int): Int = crashesOnDauDays(numDauDays).count { it > 0 }

    @Synchronized
    fun upsertAdUnitData(adUnitName: String, requestCount: Long, loadCount: Long, loadFailCount: Long) {
        val today = today()
        val queries = database.aggregatedAdUnitDataQueries
        if (queries.selectByAdUnitAndDay(adUnitName, today).executeAsOneOrNull() == null) {
            queries.insert(adUnitName, today, requestCount, loadCount, loadFailCount)
        } else {
            queries.incrementData(requestCount, loadCount, loadFailCount, adUnitName, today)
        }
    }

    /** One impression: its day and lifetime aggregates, and the impression itself. */
    fun updateForAdImpression(impressionData: ImpressionData) {
        updateAggregatedValuesForImpression(impressionData, impressionData.revenue, 1L, impressionData.clicks)
        updateImpressionLevelData(impressionData)
    }

    @Synchronized
    fun updateAggregatedValuesForImpression(impressionData: ImpressionData, revenue: Double, imps: Long, clicks: Long) {
        val queries = database.aggregatedImpressionDataQueries
        val day = MediationUtil.getMidnightTimestamp(impressionData.timeStamp)
        with(impressionData) {
            database.transaction {
                if (queries.getData(day, adType, gamePlacement, mediationSource, adUnitName).executeAsOneOrNull() == null) {
                    queries.insert(revenue, imps, clicks, day, adType, gamePlacement, mediationSource, adUnitName)
                } else {
                    queries.incrementData(revenue, imps, clicks, day, adType, gamePlacement, mediationSource, adUnitName)
                }
                if (queries.getData(lifetimeTimeStamp, adType, gamePlacement, mediationSource, "").executeAsOneOrNull() == null) {
                    queries.insertLifetime(revenue, imps, clicks, adType, gamePlacement, mediationSource)
                } else {
                    queries.updateLifetime(revenue, imps, clicks, adType, gamePlacement, mediationSource)
                }
            }
        }
    }

    /** Keeps the latest impressions of each ad type. */
    @Synchronized
    fun updateImpressionLevelData(impressionData: ImpressionData) {
        val queries = database.impressionLevelDataQueries
        with(impressionData) {
            try {
                queries.insert(adType, gamePlacement, mediationSource, revenue, timeStamp)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricClientModel: impression of $timeStamp already kept", e)
            }
            while (queries.getRecordCount(adType, gamePlacement, mediationSource).executeAsOne() > keptImpressionsPerType) {
                queries.checkImpressionLimit(adType, gamePlacement, mediationSource)
            }
        }
    }

    fun getRevenueLatestNImps(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long): List<Double> =
        database.impressionLevelDataQueries.getNImpressionsOfType(adType, gamePlacement, mediationSource, count)
            .executeAsList().map { it.revenue }

    fun getImpressionCount(adType: Long, gamePlacement: Long, mediationSource: Long): Int =
        database.impressionLevelDataQueries.getRecordCount(adType, gamePlacement, mediationSource).executeAsOne().toInt()

    fun getAverageRevenueNImps(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long): Double =
        database.impressionLevelDataQueries.getNImpressionRevenueAverage(adType, gamePlacement, mediationSource, count)
            .executeAsOneOrNull()?.average_revenue ?: 0.0

    /** revenue_sum, imps and clicks over the lifetime, or null when nothing was seen. */
    fun getLifetimeData(adType: Long, gamePlacement: Long, mediationSource: Long): Map<String, Number>? {
        val row = database.aggregatedImpressionDataQueries.getLifetime(adType, gamePlacement, mediationSource).executeAsOneOrNull()
        val revenue = row?.revenueSum ?: return null
        return mapOf("revenue_sum" to revenue, "imps" to (row.countOfImpressions ?: 0L), "clicks" to (row.clicks ?: 0L))
    }

    /** revenue_sum, imps and clicks over the days in the range. */
    fun getAggregatedDataLastNDays(adType: Long, gamePlacement: Long, mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long): Map<String, Number> {
        val rows = database.aggregatedImpressionDataQueries
            .getLatestNDaysData(adType, gamePlacement, mediationSource, startTimeStamp, endTimeStamp).executeAsList()
            .filter { it.midNightTimeStamp != lifetimeTimeStamp }
        return mapOf("revenue_sum" to rows.sumOf { it.revenueSum }, "imps" to rows.sumOf { it.countOfImpressions }, "clicks" to rows.sumOf { it.clicks })
    }

    fun showAllImpressionData() {
        val rows = database.aggregatedImpressionDataQueries.getLatestNDaysData(-1, -1, -1, 0, lifetimeTimeStamp).executeAsList()
        rows.forEach { Logger.d("Feature:", "HistoricClientModel: $it") }
    }

    /** Keeps the settings-held data; the tables are written as they change. */
    fun saveData() {
        settings.putString(userDataKey, Json.encodeToString(UserData.serializer(), userData))
        settings.putString(crashesKey, Json.encodeToString(crashesSerializer, crashesPerDau))
        settings.putString(puzzleClearKey, Json.encodeToString(puzzleClearsSerializer, puzzleClears))
    }

    /** Before a migration: the day aggregates and the settings-held data start empty. */
    fun resetHistoricData() {
        database.aggregatedImpressionDataQueries.deletePreviousData(Long.MAX_VALUE)
        database.aggregatedAdUnitDataQueries.deletePreviousData(Long.MAX_VALUE)
        database.aggregatedGameDataQueries.deletePreviousData(Long.MAX_VALUE, 0)
        userData = UserData(0L, false, false, 0.0, HashMap())
        crashesPerDau.clear()
        puzzleClears.clear()
    }

    /** Day -> (revenue, impressions) of one ad type, from the Flutter app. */
    fun migrateAggregatedImpressionData(dayData: Map<Long, Pair<Double, Long>>, adType: Long) {
        for ((day, value) in dayData) {
            updateAggregatedValuesForImpression(ImpressionData(adType, -1, -1, value.first, day, 0, ""), value.first, value.second, 0)
        }
    }

    /** (time, revenue) of the latest impressions of one ad type, from the Flutter app. */
    fun migrateImpsData(impressions: List<Pair<Long, Double>>, adType: Long) {
        for ((time, revenue) in impressions) {
            updateImpressionLevelData(ImpressionData(adType, -1, -1, revenue, time, 0, ""))
        }
    }

    fun migrateAggregatedPuzzleData(migration: HistoricClientMigration) {
        for ((day, value) in migration.puzzlesPerDau) {
            upsertUserWalletBalance(0, day)
            database.aggregatedGameDataQueries.incrementData(value.first, value.second, 0, day)
        }
    }

    fun migratePuzzleData(migration: HistoricClientMigration) {
        puzzleClears.addAll(migration.puzzleClears)
        while (puzzleClears.size > keptPuzzleClears) puzzleClears.removeAt(0)
    }

    fun migrateCrashesData(crashes: Map<Long, Int>) {
        for ((day, count) in crashes) crashesPerDau[day] = (crashesPerDau[day] ?: 0) + count
    }
}
