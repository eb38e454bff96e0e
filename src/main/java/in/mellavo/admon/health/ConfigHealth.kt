/*
 * Reports stages of the runtime config lifecycle (download attempt, download result, load, save,
 * and the chosen variants) as health events. Each method writes a debug log line and then passes
 * an event name plus four string fields to the mediation's trackHealth, with unused fields left as
 * empty strings. Download success and failure share the event name "config_downloaded", and the
 * first field tells them apart as "true" or "false". The object holds no state, so the calls can
 * come in any order.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.util.Logger

internal object ConfigHealth {
    fun checkRuntimeDownloadAttempt() {
        Logger.d("Health: Config:", "Runtime Download Attempt")
        AdmonMediation.instance.mediation.trackHealth("config_download_attempt", "", "", "", "")
    }

    fun checkRuntimeDownloaded() {
        Logger.d("Health: Config:", "Runtime Downloaded")
        AdmonMediation.instance.mediation.trackHealth("config_downloaded", "true", "", "", "")
    }

    fun checkRuntimeDownloadFailed(message: String?) {
        Logger.d("Health: Config:", "Runtime Download Failed")
        // A null message is sent as "No Message", so the event never carries a blank reason for a
        // failure.
        AdmonMediation.instance.mediation.trackHealth("config_downloaded", "false", message ?: "No Message", "", "")
    }

    fun checkRuntimeLoaded() {
        Logger.d("Health: Config:", "Runtime Loaded")
        AdmonMediation.instance.mediation.trackHealth("config_loaded", "", "", "", "")
    }

    fun checkRuntimeSaved() {
        Logger.d("Health: Config:", "Runtime Saved")
        AdmonMediation.instance.mediation.trackHealth("config_saved", "", "", "", "")
    }

    fun checkConfigOpted(userConfig: UserConfig) {
        Logger.d("Health: Config:", "Config Opted")
        // Joins four experiment variants with "@" in the order banner, interstitial, w2e, appopen;
        // for example, values 2, 3, 1 and 0 give "2@3@1@0". The leading "" makes each part a
        // string concatenation, so a null variant is written as "null".
        val admon0 = ("" + AdmonMediation.instance.admonConfig.getExperimentVariant("admon_banner_max") + "@" + AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_max") + "@"
                + AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_max") + "@" + AdmonMediation.instance.admonConfig.getExperimentVariant("admon_appopen_max"))
        // Uses the same slot order as admon0, with videoVariant in the w2e slot, so both strings
        // can be compared position by position.
        val admon1 = ("" + userConfig.bannerVariant + "@" + userConfig.interstitialVariant + "@" + userConfig.videoVariant + "@" + userConfig.appOpenVariant)
        // User types are joined in the same four-slot order.
        val admon2 = (userConfig.bannerUserType + "@" + userConfig.interstitialUserType + "@" + userConfig.videoUserType + "@" + userConfig.appOpenUserType)
        AdmonMediation.instance.mediation.trackHealth("config_opted", admon0, admon1, admon2, "")
    }
}
