/*
 * Keeps the SDK's persisted mediation state in one MediationDataField and exposes its parts as
 * flat properties that read and write straight through to it. initialize() fills that object from
 * a per-game JSON file, and saveData() writes it back. Property changes therefore live only in
 * memory until saveData() runs. Both paths name the file from the current AdmonMediation
 * instance's config, so that singleton must be ready before either is called. Read, parse and
 * write errors are logged and swallowed, leaving the in-memory values as they were.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.model.AdUnitConfig
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class MediationData {
    /**
     * Single backing store for every property below; it is the object parsed on load and
     * serialized on save.
     */
    private val mediationDataField: MediationDataField = MediationDataField()

    fun initialize(){
        Logger.d("Data:", "MediationData: initialize")
        // Without this call the properties return whatever a freshly constructed
        // MediationDataField holds.
        loadData()
    }

    private fun loadData() {
        Logger.d("Data:", "MediationData: loadData")
        // The outer try covers naming and reading the file; the inner try covers only JSON
        // parsing, so the two kinds of failure are logged separately.
        try {
            val content = FileManager.readFile(getDataFileName())
            Logger.d("Data:", "MediationData: loadData: loaded - $content")
            if (MediationUtil.isValidString(content)) {
                try {
                    // The file must hold one top-level JSON object; an array or a primitive makes
                    // jsonObject throw, and the inner catch logs it.
                    mediationDataField.parseJson(Json.parseToJsonElement(content!!).jsonObject)
                } catch (e: Exception) {
                    Logger.e("Data:", "MediationData: Could not parse data of loadData $content", e)
                }
            }
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not parse data of loadData", e)
        }
    }

    fun saveData() {
        Logger.d("Data:", "MediationData: saveData")
        try {
                val object_json = mediationDataField.toJson()
                // The write is skipped when the serialized object fails the validity check, so
                // nothing is written on that call.
                if (MediationUtil.isValidJSONObject(object_json)) {
                    FileManager.writeFile(getDataFileName(), object_json.toString())
                }
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not parse data of saveData", e)
        }
    }

    private fun getDataFileName(): String {
        // Scopes the file to one game: a gameId of 42 gives "42-MediationData.json".
        return AdmonMediation.getInstance().admonConfig.gameId().toString() + "-MediationData.json"
    }

    /**
     * Like every flat property here, this reads and writes the nested record directly, with no
     * copy or validation.
     */
    var appOpenPuzzleGap: Int
        get() = mediationDataField.surfacingAppOpenData.appOpenPuzzleGap
        set(value) {
            mediationDataField.surfacingAppOpenData.appOpenPuzzleGap = value
        }

    fun decAppOpenPuzzleGap(){
        // Floors the gap at zero: 1 becomes 0, and a later call leaves 0 unchanged.
        if(mediationDataField.surfacingAppOpenData.appOpenPuzzleGap > 0) {
            mediationDataField.surfacingAppOpenData.appOpenPuzzleGap--
        }
    }

    var multipleBannerTrackingFlag: Int
        get() = mediationDataField.multipleBannerData.multipleBannerTrackingFlag
        set(value) {
            mediationDataField.multipleBannerData.multipleBannerTrackingFlag = value
        }

    var multipleBannerTrackingFraction: Double
        get() = mediationDataField.multipleBannerData.multipleBannerTrackingFraction
        set(value) {
            mediationDataField.multipleBannerData.multipleBannerTrackingFraction = value
        }

    var dsModelFirstPayerPrediction: Double
        get() = mediationDataField.rvCoolDownPayersData.dsModelFirstPayerPrediction
        set(value) {
            mediationDataField.rvCoolDownPayersData.dsModelFirstPayerPrediction = value
        }

    var dsModelCurrentPayerPrediction: Double
        get() = mediationDataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction
        set(value) {
            mediationDataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction = value
        }

    var rvCoolDownPayersTrackingFlag: Int
        get() = mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag
        set(value) {
            mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag = value
        }

    var rvCoolDownPayersTrackingFraction: Double
        get() = mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction
        set(value) {
            mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction = value
        }

    var popupShownPuzzleGap: Int
        get() = mediationDataField.rvAfterRewardData.popupShownPuzzleGap
        set(value) {
            mediationDataField.rvAfterRewardData.popupShownPuzzleGap = value
        }

    fun decPopupShownPuzzleGap(){
        // Unlike decAppOpenPuzzleGap there is no lower bound, so 0 becomes -1.
        mediationDataField.rvAfterRewardData.popupShownPuzzleGap--
    }

    var numW2eDoneFromPopupForDay: Int
        get() = mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay
        set(value) {
            mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay = value
        }

    fun incNumW2eDoneFromPopupForDay(){
        // Plain increment; nothing in this class resets the daily count, so any reset has to go
        // through the setter above.
        mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay++
    }

    var screenAfterAppPause: String
        get() = mediationDataField.surfacingAppOpenData.screenAfterAppPause
        set(value) {
            mediationDataField.surfacingAppOpenData.screenAfterAppPause = value
        }

    var appOpenTrackingFlag: Int
        get() = mediationDataField.surfacingAppOpenData.appOpenTrackingFlag
        set(value) {
            mediationDataField.surfacingAppOpenData.appOpenTrackingFlag = value
        }

    var appOpenTrackingFraction: Double
        get() = mediationDataField.surfacingAppOpenData.appOpenTrackingFraction
        set(value) {
            mediationDataField.surfacingAppOpenData.appOpenTrackingFraction = value
        }

    val runtimeDownloadTime: Long
        get() = mediationDataField.runtimeDownloadTime

    fun setRuntimeDownloadTime() {
        // Stamps the current time from MediationUtil; it reaches the file only on the next
        // saveData().
        mediationDataField.runtimeDownloadTime = MediationUtil.getCurrentTimestamp()
    }

    val userConfig: UserConfig
        get() = mediationDataField.userConfig

    var bannerVariant: Int
        get() = mediationDataField.userConfig.bannerVariant
        set(value) {
            mediationDataField.userConfig.bannerVariant = value
        }

    var interstitialVariant: Int
        get() = mediationDataField.userConfig.interstitialVariant
        set(value) {
            mediationDataField.userConfig.interstitialVariant = value
        }

    var videoVariant: Int
        get() = mediationDataField.userConfig.videoVariant
        set(value) {
            mediationDataField.userConfig.videoVariant = value
        }

    var appOpenVariant: Int
        get() = mediationDataField.userConfig.appOpenVariant
        set(value) {
            mediationDataField.userConfig.appOpenVariant = value
        }

    var bannerUserType: String
        get() = mediationDataField.userConfig.bannerUserType
        set(value) {
            mediationDataField.userConfig.bannerUserType = value
        }

    var interstitialUserType: String
        get() = mediationDataField.userConfig.interstitialUserType
        set(value) {
            mediationDataField.userConfig.interstitialUserType = value
        }

    var videoUserType: String
        get() = mediationDataField.userConfig.videoUserType
        set(value) {
            mediationDataField.userConfig.videoUserType = value
        }

    var appOpenUserType: String
        get() = mediationDataField.userConfig.appOpenUserType
        set(value) {
            mediationDataField.userConfig.appOpenUserType = value
        }

    val adUnitConfig: AdUnitConfig
        get() = mediationDataField.adUnitConfig

    var bannerAdUnit: List<String>
        get() = mediationDataField.adUnitConfig.bannerAdUnit
        set(value) {
            // Stores a fresh mutable copy, so later edits to the caller's list do not reach the
            // saved data. The getter returns the stored list itself, and the other ad-unit setters
            // below follow the same pattern.
            mediationDataField.adUnitConfig.bannerAdUnit = value.toMutableList()
        }

    var interstitialAdUnit: List<String>
        get() = mediationDataField.adUnitConfig.interstitialAdUnit
        set(value) {
            mediationDataField.adUnitConfig.interstitialAdUnit = value.toMutableList()
        }

    var rvBackfillAdUnit: List<String>
        get() = mediationDataField.adUnitConfig.rvBackfillAdUnit
        set(value) {
            mediationDataField.adUnitConfig.rvBackfillAdUnit = value.toMutableList()
        }

    var videoAdUnit: List<String>
        get() = mediationDataField.adUnitConfig.videoAdUnit
        set(value) {
            mediationDataField.adUnitConfig.videoAdUnit = value.toMutableList()
        }

    var appOpenAdUnit: List<String>
        get() = mediationDataField.adUnitConfig.appOpenAdUnit
        set(value) {
            mediationDataField.adUnitConfig.appOpenAdUnit = value.toMutableList()
        }
}
