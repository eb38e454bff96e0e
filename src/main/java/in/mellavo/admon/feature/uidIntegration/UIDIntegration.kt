/*
 * Drives a UID token feature. initialize loads a runtime string chosen by experiment variant,
 * checks email and consent eligibility, and if enabled asks the feature platform to initialize
 * UID. The on* callbacks send tracking events, and onInitialized also requests the advertising
 * token. Once a token exists, getUidToken and setUidTokenToNetworks hand it only to network codes
 * listed by the loaded runtime. Enablement is rechecked against consent on every query, and
 * onProcessComplete, also scheduled as a 10-second fallback, releases any pending audio SDK
 * initialization.
 */
package `in`.mellavo.admon.feature.uidIntegration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class UIDIntegration : FeatureInterface {

    override fun initialize() {
        Logger.d("Feature:", "UIDIntegration: initialize")

        // When the runtime cannot be loaded, eligibility is never evaluated and the feature stays
        // disabled.
        if (!loadRuntime()) {
            return
        }

        updateEligibility()
        // This check runs after updateEligibility because it reads the flag that method sets, and
        // it also requires consent at the moment of the call.
        if (isFeatureEnabled()) {
            initializeUID()
        }
    }


    override fun updateEligibility() {
        Logger.d("Feature:", "UIDIntegration: updateEligibility")

        // Both builders collect '@'-terminated entries; with no email and no consent, reason
        // becomes "user_email@consent@" and eligibility becomes "@false@".
        var isEligible = true
        val reason = StringBuilder()
        val eligibility = StringBuilder()


        //check valid user email
        if (AdmonMediation.instance.admonConfig.userEmail().isEmpty()) {
            isEligible = false
            reason.append("user_email@")
            eligibility.append("@")
        }

        if (!AdmonMediation.instance.admonConfig.hasConsent()) {
            isEligible = false
            reason.append("consent@")
            eligibility.append(AdmonMediation.instance.admonConfig.hasConsent())
                .append("@")
        }

        // Health is reported whether or not the user is eligible, before the early return.
        FeatureHealth.checkEligibility(
            "UIDIntegration",
            isEligible,
            reason.toString(),
            eligibility.toString()
        )

        // The flag is only ever set to true, so a later ineligible call does not clear an earlier
        // enabled state.
        if (!isEligible) {
            return
        }

        isFeatureEnabled = true
        Logger.d("Feature:", "UIDIntegration: feature enabled")
    }


    override fun loadRuntime(): Boolean {
        var runtimeString1 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_uid_integration_var1")
        val runtimeString2 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_uid_integration_var2")

        //run time check
        if (!MediationUtil.isValidString(runtimeString1) || !MediationUtil.isValidString(
                runtimeString2
            )
        ) {
            return false
        }

        val currentUIDExperiment: Int =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_uid_integration")
        // Variant 1 keeps var1, variant 2 switches to var2, and any other variant loads an empty
        // string.
        when (currentUIDExperiment) {
            1 -> runtimeString1 = runtimeString1
            2 -> runtimeString1 = runtimeString2
            else -> runtimeString1 = ""
        }

        // The loaded runtime later supplies the eligible network codes used by getUidToken and
        // setUidTokenToNetworks.
        val runtimeStatus: Boolean = uidIntegrationRuntime.loadRuntime(runtimeString1)
        FeatureHealth.checkRuntime(
            "UIDIntegration",
            runtimeStatus,
            runtimeString1,
            uidIntegrationRuntime.toString()
        )

        return runtimeStatus
    }

    /**
     * Feature checks
     */

    //check if feature is enabled
    private var isFeatureEnabled = false
    private val uidIntegrationRuntime = UIDIntegrationRuntime()
    /**
     * Consent is rechecked on every call, so losing consent turns the feature off here without
     * resetting the stored flag.
     */
    fun isFeatureEnabled(): Boolean {

        return isFeatureEnabled && AdmonMediation.instance.admonConfig.hasConsent()
    }

    //check for token
    private fun isValidUidTokenAvailable(): Boolean {
        val token: String? = AdmonMediation.instance.featureController.getFeaturePlatform()
            .getUIDToken()
        // Both a null token and an empty token count as unavailable.
        return !(token == null || token.isEmpty())
    }

    //check whether callers should wait for the UID token
    fun shouldWaitForUidToken(): Boolean {
        // true only on Android when the feature is enabled and uid token is not available
        return (MediationUtil.isAndroid() && isFeatureEnabled() && !isValidUidTokenAvailable())
    }

    //initialize UID
    private fun initializeUID() {
        Logger.d("Feature:", "UIDIntegration: initializeUID")

        //track the request and initialize UID on the platform
        try {
            // The init_request event is tracked before the platform call. An exception from either
            // is logged and swallowed, and the fallback below is still scheduled.
            AdmonMediation.instance.mediation.trackId(
                "uid", "init_request", "", "", "", ""
            )

            AdmonMediation.instance.featureController.getFeaturePlatform().initializeUID()
        } catch (ex: Exception) {
            Logger.e(
                "Feature:",
                "UIDIntegration: Could not initialize UID"
            )
        }

        //schedule audio process as a fallback after 10 seconds
        ExecutorUtil.scheduleTask({ onProcessComplete() }, 10000, { ex ->
            Logger.e(
                "Feature:",
                "Could not schedule UID fallback for Audio ads to initialize",
                ex
            )
        })
    }

    //retrieve the token
    fun getUidToken(source: String): String {

        //check if feature is ENABLED or token is available
        if (!isFeatureEnabled() || !isValidUidTokenAvailable()) {
            // Callers receive an empty string, never null, when the feature is off or no token
            // exists yet.
            Logger.d(
                "Feature:",
                "UIDIntegration: Feature is off or token is not generated yet $source"
            )
            return ""
        }

        // The token is read again from the platform. It is returned only when source is in the
        // runtime's network list: source "al" gets the token only if the runtime lists "al",
        // otherwise "".
        var uidToken: String? = AdmonMediation.instance.featureController.getFeaturePlatform()
            .getUIDToken()
        if (uidToken == null || !uidIntegrationRuntime.getEligibleNetworks()
                .contains(source)
        ) {
            Logger.d(
                "Feature:",
                "UIDIntegration: getUidToken is null or network is not eligible $source"
            )

            uidToken = ""
        } else {
            Logger.d(
                "Feature:",
                "UIDIntegration: getUidToken for $source"
            )
        }

        return uidToken
    }


    //set the token to network
    fun setUidTokenToNetworks() {
        //check if feature is ENABLED or token is available
        if (!isFeatureEnabled() || !isValidUidTokenAvailable()) {
            Logger.d(
                "Feature:",
                "UIDIntegration: Feature is off or token is not generated yet"
            )
            return
        }

        // Each network code is checked on its own, but all three share one try block, so an
        // exception from one setter skips the setters after it.
        try {
            // Set UID token for AppLovin
            if (uidIntegrationRuntime.getEligibleNetworks().contains(
                    "al"
                )
            ) {
                Logger.d("Feature:", "UIDIntegration: UID set for AppLovin")
                AdmonMediation.instance.featureController.getFeaturePlatform()
                    .setUIDTokenAppLovin()
            }

            // Set UID token for InMobi
            if (uidIntegrationRuntime.getEligibleNetworks()
                    .contains("im")
            ) {
                Logger.d("Feature:", "UIDIntegration: UID set for InMobi")
                AdmonMediation.instance.featureController.getFeaturePlatform()
                    .setUIDTokenInMobi()
            }

            // Set UID token for MobileFuse
            if (uidIntegrationRuntime.getEligibleNetworks()
                    .contains("mf")
            ) {
                Logger.d("Feature:", "UIDIntegration: UID set for MobileFuse")
                AdmonMediation.instance.featureController.getFeaturePlatform()
                    .setUIDTokenMobileFuse()
            }

        } catch (ex: Exception) {
            Logger.e(
                "Feature:",
                "UIDIntegration: Exception while setting UID token to networks",
                ex
            )
        }
    }

    /**
     *  Events
     *
     */


    //UID initialization
    fun onInitialized() {

        //send track
        AdmonMediation.instance.mediation.trackId(
            "uid", "init_status",
            "", "success", "", ""
        )

        //request the advertising token
        AdmonMediation.instance.featureController.getFeaturePlatform()
            .updateUIDAdvertisingToken()
    }


    /**
     * Tracks the success of the token request made in onInitialized; nothing is stored here.
     */
    fun onAdvertisingTokenSuccess() {
        Logger.d("Feature:", "UIDIntegration: UID token assignment complete")

        //send track
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "advertising_token",
            "", "success", "", ""
        )
    }

    fun onAdvertisingTokenFailure() {
        Logger.d("Feature:", "UIDIntegration: UID token assignment failure")

        //send track
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "advertising_token",
            "", "fail", "", ""
        )
    }

    //uid generate identity
    fun onGenerateIdentitySuccess(identityStatus: String) {

        // identityStatus goes in the fifth tracking field, the same slot the failure handler uses
        // for its error text.
        Logger.d(
            "Feature:",
            "UIDIntegration: UID generate identity success $identityStatus"
        )

        //send track
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "generate_identity",
            "", "success", identityStatus, ""
        )
    }

    fun onGenerateIdentityFailure(error: String) {
        Logger.d(
            "Feature:",
            "UIDIntegration: UID generate identity failure $error"
        )

        //send track
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "generate_identity",
            "", "fail", error, ""
        )
    }

    //uid process complete
    fun onProcessComplete() {
        // The pending flag is cleared before eligibility is updated with the stored consent
        // status, so a later call, such as the 10-second fallback after an earlier completion,
        // does nothing.
        if (AdmonMediation.instance.audioMediation.audioController.isOdeeoSdkInitPending) {
            AdmonMediation.instance.audioMediation.audioController.isOdeeoSdkInitPending = false
            AdmonMediation.instance.audioMediation.audioController.updateAdsEligibility(
                AdmonMediation.instance.audioMediation.audioController.consentStatus
            )
        }
    }

}
