package co.mellavo.crux_sdk_android.compliance.UserCentrics

import android.app.Activity
import android.content.Context
import co.mellavo.crux_sdk_android.compliance.ComplianceConstants
import co.mellavo.crux_sdk_android.utils.UtilLogger
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.GeneralStyleSettings
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsCMPData
import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.mediation.data.UsercentricsMediation
import kotlin.reflect.KFunction1

class UserCentricBridgePlugin {
    companion object {
        /**
         * This logger is shared by every instance of the plugin.
         */
        var log: UtilLogger = UtilLogger()
    }
    /**
     * Initializes Usercentrics with a Settings ID and marketing templateId for Firebase consent mode.
     * @param sI The Settings ID for Usercentrics CMP
     * @param context The Context for initialization
     * @param onInitialised Callback with (success, shouldCollectConsent) flags
     */
    fun initialiseWithSettingId(context: Context, sI: String, onInitialised: (success: Boolean, shouldCollectConsent: Boolean) -> Unit) {
        val options = UsercentricsOptions(
            settingsId = sI,
            loggerLevel = ComplianceConstants.USERCENTRIC_LOG,
            consentMediation = true,
        )
        // This is set before initialise, so the marketing template id is in place when the SDK
        // starts with consentMediation enabled. The same call appears in both entry points.
        UsercentricsMediation.setFirebaseTemplateId(ComplianceConstants.MARKETING_DPS) // set the templateId for marketing firebase
        initialiseUC(context, options, onInitialised)
    }

    /**
     * Initializes Usercentrics with a Ruleset ID and marketing templateId for Firebase consent mode.
     * @param rI The Ruleset ID for Usercentrics CMP
     * @param context The Context for initialization
     * @param onInitialised Callback with (success, shouldCollectConsent) flags
     */
    fun initialiseWithRuleSetId(context: Context, rI: String, onInitialised: (success: Boolean, shouldCollectConsent: Boolean) -> Unit) {
        val options = UsercentricsOptions(
            loggerLevel = ComplianceConstants.USERCENTRIC_LOG,
            ruleSetId = rI,
            consentMediation = true,
        )
        UsercentricsMediation.setFirebaseTemplateId(ComplianceConstants.MARKETING_DPS) // set the templateId for marketing firebase
        initialiseUC(context, options, onInitialised)
    }

    /**
     * Internal method to initialize Usercentrics SDK with provided options.
     * @param context The Context for initialization
     * @param options UsercentricsOptions containing initialization parameters
     * @param onInitialised Callback with (success, shouldCollectConsent) flags
     */
    private fun initialiseUC(context: Context, options: UsercentricsOptions, onInitialised: (success: Boolean, shouldCollectConsent: Boolean) -> Unit) {
        try {
            Usercentrics.initialize(context, options)
            // Each outcome calls onInitialised once. Failure reports (false, false), so
            // shouldCollectConsent is only meaningful when success is true.
            Usercentrics.isReady({ ucStatus ->
                onInitialised(true, ucStatus.shouldCollectConsent)
            }, { error ->
                onInitialised(false, false)
                log.error(message = "initialiseUC error : $error ", throwable = error)
            })
        } catch (e: Exception) {
            log.error(message = "Exception in initialiseUC : ${e.message}", throwable = e)
            // The same (false, false) result as the isReady error path, so callers cannot tell a
            // thrown initialise from a readiness error.
            onInitialised(false, false)
        }

      }

    /**
     * Checks if CMP consent collection is needed and shows the consent UI if necessary.
     * @param activity The Activity context for displaying the consent UI
     * @param onUserResponse Callback function for when user responds to consent
     * @param applyConsents Callback to apply existing consents if already collected
     */
    fun showCMPIfNeeded(activity: Activity, onUserResponse: KFunction1<UsercentricsConsentUserResponse?, Unit>, applyConsents: (List<UsercentricsServiceConsent>) -> Unit) {
        try {
            // On the error path the error is logged and onUserResponse receives null;
            // applyConsents does not run.
            Usercentrics.isReady({ ucStatus ->
                log.debug(message = "received UserCentrics.shouldCollectConsent : ${ucStatus.shouldCollectConsent}")
                // Consent already collected means no UI is shown. The stored consents go to
                // applyConsents instead, and onUserResponse is not called.
                if(ucStatus.shouldCollectConsent){
                    collectConsent(activity, onUserResponse)
                }else{
                    applyConsents(ucStatus.consents)  // Apply consents if already collected
                    log.debug(message = "received consents : ${ucStatus.consents}")
                }
            }, { error ->
                log.error(message = "showCMPIfNeeded error : $error ", throwable = error)
                onUserResponse(null)
            })
        } catch (e: Exception) {
            log.error(message = "Exception in showCMPIfNeeded : ${e.message}", throwable = e)
            onUserResponse(null)
        }

    }

