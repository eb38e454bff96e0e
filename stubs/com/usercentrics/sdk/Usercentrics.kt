/* Stand-in for the Usercentrics consent SDK (a consent service, not rebuilt): the members this code
 * calls. It keeps one consent per data processing service (an essential one, and the marketing
 * one named by UsercentricsMediation), stored per settings or rule-set id; consent must be
 * collected until a user response is stored. Its banner draws nothing: it answers on the main
 * looper with UsercentricsBanner.answer, the user's choice (accept all by default). The TC string
 * is made from the stored consents. */
package com.usercentrics.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.usercentrics.sdk.mediation.data.UsercentricsMediation

enum class UsercentricsLoggerLevel { NONE, ERROR, WARNING, DEBUG }

enum class UsercentricsUserInteraction { ACCEPT_ALL, DENY_ALL, GRANULAR, NO_INTERACTION }

enum class UsercentricsVariant { DEFAULT, CCPA, TCF }

class UsercentricsOptions(
    var settingsId: String = "",
    var ruleSetId: String = "",
    var loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE,
    var consentMediation: Boolean = false,
)

class UsercentricsServiceConsent(
    val templateId: String,
    val status: Boolean,
    val dataProcessor: String,
    val version: String,
    val isEssential: Boolean,
)

class UsercentricsReadyStatus(val shouldCollectConsent: Boolean, val consents: List<UsercentricsServiceConsent>)

class UsercentricsConsentUserResponse(
    val userInteraction: UsercentricsUserInteraction,
    val consents: List<UsercentricsServiceConsent>?,
    val controllerId: String?,
)

class UsercentricsError(message: String) : Exception(message)

class UsercentricsSettings(val settingsId: String, val version: String)

class UsercentricsLocation(val countryCode: String, val regionCode: String)

class UsercentricsCMPData(val settings: UsercentricsSettings, val userLocation: UsercentricsLocation, val activeVariant: UsercentricsVariant)

class TCFData(val tcString: String)

class GeneralStyleSettings(val disableSystemBackButton: Boolean = false)

class BannerSettings(val generalStyleSettings: GeneralStyleSettings? = null)

class UsercentricsSDK internal constructor(context: Context, private val id: String) {
    private val prefs = context.getSharedPreferences("usercentrics_$id", Context.MODE_PRIVATE)
    private val services = listOf("Usercentrics Consent Management Platform" to true, (UsercentricsMediation.firebaseTemplateId ?: "marketing") to false)

    val controllerId: String
        get() = prefs.getString("controllerId", null) ?: java.util.UUID.randomUUID().toString().also {
            prefs.edit().putString("controllerId", it).apply()
        }

    /**
     * Every value but the settings id is fixed here: version 1.0.0, an empty region and always the
     * TCF variant. Usercentrics reads these from the settings it fetches and from the user's
     * location.
     */
    val cmpData: UsercentricsCMPData
        get() = UsercentricsCMPData(
            UsercentricsSettings(id, "1.0.0"),
            UsercentricsLocation(java.util.Locale.getDefault().country, ""),
            UsercentricsVariant.TCF,
        )

    internal fun shouldCollectConsent() = !prefs.contains("interaction")

    internal fun consents(): List<UsercentricsServiceConsent> = services.map { (name, essential) ->
        UsercentricsServiceConsent(name, essential || prefs.getBoolean(name, false), name, "1.0.0", essential)
    }

    internal fun store(interaction: UsercentricsUserInteraction, granted: Set<String>): UsercentricsConsentUserResponse {
        val edit = prefs.edit().putString("interaction", interaction.name)
        for ((name, essential) in services) {
            edit.putBoolean(name, essential || interaction == UsercentricsUserInteraction.ACCEPT_ALL ||
                (interaction == UsercentricsUserInteraction.GRANULAR && name in granted))
        }
        edit.commit()
        return UsercentricsConsentUserResponse(interaction, consents(), controllerId)
    }

    /**
     * This TC string only encodes the id, the stored interaction and one consent bit per service.
     * Usercentrics returns an IAB TCF v2 consent string instead.
     */
    fun getTCFData(callback: (TCFData) -> Unit) {
        val bits = consents().joinToString("") { if (it.status) "1" else "0" }
        val text = "$id|${prefs.getString("interaction", "")}|$bits"
        callback(TCFData("CP" + Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
    }
}

object Usercentrics {
    private var sdk: UsercentricsSDK? = null
    private var failure: UsercentricsError? = null

    fun initialize(context: Context, options: UsercentricsOptions) {
        val id = options.settingsId.ifEmpty { options.ruleSetId }
        if (id.isEmpty()) {
            sdk = null
            failure = UsercentricsError("neither a settings id nor a rule-set id was given")
        } else {
            sdk = UsercentricsSDK(context.applicationContext, id)
            failure = null
        }
    }

    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val ready = sdk
        Handler(Looper.getMainLooper()).post {
            if (ready == null) onFailure(failure ?: UsercentricsError("Usercentrics was not initialized"))
            else onSuccess(UsercentricsReadyStatus(ready.shouldCollectConsent(), ready.consents()))
        }
    }

    fun getInstance(): UsercentricsSDK = sdk ?: throw IllegalStateException("Usercentrics was not initialized")
}

class UsercentricsBanner(context: Context, bannerSettings: BannerSettings? = null) {
    companion object {
        /** The user's choice on the banner. */
        var answer: UsercentricsUserInteraction = UsercentricsUserInteraction.ACCEPT_ALL

        /** Services the user turns on in a granular answer. */
        var granted: Set<String> = emptySet()
    }

    /**
     * Both layers give the same answer here. In Usercentrics, the first layer is the initial
     * banner and the second is the detailed list of services.
     */
    fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) = show(callback)

    fun showSecondLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) = show(callback)

    private fun show(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(Usercentrics.getInstance().store(answer, granted)) }
    }
}
