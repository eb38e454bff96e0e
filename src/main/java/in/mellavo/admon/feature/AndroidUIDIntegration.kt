/*
 * Obtains a UID2 advertising token and hands it to three ad SDKs. initialize() picks the staging
 * or production config by test mode, starts UID2Manager and forwards its readiness to the feature
 * controller. updateAdvertisingToken() reuses an existing token. Otherwise it normalizes and
 * hashes the email and requests an identity, reporting each outcome through the controller's
 * uidIntegration callbacks. userEmail is overwritten in place, first by its normalized form and
 * then by its hash.
 */
package `in`.mellavo.admon.feature

import android.os.Build

import com.applovin.sdk.AppLovinSdk
import com.inmobi.sdk.InMobiSdk
import com.mobilefuse.sdk.MobileFuseTargetingData
import com.uid2.UID2Manager
import com.uid2.data.IdentityRequest

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.util.Logger

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

import org.json.JSONObject

object AndroidUIDIntegration {

    private var uidToken: String? = null
    /**
     * url falls back to an empty string, but checkIdentityStatus needs subscriptionId and
     * publicKey, so initialize() must run before it.
     */
    private var uidConfig: Map<String, String>? = null
    private var userEmail: String = ""

    fun initialize() {
        userEmail = AdmonMediation.getInstance().admonConfig.userEmail()
        uidConfig = if (AdmonMediation.getInstance().admonConfig.testMode()) {
            FeatureConstants.AD_UID_STAGING_CONFIG
        } else {
            FeatureConstants.AD_UID_PROD_CONFIG
        }
        UID2Manager.init(AdmonMediationSettings.getInstance().activity!!, uidConfig?.get("url") ?: "")
        UID2Manager.getInstance().setOnInitialized {
            AdmonMediation.getInstance().featureController.uidIntegration.onInitialized()
        }
    }

    fun getToken(): String? {
        return uidToken
    }

    fun updateAdvertisingToken() {
        val initialToken = UID2Manager.getInstance().getAdvertisingToken()
        // An existing token short-circuits everything: no hashing, no identity request, and
        // completion is reported at once.
        if (!initialToken.isNullOrEmpty()) {
            setAdvertisingToken(initialToken)
            AdmonMediation.getInstance().featureController.uidIntegration.onProcessComplete()
            return
        }
        processUserEmail()
        // Empty here means either no email was configured or hashing produced nothing, so no
        // identity is requested.
        if (userEmail.isEmpty()) {
            AdmonMediation.getInstance().featureController.uidIntegration.onProcessComplete()
        } else {
            checkIdentityStatus()
        }
    }

    private fun setAdvertisingToken(advertisingToken: String?) {
        // Stored before the try, so the token is kept even if re-setting the identity throws; in
        // that case onAdvertisingTokenSuccess is not called.
        uidToken = advertisingToken
        try {
            val identity = UID2Manager.getInstance().getCurrentIdentity()
            if (identity != null) {
                UID2Manager.getInstance().setIdentity(identity)
            }
            AdmonMediation.getInstance().featureController.uidIntegration
                .onAdvertisingTokenSuccess()
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)
        }
    }

    private fun processUserEmail() {
        normalizeUserEmail()
        Logger.d("Feature:", "UIDIntegration: Normalized user email is $userEmail")
        getSha256HashedEncodedEmail()
        Logger.d("Feature:", "UIDIntegration: Final encoded email is $userEmail")
    }

    private fun normalizeUserEmail() {
        userEmail = userEmail.trim().lowercase()
        // Gmail addresses: drop dots and any "+suffix" from the local part
        if (userEmail.endsWith("@gmail.com")) {
            // Cuts off the 10-character domain suffix, then works on the local part alone.
            val tempEmail: String = userEmail.substring(0, userEmail.length - 10)
            var removedDotsEmail: String = tempEmail.replace(".", "")
            val newEmailSplit: Int = removedDotsEmail.indexOf("+")
            if (newEmailSplit != -1) {
                removedDotsEmail = removedDotsEmail.substring(0, newEmailSplit)
            }
            userEmail = "$removedDotsEmail@gmail.com"
        }
    }

    private fun getSha256HashedEncodedEmail() {
        userEmail = try {
            val sha256 = MessageDigest.getInstance("SHA-256")
            // The Base64 of this 32-byte SHA-256 digest, 44 characters long, is what
            // generateIdentity receives as the email hash.
            val enc = sha256.digest(userEmail.toByteArray(StandardCharsets.UTF_8))
            // java.util.Base64 needs API level O; older devices get an empty string, which leads
            // updateAdvertisingToken to finish without a request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.getEncoder().encodeToString(enc)
            } else {
                ""
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)
            ""
        }
    }

    private fun checkIdentityStatus() {
        try {
            val identityStatus = UID2Manager.getInstance().getCurrentIdentityStatus().toString()
            // Compared by string form: only OPT_OUT ends here, and every other status leads to a
            // generate request.
            when(identityStatus) {
                "OPT_OUT" -> {
                    AdmonMediation.getInstance().featureController.uidIntegration.onProcessComplete()
                }
                else -> {
                    UID2Manager.getInstance().generateIdentity(IdentityRequest.EmailHash(userEmail), uidConfig!!["subscriptionId"]!!, uidConfig!!["publicKey"]!!, fun (r: UID2Manager.GenerateIdentityResult) {
                        when (r) {
                            is UID2Manager.GenerateIdentityResult.Success -> {
                                // Generation success is reported first, with the status read
                                // before the request; fetching the token afterwards can still fail
                                // separately.
                                AdmonMediation.getInstance().featureController.uidIntegration.onGenerateIdentitySuccess(identityStatus)
                                val advertisingToken = UID2Manager.getInstance().getAdvertisingToken()
                                advertisingToken?.let {
                                    setAdvertisingToken(advertisingToken)
                                } ?: run {
                                    AdmonMediation.getInstance().featureController.uidIntegration.onAdvertisingTokenFailure()
                                }
                            }

                            is UID2Manager.GenerateIdentityResult.Error -> {
                                AdmonMediation.getInstance().featureController.uidIntegration.onGenerateIdentityFailure(r.ex.toString())
                            }
                        }
                        // Runs after either result, so every generate callback ends with
                        // onProcessComplete.
                        AdmonMediation.getInstance().featureController.uidIntegration.onProcessComplete()
                    })
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Exception in generating identity", e)
        }
    }

    /**
     * All three setToken methods read uidToken at call time, so before a token is obtained they
     * pass null.
     */
    fun setTokenAppLovin() {
        val activity = AdmonMediationSettings.getInstance().activity
        val sdk = AppLovinSdk.getInstance(activity!!)
        sdk.getSettings().setExtraParameter("uid2_token", uidToken)
    }

    fun setTokenInMobi() {
        val userIds = JSONObject()
        userIds.put("uidapi.com", uidToken)
        InMobiSdk.setPublisherProvidedUnifiedId(userIds)
    }

    fun setTokenMobileFuse() {
        MobileFuseTargetingData.setExtendedUserId("uidapi.com", uidToken)
    }
}