    /**
     * Initiates the consent collection flow by showing the first layer UI.
     * @param context The Activity context for displaying the consent UI
     * @param onUserResponse Callback function for when user responds to consent
     */
    private fun collectConsent(context: Context, onUserResponse: KFunction1<UsercentricsConsentUserResponse?, Unit>) {
        // An Activity is expected here because the banner is shown on it. showCMPIfNeeded passes
        // its Activity through.
        showFirstLayer(context, onUserResponse)
    }

    /**
     * Retrieves current Usercentrics configuration and location information.
     *
     * @return Map containing controllerId, settingsId, userCountryCode, userRegionCode, variant and version
     */
    fun getUcSettings(): MutableMap<String, String> {
        val result = mutableMapOf<String, String>()
        try {
            // If any step throws, the keys already set stay in the map, so callers can get a
            // partial map. If getInstance itself throws, they get an empty map.
            val cmpData: UsercentricsCMPData = Usercentrics.getInstance().cmpData
            result["controllerId"] = Usercentrics.getInstance().controllerId
            result["settingsId"] = cmpData.settings.settingsId
            result["userCountryCode"] = cmpData.userLocation.countryCode
            result["userRegionCode"] = cmpData.userLocation.regionCode
            result["variant"] = cmpData.activeVariant.name
            result["version"] = cmpData.settings.version
        } catch (e: Exception) {
            log.error(message = "Exception in getUcSettings : ${e.message}", throwable = e)
        }
        return result
    }

    /**
     * Shows the first layer of Usercentrics consent UI with custom styling.
     * @param context The Activity context for UI presentation
     * @param onUserResponse Callback function for when user responds to consent
     */
    fun showFirstLayer(context: Context, onUserResponse: KFunction1<UsercentricsConsentUserResponse?, Unit>) {
        try {
            Usercentrics.isReady({ ucStatus ->
                val bannerSettings = BannerSettings(
                    GeneralStyleSettings(
                        disableSystemBackButton = true
                    )
                )
                val ucBanner = UsercentricsBanner(context, bannerSettings)
                // The response is nullable and is passed to onUserResponse as received, without
                // filtering.
                ucBanner.showFirstLayer { ucUserResponse ->
                    log.debug(message = "received userResponse  : $ucUserResponse")
                    onUserResponse(ucUserResponse)
                }

            }, { error ->
                log.error(message = "showFirstLayer error : $error ", throwable = error)
                onUserResponse(null)
            })
        } catch (e: Exception) {
            log.error(message = "Exception in showFirstLayer : ${e.message}", throwable = e)
            onUserResponse(null)
        }
    }

    /**
     * Shows the second layer of Usercentrics consent UI (detailed preferences).
     * @param context The Activity context for UI presentation
     * @param onUserResponse Callback function for when user responds to consent
     */
    fun showSecondLayer(context: Context, onUserResponse: KFunction1<UsercentricsConsentUserResponse?, Unit>) {
        try {
            Usercentrics.isReady({ ucStatus ->
                val ucBanner = UsercentricsBanner(context)
                ucBanner.showSecondLayer { ucUserResponse ->
                    log.debug(message = "received userResponse  : $ucUserResponse")
                    onUserResponse(ucUserResponse)
                }

            }, { error ->
                log.error(message = "showSecondLayer error : $error ", throwable = error)
                onUserResponse(null)
            })
        } catch (e: Exception) {
            log.error(message = "Exception in showSecondLayer : ${e.message}", throwable = e)
            onUserResponse(null)
        }
    }

    /**
     * Retrieves the TC string (IAB TCF consent string).
     * @return The TC string, or an empty string if it has not been delivered yet or an error occurs
     */
    fun getTcString(): String {
        var tcString = ""
        try {
            // The result depends on when getTCFData calls back. A call that returns before the
            // callback yields "".
            Usercentrics.getInstance().getTCFData { tcfData ->
                tcString = tcfData.tcString
            }
        } catch (e: Exception) {
            log.error(message = "Exception in getTcString : ${e.message}", throwable = e)
        }
        return tcString
    }

    /**
     * Sets up a callback to retrieve the TC string asynchronously.
     * @param onTCStringResponse Callback function that receives the TC string
     */
    fun setGetTCStringCallback(onTCStringResponse: KFunction1<String, Unit>) {
        try {
            // If getTCFData throws, the error is logged and onTCStringResponse receives an empty
            // string.
            Usercentrics.getInstance().getTCFData { tcfData ->
                val tcString = tcfData.tcString
                onTCStringResponse(tcString)
            }
        } catch (e: Exception) {
            log.error(message = "Exception in setGetTCStringCallback : ${e.message}", throwable = e)
            onTCStringResponse("")
        }
    }

}
