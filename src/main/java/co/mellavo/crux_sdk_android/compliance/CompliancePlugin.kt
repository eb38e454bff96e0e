/*
 * Turns each Usercentrics outcome into a JSON payload for the game's callbacks. init stores the
 * ids, and initialiseCMP must come after it, because it picks the setting-id or rule-set-id path
 * from those stored ids. initialiseCallbacks should come before any outcome, or the default
 * ComplianceCMPCallbacks, whose methods do nothing, receives it. The show methods hand
 * onUserResponse to the plugin, so a user answer produces onCMPResponseCallback followed by
 * onConsentsReceivedCallback. Every payload carries the ucSettings map read from the plugin at
 * that moment.
 */
package co.mellavo.crux_sdk_android.compliance

import android.app.Activity
import android.content.Context
import co.mellavo.crux_sdk_android.compliance.UserCentrics.UserCentricBridgePlugin
import co.mellavo.crux_sdk_android.compliance.models.ApplyConsentsResponse
import co.mellavo.crux_sdk_android.compliance.models.ComplianceConsents
import co.mellavo.crux_sdk_android.compliance.models.GetTCStringResponse
import co.mellavo.crux_sdk_android.compliance.models.InitialiseCompleteResponse
import co.mellavo.crux_sdk_android.compliance.models.OnUserResponseResponse
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse
import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsServiceConsent
import org.json.JSONArray
import org.json.JSONObject

/**
 * The consent (CMP) front that the game's bridge drives: it runs Usercentrics through
 * UserCentricBridgePlugin and reports each outcome to the registered callbacks as a
 * CruxNativeResponse built from the compliance models.
 */
class CompliancePlugin {
    private val plugin = UserCentricBridgePlugin()
    /**
     * Starts as the base class with empty callbacks, so outcomes reported before
     * initialiseCallbacks are dropped.
     */
    private var callbacks = ComplianceCMPCallbacks()
    /**
     * An empty string means the id was not given; init turns a null id into "" too.
     */
    private var settingsId = ""
    private var ruleSetId = ""

    fun initialiseCallbacks(callbacks: ComplianceCMPCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * Keeps the CMP's ids: the settings id wins over the rule-set id when both are given.
     */
    fun init(context: Context, settingsId: String?, ruleSetId: String?) {
        this.settingsId = settingsId ?: ""
        this.ruleSetId = ruleSetId ?: ""
    }

    fun initialiseCMP(context: Context) {
        // Shared by both init paths; success becomes the CruxNativeResponse success flag.
        val onInitialised = { success: Boolean, shouldCollectConsent: Boolean ->
            val response = InitialiseCompleteResponse(ucSettings(), success, shouldCollectConsent)
            callbacks.onCMPInitialisedCallback(CruxNativeResponse(success, JSONObject()
                .put("ucSettings", JSONObject(response.ucSettings))
                .put("status", response.status)
                .put("shouldCollectConsent", response.shouldCollectConsent)))
        }
        // The settings id is checked first, so with both ids set the rule-set id is ignored; with
        // neither set, initialiseWithRuleSetId receives "".
        if (settingsId.isNotEmpty()) {
            plugin.initialiseWithSettingId(context, settingsId, onInitialised)
        } else {
            plugin.initialiseWithRuleSetId(context, ruleSetId, onInitialised)
        }
    }

    fun showCMPIfNeeded(activity: Activity) {
        // Unlike the layer methods, this also passes applyConsents, which reports consents without
        // the onCMPResponseCallback step.
        plugin.showCMPIfNeeded(activity, ::onUserResponse, ::applyConsents)
    }

    fun showCMPFirstLayer(activity: Activity) {
        plugin.showFirstLayer(activity, ::onUserResponse)
    }

    fun showCMPSecondLayer(activity: Activity) {
        plugin.showSecondLayer(activity, ::onUserResponse)
    }

    fun getTCStringInCallback() {
        // Only registers the listener; the TC string arrives later through onTCStringResponse.
        plugin.setGetTCStringCallback(::onTCStringResponse)
    }

    /**
     * The user's answer goes out first, then the consents it leaves in force.
     */
    private fun onUserResponse(userResponse: UsercentricsConsentUserResponse?) {
        val response = OnUserResponseResponse(plugin.getTcString(), ucSettings(), userResponse)
        val answer = JSONObject().put("tcString", response.tcString).put("ucSettings", JSONObject(response.ucSettings))
        // The "response" key is present only when there was an answer; a null answer gives just
        // tcString and ucSettings, with success false.
        response.response?.let {
            answer.put("response", JSONObject().put("consents", toJson(it.consents))
                .put("controllerId", it.controllerId).put("userInteraction", it.userInteraction))
        }
        callbacks.onCMPResponseCallback(CruxNativeResponse(userResponse != null, answer))
        // A null answer still applies an empty list, so a consents callback with success true
        // follows every response callback.
        applyConsents(userResponse?.consents ?: emptyList())
    }

    private fun applyConsents(consents: List<UsercentricsServiceConsent>) {
        val response = ApplyConsentsResponse(plugin.getTcString(), ucSettings(), consents)
        callbacks.onConsentsReceivedCallback(CruxNativeResponse(true, JSONObject()
            .put("tcString", response.tcString)
            .put("ucSettings", JSONObject(response.ucSettings))
            .put("consents", toJson(response.consents))))
    }

    private fun onTCStringResponse(tcString: String) {
        val response = GetTCStringResponse(ucSettings(), tcString)
        // Success means a non-empty TC string; "" is reported as false.
        callbacks.onTCStringResponseCallback(CruxNativeResponse(response.tcString.isNotEmpty(), JSONObject()
            .put("ucSettings", JSONObject(response.ucSettings))
            .put("tcString", response.tcString)))
    }

    /**
     * Read again on each call, not cached.
     */
    private fun ucSettings(): Map<String, String> = plugin.getUcSettings()

    /**
     * One JSON object per consent, in list order; an empty list gives [].
     */
    private fun toJson(consents: List<ComplianceConsents>): JSONArray {
        val array = JSONArray()
        for (consent in consents) {
            array.put(JSONObject().put("dataProcessor", consent.dataProcessor).put("isEssential", consent.isEssential)
                .put("status", consent.status).put("templateId", consent.templateId).put("version", consent.version))
        }
        return array
    }
}
