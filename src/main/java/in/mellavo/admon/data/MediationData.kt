package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.model.AdUnitConfig
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Per-user mediation state, kept in memory and persisted as JSON. Setters only change memory;
 * nothing reaches the file until saveData is called.
 */
class MediationData {
    private val mediationDataField: MediationDataField = MediationDataField()

    fun initialize(){
        Logger.d("Data:", "MediationData: initialize")
        loadData()
    }

    /**
     * Missing, invalid or unparsable content leaves the defaults of MediationDataField in place.
     * Errors are logged, never thrown to the caller.
     */
    private fun loadData() {
        Logger.d("Data:", "MediationData: loadData")
        try {
            val content = FileManager.readFile(getDataFileName())
            Logger.d("Data:", "MediationData: loadData: loaded - $content")
            if (MediationUtil.isValidString(content)) {
                try {
                    // The inner catch keeps parse failures apart from read failures, and logs the
                    // raw content that could not be parsed.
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
                // The file is written only when toJson yields a valid object, so a bad
                // serialization leaves the previous file as it was.
                if (MediationUtil.isValidJSONObject(object_json)) {
                    FileManager.writeFile(getDataFileName(), object_json.toString())
                }
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not parse data of saveData", e)
        }
    }

    /**
     * One file per game id, e.g. "42-MediationData.json". AdmonMediation must already hold its
     * config before loading or saving.
     */
    private fun getDataFileName(): String {
        return AdmonMediation.getInstance().admonConfig.gameId().toString() + "-MediationData.json"
    }

    fun getAppOpenPuzzleGap(): Int{
        return mediationDataField.surfacingAppOpenData.appOpenPuzzleGap
    }

    fun setAppOpenPuzzleGap(appOpenPuzzleGap: Int){
        mediationDataField.surfacingAppOpenData.appOpenPuzzleGap = appOpenPuzzleGap
    }

    /**
     * Clamped at zero: calling this with a gap of 0 leaves it at 0.
     */
    fun decAppOpenPuzzleGap(){
        if(mediationDataField.surfacingAppOpenData.appOpenPuzzleGap > 0) {
            mediationDataField.surfacingAppOpenData.appOpenPuzzleGap--
        }
    }

    fun getMultipleBannerTrackingFlag(): Int{
        return mediationDataField.multipleBannerData.multipleBannerTrackingFlag
    }

    fun setMultipleBannerTrackingFlag(multipleBannerTrackingFlag: Int){
        mediationDataField.multipleBannerData.multipleBannerTrackingFlag = multipleBannerTrackingFlag
    }

    fun getMultipleBannerTrackingFraction(): Double{
        return mediationDataField.multipleBannerData.multipleBannerTrackingFraction
    }

    fun setMultipleBannerTrackingFraction(multipleBannerTrackingFraction: Double){
        mediationDataField.multipleBannerData.multipleBannerTrackingFraction = multipleBannerTrackingFraction
    }

    fun getDsModelFirstPayerPrediction(): Double{
        return mediationDataField.rvCoolDownPayersData.dsModelFirstPayerPrediction
    }

    fun setDsModelFirstPayerPrediction(dsModelFirstPayerPrediction: Double){
        mediationDataField.rvCoolDownPayersData.dsModelFirstPayerPrediction = dsModelFirstPayerPrediction
    }

    fun getDsModelCurrentPayerPrediction(): Double{
        return mediationDataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction
    }

    fun setDsModelCurrentPayerPrediction(dsModelCurrentPayerPrediction: Double){
        mediationDataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction = dsModelCurrentPayerPrediction
    }

    fun getRvCoolDownPayersTrackingFlag(): Int{
        return mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag
    }

    fun setRvCoolDownPayersTrackingFlag(rvCoolDownPayersTrackingFlag: Int){
        mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag = rvCoolDownPayersTrackingFlag
    }

    fun getRvCoolDownPayersTrackingFraction(): Double{
        return mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction
    }

    fun setRvCoolDownPayersTrackingFraction(rvCoolDownPayersTrackingFraction: Double){
        mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction = rvCoolDownPayersTrackingFraction
    }

    fun getPopupShownPuzzleGap(): Int{
        return mediationDataField.rvAfterRewardData.popupShownPuzzleGap
    }

    fun setPopupShownPuzzleGap(popupShownPuzzleGap: Int){
        mediationDataField.rvAfterRewardData.popupShownPuzzleGap = popupShownPuzzleGap
    }

    /**
     * No clamp here: repeated calls take the gap below zero.
     */
    fun decPopupShownPuzzleGap(){
        mediationDataField.rvAfterRewardData.popupShownPuzzleGap--
    }

    fun getNumW2eDoneFromPopupForDay(): Int{
        return mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay
    }

    fun setNumW2eDoneFromPopupForDay(numW2eDoneFromPopupForDay: Int){
        mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay = numW2eDoneFromPopupForDay
    }

    /**
     * Nothing in this class resets the count each day; setNumW2eDoneFromPopupForDay is the only
     * way to reset it.
     */
    fun incNumW2eDoneFromPopupForDay(){
        mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay++
    }

    fun getScreenAfterAppPause(): String{
        return mediationDataField.surfacingAppOpenData.screenAfterAppPause
    }

    fun setScreenAfterAppPause(screen: String){
        mediationDataField.surfacingAppOpenData.screenAfterAppPause = screen
    }

    fun getAppOpenTrackingFlag(): Int{
        return mediationDataField.surfacingAppOpenData.appOpenTrackingFlag
    }

    fun setAppOpenTrackingFlag(appOpenTrackingFlag: Int){
        mediationDataField.surfacingAppOpenData.appOpenTrackingFlag = appOpenTrackingFlag
    }

    fun getAppOpenTrackingFraction(): Double{
        return mediationDataField.surfacingAppOpenData.appOpenTrackingFraction
    }

    fun setAppOpenTrackingFraction(appOpenTrackingFraction: Double){
        mediationDataField.surfacingAppOpenData.appOpenTrackingFraction = appOpenTrackingFraction
    }

    fun getRuntimeDownloadTime(): Long{
        return mediationDataField.runtimeDownloadTime
    }

    /**
     * Takes no value; it always stores the current timestamp.
     */
    fun setRuntimeDownloadTime() {
        mediationDataField.runtimeDownloadTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Returns the stored object itself, so changes made through it are written by the next
     * saveData.
     */
    fun getUserConfig(): UserConfig{
        return mediationDataField.userConfig
    }

    fun setBannerVariant(bannerVariant: Int){
        mediationDataField.userConfig.bannerVariant = bannerVariant
    }

    fun setInterstitialVariant(interstitialVariant: Int){
        mediationDataField.userConfig.interstitialVariant = interstitialVariant
    }

    fun setVideoVariant(videoVariant: Int){
        mediationDataField.userConfig.videoVariant = videoVariant
    }

    fun setAppOpenVariant(appOpenVariant: Int){
        mediationDataField.userConfig.appOpenVariant = appOpenVariant
    }

    fun setBannerUserType(bannerUserType: String){
        mediationDataField.userConfig.bannerUserType = bannerUserType
    }

    fun setInterstitialUserType(interstitialUserType: String){
        mediationDataField.userConfig.interstitialUserType = interstitialUserType
    }

    fun setVideoUserType(videoUserType: String){
        mediationDataField.userConfig.videoUserType = videoUserType
    }

    fun setAppOpenUserType(appOpenUserType: String){
        mediationDataField.userConfig.appOpenUserType = appOpenUserType
    }

    /**
     * Returns the stored object itself, so changes made through it are written by the next
     * saveData.
     */
    fun getAdUnitConfig(): AdUnitConfig{
        return mediationDataField.adUnitConfig
    }

    /**
     * Copied into a new mutable list, so later changes to the caller's list do not reach the
     * stored config.
     */
    fun setBannerAdUnit(bannerAdUnit: List<String>){
        mediationDataField.adUnitConfig.bannerAdUnit = bannerAdUnit.toMutableList()
    }

    fun setInterstitialAdUnit(interstitialAdUnit: List<String>){
        mediationDataField.adUnitConfig.interstitialAdUnit = interstitialAdUnit.toMutableList()
    }

    fun setRvBackfillAdUnit(rvBackfillAdUnit: List<String>){
        mediationDataField.adUnitConfig.rvBackfillAdUnit = rvBackfillAdUnit.toMutableList()
    }

    fun setVideoAdUnit(videoAdUnit: List<String>){
        mediationDataField.adUnitConfig.videoAdUnit = videoAdUnit.toMutableList()
    }

    fun setAppOpenAdUnit(appOpenAdUnit: List<String>){
        mediationDataField.adUnitConfig.appOpenAdUnit = appOpenAdUnit.toMutableList()
    }
}
