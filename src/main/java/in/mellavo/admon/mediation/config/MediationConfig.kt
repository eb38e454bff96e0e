/*
 * Chooses, for each ad format (banner, interstitial, rewarded backfill, rewarded video, app open),
 * which experiment variant, user segment and list of ad unit ids mediation uses. updateConfig
 * parses this client's entry of the runtime maxAds array into maxConfig, copies the experiment
 * variants, and resets any variant whose required build is newer than the app. updateSessionConfig
 * then picks a user type per format from the feature controller's eligibility checks. It selects
 * each ad unit list through a chain of fallbacks ending at game defaults, trims it while limited
 * ad-type init is active, and drops maxConfig. All results are written into the shared
 * AdmonMediation singleton's mediationData rather than kept here, so updateConfig must run before
 * updateSessionConfig.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.ConfigHealth
import `in`.mellavo.admon.mediation.config.model.MaxConfig
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class MediationConfig {
    /**
     * Parsed remote rules per ad format. It starts as an empty MaxConfig so lookups have an object
     * even before runtime data arrives, and it is set to null once the session config is chosen,
     * so every helper that dereferences it with !! belongs before that point.
     */
    private var maxConfig: MaxConfig? = MaxConfig()

    /**
     * Order matters: the variant check reads build numbers from maxConfig, so the runtime array
     * has to be parsed first.
     */
    fun updateConfig(configDownloadManager: ConfigDownloadManager) {
        Logger.d("Config:", "MediationConfig: updateConfig")
        // The rules come from the runtime array stored under the maxAds key; an array that
        // MediationUtil.isValidJSONArray rejects is ignored and maxConfig keeps its current
        // contents.
        updateMaxConfig(configDownloadManager.getRuntimeArray("maxAds"))
        checkAndUpdateUserVariant()
    }
    /**
     * Picks the entry at the client id index, e.g. client id 2 with three entries parses the third
     * object, while only two entries leave maxConfig untouched. Any exception during parsing, such
     * as an element that is not a JSON object, is logged and swallowed rather than passed to the
     * caller.
     */
    private fun updateMaxConfig(maxAdsRuntimeData: JsonArray?){
        Logger.d("Config:", "MediationConfig: updateMaxConfig")
        try{
            if(MediationUtil.isValidJSONArray(maxAdsRuntimeData)){
                // The size check keeps the index in range instead of leaning on the catch block.
                if(maxAdsRuntimeData!!.size > AdmonMediation.getInstance().applicationData.clientId){
                    maxConfig!!.parseJson(maxAdsRuntimeData[AdmonMediation.getInstance().applicationData.clientId].jsonObject)
                }
            }
        }catch (e: Exception){
            Logger.e("Config:", "MediationConfig: Could not parse client config", e)
        }
    }

    /**
     * Copies the experiment variant for each of the four formats from admonConfig into
     * mediationData, each under its own experiment key, then checks them against build
     * requirements.
     */
    private fun checkAndUpdateUserVariant(){
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserVariant")
        AdmonMediation.getInstance().mediation.mediationData.bannerVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant(
            "admon_banner_max"
        )
        AdmonMediation.getInstance().mediation.mediationData.interstitialVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant(
            "admon_inter_max"
        )
        AdmonMediation.getInstance().mediation.mediationData.videoVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant(
            "admon_w2e_max"
        )
        AdmonMediation.getInstance().mediation.mediationData.appOpenVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant(
            "admon_appopen_max"
        )
        updateUserVariant()
    }

    /**
     * For each format with a positive variant, asks maxConfig which build that variant needs and
     * resets the format's variant to 0 when the answer is -1 or newer than the app's build.
     * Example: variant 3 needing build 120 on an app at build 115 is reset to 0; at build 120 or
     * later it is kept. Variants of 0 or less are not checked.
     */
    private fun updateUserVariant(){
        Logger.d("Config:", "MediationConfig: updateUserVariant")
        // Update banner variant
        val bannerVariant = AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerVariant
        if(bannerVariant > 0){
            val buildNum = maxConfig!!.bannerConfig.getBuildNum(bannerVariant)
            if(buildNum == -1 ||
                buildNum > AdmonMediation.getInstance().applicationData.buildNumber)
            {
                AdmonMediation.getInstance().mediation.mediationData.bannerVariant=0
            }
        }

        // Update interstitialVariant
        val interstitialVariant = AdmonMediation.getInstance().mediation.mediationData.userConfig.interstitialVariant
        if(interstitialVariant > 0){
            val buildNum = maxConfig!!.interstitialConfig.getBuildNum(interstitialVariant)
            if(buildNum == -1 ||
                buildNum > AdmonMediation.getInstance().applicationData.buildNumber)
            {
                AdmonMediation.getInstance().mediation.mediationData.interstitialVariant=0
            }
        }

        // Update videoVariant
        val videoVariant = AdmonMediation.getInstance().mediation.mediationData.userConfig.videoVariant
        if(videoVariant > 0){
            val buildNum = maxConfig!!.videoConfig.getBuildNum(videoVariant)
            if(buildNum == -1 ||
                buildNum > AdmonMediation.getInstance().applicationData.buildNumber)
            {
                AdmonMediation.getInstance().mediation.mediationData.videoVariant=0
            }
        }

        // Update AppOpenVariant
        val appOpenVariant = AdmonMediation.getInstance().mediation.mediationData.userConfig.appOpenVariant
        if(appOpenVariant > 0){
            val buildNum = maxConfig!!.appOpenConfig.getBuildNum(appOpenVariant)
            if(buildNum == -1 ||
                buildNum > AdmonMediation.getInstance().applicationData.buildNumber)
            {
                AdmonMediation.getInstance().mediation.mediationData.appOpenVariant=0
            }
        }
    }

    /**
     * With no feature controller nothing is selected and maxConfig is kept. Otherwise user types
     * must be settled before ad units, because each ad unit picker branches on the stored user
     * type.
     */
    fun updateSessionConfig(featureInstance: FeatureControllerInterface?) {
        if(featureInstance == null){
            return
        }
        checkAndUpdateUserType(featureInstance)
        updateAdUnitConfig(featureInstance)
        Logger.d("Config:", "MediationConfig: Config Selected: " + AdmonMediation.getInstance().mediation.mediationData.userConfig)
        // The parsed rules are not read again after selection, so the reference is dropped; every
        // helper above dereferences it with !! and so has to run before this line.
        maxConfig = null
        // ConfigHealth receives userConfig after all fallbacks and downgrades made by the pickers.
        ConfigHealth.checkConfigOpted(AdmonMediation.getInstance().mediation.mediationData.userConfig)
    }

    /**
     * Each format is decided independently, from its own variant and its own eligibility checks.
     */
    private fun checkAndUpdateUserType(featureInstance: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserType")
        checkAndUpdateBannerUserType(featureInstance)
        checkAndUpdateInterstitialUserType(featureInstance)
        checkAndUpdateVideoUserType(featureInstance)
        checkAndUpdateAppOpenUserType(featureInstance)
    }

    /**
     * Decides the banner segment. Base default eligibility wins outright and skips the order list,
     * and it is upgraded to bd_dt when the DT build check also passes.
     */
    private fun checkAndUpdateBannerUserType(featureInstance: FeatureControllerInterface){
        Logger.d("Config:", "MediationConfig: checkAndUpdateBannerUserType")
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerVariant
        val bannerOrder = maxConfig!!.bannerConfig.getOrder(variant)
        // Without a valid order string the banner type keeps its current value, and the ad unit
        // picker works from that value.
        if(!MediationUtil.isValidString(bannerOrder)) return

        // Validate Base Default User
        val buildNumber = maxConfig!!.bannerConfig.getBuildNum(variant)
        if(featureInstance.getBaseDefaultEligibility(variant, buildNumber)){
            AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "bd"
            if(featureInstance.getDTBuildBannerEligibility(variant)){
                AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "bd_dt"
            }
            return
        }

        // The order is a caret-separated priority list with trailing empty pieces dropped, e.g.
        // "ec_dt^ec^pc" gives ec_dt, ec, pc. Entries that no branch names, such as d, match
        // nothing and the loop moves on.
        val userList = bannerOrder!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (user in userList) {
            when(user){
                "ec" -> if(featureInstance.getEarlyCohortBannerEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "ec"
                "pc" -> if(featureInstance.priceCeilingBannerEligibility) AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "pc"
                "d_dt" -> if(featureInstance.getDTBuildBannerEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "d_dt"
                "ec_dt" -> if(featureInstance.getEarlyCohortBannerEligibility(variant)
                    && featureInstance.getDTBuildBannerEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "ec_dt"
                "pc_dt" -> if(featureInstance.priceCeilingBannerEligibility
                    && featureInstance.getDTBuildBannerEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "pc_dt"
            }
            // Stops after the first entry once userConfig reports a type other than d, so earlier
            // entries take priority; if the type was already not d before the loop, only the first
            // entry is tried.
            if(AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerUserType != "d"){
                break
            }
        }
    }

    /**
     * Same scheme as the banner segment, but the list recognises no pc entries, so price ceiling
     * is never chosen for interstitials here.
     */
    private fun checkAndUpdateInterstitialUserType(featureInstance: FeatureControllerInterface){
        Logger.d("Config:", "MediationConfig: checkAndUpdateInterstitialUserType")
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.interstitialVariant
        val interstitialOrder = maxConfig!!.interstitialConfig.getOrder(variant)
        if(!MediationUtil.isValidString(interstitialOrder)) return

        // Validate Base Default User
        val buildNumber = maxConfig!!.interstitialConfig.getBuildNum(variant)
        if(featureInstance.getBaseDefaultEligibility(variant, buildNumber)){
            AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "bd"
            if(featureInstance.getDTBuildInterstitialEligibility(variant)){
                AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "bd_dt"
            }
            return
        }

        val userList = interstitialOrder!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (user in userList) {
            // Entries may carry a dot suffix and only the part before the first dot is matched,
            // e.g. "ec_dt.2" is read as ec_dt. An empty entry, as between two adjacent carets,
            // splits to nothing and is skipped by the continue.
            val array = user.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val userType = array.firstOrNull() ?: continue
            if(!MediationUtil.isValidString(userType)) continue
            when(userType){
                "ec" -> if(featureInstance.getEarlyCohortInterstitialEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "ec"
                "d_dt" -> if(featureInstance.getDTBuildInterstitialEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "d_dt"
                "ec_dt" -> if(featureInstance.getEarlyCohortInterstitialEligibility(variant)
                    && featureInstance.getDTBuildInterstitialEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "ec_dt"
            }
            if(AdmonMediation.getInstance().mediation.mediationData.userConfig.interstitialUserType != "d"){
                break
            }
        }
    }

    /**
     * Video segment follows the banner rules without price ceiling entries.
     */
    private fun checkAndUpdateVideoUserType(featureInstance: FeatureControllerInterface){
        Logger.d("Config:", "MediationConfig: checkAndUpdateVideoUserType")
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.videoVariant
        val videoOrder = maxConfig!!.videoConfig.getOrder(variant)
        if(!MediationUtil.isValidString(videoOrder)) return

        // Validate Base Default User
        val buildNumber = maxConfig!!.videoConfig.getBuildNum(variant)
        if(featureInstance.getBaseDefaultEligibility(variant, buildNumber)){
            AdmonMediation.getInstance().mediation.mediationData.videoUserType = "bd"
            if(featureInstance.getDTBuildVideoEligibility(variant)){
                AdmonMediation.getInstance().mediation.mediationData.videoUserType = "bd_dt"
            }
            return
        }

        val userList = videoOrder!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (user in userList) {
            when(user){
                "ec" -> if(featureInstance.getEarlyCohortVideoEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.videoUserType = "ec"
                "d_dt" -> if(featureInstance.getDTBuildVideoEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.videoUserType = "d_dt"
                "ec_dt" -> if(featureInstance.getEarlyCohortVideoEligibility(variant)
                    && featureInstance.getDTBuildVideoEligibility(variant)) AdmonMediation.getInstance().mediation.mediationData.videoUserType = "ec_dt"
            }
            if(AdmonMediation.getInstance().mediation.mediationData.userConfig.videoUserType != "d"){
                break
            }
        }
    }

    /**
     * App open only separates base default from everything else: there is no DT check and no order
     * loop, so the order string acts only as a gate.
     */
    private fun checkAndUpdateAppOpenUserType(featureInstance: FeatureControllerInterface){
        Logger.d("Config:", "MediationConfig: checkAndUpdateAppOpenUserType")
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.appOpenVariant
        val appOpenOrder = maxConfig!!.appOpenConfig.getOrder(variant)
        if(!MediationUtil.isValidString(appOpenOrder)) return

        // Validate Base Default User
        val buildNumber = maxConfig!!.appOpenConfig.getBuildNum(variant)
        if(featureInstance.getBaseDefaultEligibility(variant, buildNumber)){
            AdmonMediation.getInstance().mediation.mediationData.appOpenUserType = "bd"
        }
    }

    /**
     * Rewarded backfill runs before the video picker, so it sees the video user type before the
     * video picker may downgrade it.
     */
    private fun updateAdUnitConfig(featureInstance: FeatureControllerInterface){
        Logger.d("Config:", "MediationConfig: updateAdUnitConfig")
        updateBannerAdUnitConfig(featureInstance)
        updateInterstitialAdUnitConfig(featureInstance)
        updateRvBackfillAdUnitConfig()
        updateVideoAdUnitConfig()
        updateAppOpenAdUnitConfig()
    }

    /**
     * Turns the banner user type into an ad unit list. A _dt type tries its DT list first and, if
     * that list is invalid, downgrades the stored type to its base segment and tries that list
     * instead. Example: ec_dt with an invalid ec DT list but a valid ec list ends as ec; with both
     * invalid it ends as d.
     */
    private fun updateBannerAdUnitConfig(featureInstance: FeatureControllerInterface){
        if(!AdmonMediation.getInstance().admonConfig.mediationBannerEnabled()){
            return
        }
        Logger.d("Config:", "MediationConfig: updateBannerAdUnitConfig")

        var selectedConfig: List<String>? = null
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerVariant
        val userType = AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerUserType
        when(userType){
            "bd", "bd_dt" -> {
                if(userType == "bd_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getBaseDefaultDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "bd"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getBaseDefaultConfig(variant)) }
            }
            "ec", "ec_dt" -> {
                if(userType == "ec_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getEarlyCohortDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "ec"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getEarlyCohortConfig(variant)) }
            }
            "pc", "pc_dt" -> {
                if(userType == "pc_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getPriceCeilingDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "pc"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getPriceCeilingConfig(variant)) }
            }
            "d_dt" -> selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getDefaultDTConfig(variant))
        }
        // Reached when no branch matched, as for d or an unknown type, or when the segment lists
        // were invalid; the type is reset to d so it names the list actually used.
        if(selectedConfig == null){
            AdmonMediation.getInstance().mediation.mediationData.bannerUserType = "d"
            selectedConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getDefaultConfig(variant))
        }

        // Last resort, so the format never goes into capping with an invalid list.
        if(!MediationUtil.isValidList(selectedConfig)){
            selectedConfig = mutableListOf(GameSpecificUtil.maxDefaultBannerAdUnit())
        }

        // limit the number of ad units while limited ad types init is active
        val limitCount: Int
        // Limited ad-type init caps the banner list by phase: phase 3 or later keeps no units,
        // phases 1 and 2 keep one, and anything lower gives -1, meaning no cap.
        if(AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()){
            val currentPhase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            limitCount = if(currentPhase >= 3) 0 else if(currentPhase >= 1) 1 else -1
        }else{
            limitCount = -1
        }

        val deInit: Int
        val limit: Int
        // deInit and limit feed only the tracking event and never change the stored list. Traced:
        // a cap of 1 with multiple banners allowed up to 3 and four configured units gives deInit
        // 1 and limit 2; without a cap, limitCount -1 gives deInit -1.
        if(featureInstance.multipleBannerEligibility){
            val maxCount = featureInstance.multipleBannerMaxAdUnitCount
            deInit = Math.min(limitCount, maxCount)
            limit = Math.min(selectedConfig!!.size, maxCount) - deInit
        }else{
            deInit = Math.min(limitCount, 1)
            limit = 1 - deInit
        }
        val trackO = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackO()
        val trackS = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackS()
        // Counts are reported as count@variant, e.g. deInit 1 under variant 2 becomes "1@2".
        val didStr = deInit.toString() + "@" + variant
        val allowedStr = limit.toString() + "@" + variant
        AdmonMediation.getInstance().mediation.track("ad_crashes_bounce", "banner", "selective_de_init", trackO, didStr, allowedStr, trackS)
        // With no cap the whole list is stored; otherwise take keeps the first limitCount ids, so
        // a cap of 0 stores an empty list and the config order decides which id survives a cap of
        // 1.
        if(limitCount == -1){
            AdmonMediation.getInstance().mediation.mediationData.bannerAdUnit = selectedConfig!!
        }
        else{
            AdmonMediation.getInstance().mediation.mediationData.bannerAdUnit = selectedConfig!!.take(limitCount)
        }
    }

    /**
     * Same fallback chain as banners, using the It-prefixed interstitial lists.
     */
    private fun updateInterstitialAdUnitConfig(featureInstance: FeatureControllerInterface){
        if(!AdmonMediation.getInstance().admonConfig.mediationInterstitialEnabled()){
            return
        }
        Logger.d("Config:", "MediationConfig: updateInterstitialAdUnitConfig")

        var selectedConfig: List<String>? = null
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.interstitialVariant
        val userType = AdmonMediation.getInstance().mediation.mediationData.userConfig.interstitialUserType
        when(userType){
            "bd", "bd_dt" -> {
                if(userType == "bd_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItBaseDefaultDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "bd"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItBaseDefaultConfig(variant)) }
            }
            "ec", "ec_dt" -> {
                if(userType == "ec_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItEarlyCohortDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "ec"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItEarlyCohortConfig(variant)) }
            }
            "pc", "pc_dt" -> {
                if(userType == "pc_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItPriceCeilingDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "pc"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItPriceCeilingConfig(variant)) }
            }
            "d_dt" -> selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItDefaultDTConfig(variant))
        }
        if(selectedConfig == null){
            AdmonMediation.getInstance().mediation.mediationData.interstitialUserType = "d"
            selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItDefaultConfig(variant))
        }

        if(!MediationUtil.isValidList(selectedConfig)){
            selectedConfig = mutableListOf(GameSpecificUtil.maxDefaultInterstitialAdUnit())
        }

        // limit the number of ad units while limited ad types init is active
        val limitCount: Int
        if(AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()){
            val currentPhase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            // Phase 4 or later drops all interstitial units. Phases 2 and 3, or phase 1 with
            // strength at least 2, keep one; anything else is uncapped, e.g. phase 1 with strength
            // 1 keeps the full list.
            limitCount = if(currentPhase >= 4) 0
            else if((currentPhase == 1 && AdmonMediation.getInstance().featureController.limitedAdTypesInit.phase1Strength >= 2) || currentPhase >= 2) 1
            else -1
        }else{
            limitCount = -1
        }

        val deInit: Int
        val limit: Int
        // V3 caching eligibility plays the part that multiple-banner eligibility plays for
        // banners, and again only shapes the tracked numbers.
        if(featureInstance.iTCachingV3Eligibility){
            val maxCount = featureInstance.iTCachingV3MaxAdUnitCount
            deInit = Math.min(limitCount, maxCount)
            limit = Math.min(selectedConfig!!.size, maxCount) - deInit
        }else{
            deInit = Math.min(limitCount, 1)
            limit = 1 - deInit
        }
        val trackO = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackO()
        val trackS = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackS()
        val didStr = deInit.toString() + "@" + variant
        val allowedStr = limit.toString() + "@" + variant
        AdmonMediation.getInstance().mediation.track("ad_crashes_bounce", "interstitial", "selective_de_init", trackO, didStr, allowedStr, trackS)

        if(limitCount == -1){
            AdmonMediation.getInstance().mediation.mediationData.interstitialAdUnit = selectedConfig!!
        }
        else{
            AdmonMediation.getInstance().mediation.mediationData.interstitialAdUnit = selectedConfig!!.take(limitCount)
        }
    }

    /**
     * The backfill list is gated by the interstitial switch and drawn from interstitialConfig, yet
     * keyed by the video variant and video user type. It never rewrites a user type on fallback
     * and has no pc branch, so pc and pc_dt users get the default list.
     */
    private fun updateRvBackfillAdUnitConfig(){
        if(!AdmonMediation.getInstance().admonConfig.mediationInterstitialEnabled()){
            return
        }
        Logger.d("Config:", "MediationConfig: updateRvBackfillAdUnitConfig")

        var selectedConfig: List<String>? = null
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.videoVariant
        val userType = AdmonMediation.getInstance().mediation.mediationData.userConfig.videoUserType
        when(userType){
            "bd", "bd_dt" -> {
                if(userType == "bd_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbBaseDefaultDTConfig(variant)) }
                if(selectedConfig == null) {
                    selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbBaseDefaultConfig(variant)) }
            }
            "ec", "ec_dt" -> {
                if(userType == "ec_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbEarlyCohortDTConfig(variant)) }
                if(selectedConfig == null) {
                    selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbEarlyCohortConfig(variant)) }
            }
            "d_dt" -> selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbDefaultDTConfig(variant))
        }
        if(selectedConfig == null){
            selectedConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbDefaultConfig(variant))
        }

        if(!MediationUtil.isValidList(selectedConfig)){
            selectedConfig = mutableListOf(GameSpecificUtil.maxDefaultRvBackfillAdUnit())
        }

        // limit the number of ad units while limited ad types init is active
        var limitCount: Int
        // Backfill is either kept whole or emptied: phase 2 or later, or phase 1 with strength 3
        // or more, gives 0. No tracking event is sent for it.
        if(AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()){
            val currentPhase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            limitCount = if((currentPhase == 1 && AdmonMediation.getInstance().featureController.limitedAdTypesInit.phase1Strength >= 3) || currentPhase >= 2) 0
                            else -1
        }else{
            limitCount = -1
        }

        if(limitCount == -1){
            AdmonMediation.getInstance().mediation.mediationData.rvBackfillAdUnit = selectedConfig!!
        }
        else{
            AdmonMediation.getInstance().mediation.mediationData.rvBackfillAdUnit = selectedConfig!!.take(limitCount)
        }
    }

    /**
     * Same chain as banners without price ceiling segments, and the last resort is two
     * game-specific ids rather than one.
     */
    private fun updateVideoAdUnitConfig(){
        if(!AdmonMediation.getInstance().admonConfig.mediationRewardedVideoEnabled()){
            return
        }
        Logger.d("Config:", "MediationConfig: updateVideoAdUnitConfig")

        var selectedConfig: List<String>? = null
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.videoVariant
        val userType = AdmonMediation.getInstance().mediation.mediationData.userConfig.videoUserType
        when(userType){
            "bd", "bd_dt" -> {
                if(userType == "bd_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getBaseDefaultDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.videoUserType = "bd"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getBaseDefaultConfig(variant)) }
            }
            "ec", "ec_dt" -> {
                if(userType == "ec_dt") { selectedConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getEarlyCohortDTConfig(variant)) }
                if(selectedConfig == null) {
                    AdmonMediation.getInstance().mediation.mediationData.videoUserType = "ec"
                    selectedConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getEarlyCohortConfig(variant)) }
            }
            "d_dt" -> selectedConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getDefaultDTConfig(variant))
        }
        if(selectedConfig == null){
            AdmonMediation.getInstance().mediation.mediationData.videoUserType = "d"
            selectedConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getDefaultConfig(variant))
        }

        if(!MediationUtil.isValidList(selectedConfig)){
            selectedConfig = listOf(GameSpecificUtil.maxDefaultRewardedVideo1AdUnit(), GameSpecificUtil.maxDefaultRewardedVideo2AdUnit())
        }

        // limit the number of ad units while limited ad types init is active
        val limitCount: Int
        // The video cap is one unit from phase 2, or from phase 1 with strength 2 or more; no
        // phase removes every video unit.
        if(AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()){
            val currentPhase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            limitCount = if((currentPhase == 1 && AdmonMediation.getInstance().featureController.limitedAdTypesInit.phase1Strength >= 2) || currentPhase >= 2) 1
            else -1
        }else{
            limitCount = -1
        }

        val trackO = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackO()
        val trackS = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackS()
        val deInit = limitCount
        val didStr = deInit.toString() + "@" + variant
        // Here deInit is limitCount itself and allowed is list size minus the cap: three units
        // with a cap of 1 gives "2@variant", and no cap (-1) gives size plus one.
        val allowedStr = (selectedConfig!!.size - limitCount).toString() + "@" + variant
        AdmonMediation.getInstance().mediation.track("ad_crashes_bounce", "w2e", "selective_de_init", trackO, didStr, allowedStr, trackS)

        if(limitCount == -1){
            AdmonMediation.getInstance().mediation.mediationData.videoAdUnit = selectedConfig!!
        }
        else{
            AdmonMediation.getInstance().mediation.mediationData.videoAdUnit = selectedConfig!!.take(limitCount)
        }
    }

    /**
     * Uses the base default list only for bd users, else the default list, then the single
     * game-specific unit; the stored user type is never changed here.
     */
    private fun updateAppOpenAdUnitConfig(){
        if(!AdmonMediation.getInstance().admonConfig.mediationAppOpenEnabled()){
            return
        }
        Logger.d("Config:", "MediationConfig: updateAppOpenAdUnitConfig")

        var selectedConfig: List<String>? = null
        val variant = AdmonMediation.getInstance().mediation.mediationData.userConfig.appOpenVariant
        val userType = AdmonMediation.getInstance().mediation.mediationData.userConfig.appOpenUserType
        if(userType == "bd"){
            selectedConfig = validateAdUnitConfig(maxConfig!!.appOpenConfig.getBaseDefaultConfig(variant))
        }
        if(selectedConfig == null){
            selectedConfig = validateAdUnitConfig(maxConfig!!.appOpenConfig.getDefaultConfig(variant))
        }

        if(!MediationUtil.isValidList(selectedConfig)){
            selectedConfig = mutableListOf(GameSpecificUtil.maxDefaultAppOpenAdUnit())
        }

        // limit the number of ad units while limited ad types init is active
        val limitCount: Int
        if(AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()){
            val currentPhase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            // Same phase table as interstitials: 0 from phase 4, and 1 from phase 2 or from phase
            // 1 with strength 2 or more.
            limitCount = if(currentPhase >= 4) 0
                            else if((currentPhase == 1 && AdmonMediation.getInstance().featureController.limitedAdTypesInit.phase1Strength >= 2) || currentPhase >= 2) 1
                            else -1
        }else{
            limitCount = -1
        }

        val trackO = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackO()
        val trackS = AdmonMediation.getInstance().featureController.limitedAdTypesInit.getTrackS()
        val deInit = limitCount
        val didStr = deInit.toString() + "@" + variant
        val allowedStr = (selectedConfig!!.size - limitCount).toString() + "@" + variant
        AdmonMediation.getInstance().mediation.track("ad_crashes_bounce", "app_open", "selective_de_init", trackO, didStr, allowedStr, trackS)

        if(limitCount == -1){
            AdmonMediation.getInstance().mediation.mediationData.appOpenAdUnit = selectedConfig!!
        }
        else{
            AdmonMediation.getInstance().mediation.mediationData.appOpenAdUnit = selectedConfig!!.take(limitCount)
        }
    }

    /**
     * Maps any list that MediationUtil.isValidList rejects to null, so the pickers can chain their
     * fallbacks with plain null checks.
     */
    private fun validateAdUnitConfig(adUnitIds: List<String>?): List<String>?{
        return if(!MediationUtil.isValidList(adUnitIds)) null else adUnitIds
    }

    /**
     * Read-only views of the selected variants through userConfig; app open has no such view.
     */
    val bannerVariant: Int
        get() = AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerVariant

    val interstitialVariant: Int
        get() = AdmonMediation.getInstance().mediation.mediationData.userConfig.interstitialVariant

    val videoVariant: Int
        get() = AdmonMediation.getInstance().mediation.mediationData.userConfig.videoVariant

    /**
     * The getters do no selection and read adUnitConfig. For a format whose switch was off at
     * session setup, the picker returned early and wrote nothing.
     */
    fun getBannerAdUnit(): List<String>{
        return AdmonMediation.getInstance().mediation.mediationData.adUnitConfig.bannerAdUnit
    }

    fun getInterstitialAdUnit(): List<String>{
        return AdmonMediation.getInstance().mediation.mediationData.adUnitConfig.interstitialAdUnit
    }

    fun getRvBackfillAdUnit(): List<String>{
        return AdmonMediation.getInstance().mediation.mediationData.adUnitConfig.rvBackfillAdUnit
    }

    fun getVideoAdUnit(): List<String>{
        return AdmonMediation.getInstance().mediation.mediationData.adUnitConfig.videoAdUnit
    }

    fun getAppOpenAdUnit(): List<String>{
        return AdmonMediation.getInstance().mediation.mediationData.adUnitConfig.appOpenAdUnit
    }
}
