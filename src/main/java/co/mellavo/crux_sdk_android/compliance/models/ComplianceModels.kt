/*
 * Converts Usercentrics SDK consent objects into this package's plain model classes through
 * top-level functions named after those classes. Each function copies every service consent into a
 * ComplianceConsents and then calls the class constructor, which Kotlin picks over the same-named
 * function by argument types. OnUserResponseResponse builds its nested response through
 * ComplianceUserResponse, so a null user response still yields empty fields.
 */
package co.mellavo.crux_sdk_android.compliance.models

import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.UsercentricsUserInteraction

fun ApplyConsentsResponse(
    tcString: String,
    ucSettings: Map<String, String>,
    usercentricsConsents: List<UsercentricsServiceConsent>
): ApplyConsentsResponse {
    val consentList = ArrayList<ComplianceConsents>()
    for (item in usercentricsConsents) {
        val consent = ComplianceConsents(item.dataProcessor, item.isEssential, item.status, item.templateId, item.version)
        consentList.add(consent)
    }
    // consentList already holds ComplianceConsents, so this call resolves to the data class
    // constructor, not back to this function.
    return ApplyConsentsResponse(tcString, ucSettings, consentList)
}

fun OnUserResponseResponse(tcString: String, ucSettings: Map<String, String>, response: UsercentricsConsentUserResponse?): OnUserResponseResponse {
    return OnUserResponseResponse(tcString, ucSettings, ComplianceUserResponse(response))
}

fun ComplianceUserResponse(ur: UsercentricsConsentUserResponse?): ComplianceUserResponse{
    val consentList = ArrayList<ComplianceConsents>()
    var uiString = ""
    var controllerId = ""
    if(ur != null){
        if(ur.consents != null){
            for (item in ur.consents!!) {
                val consent = ComplianceConsents(item.dataProcessor, item.isEssential, item.status, item.templateId, item.version)
                consentList.add(consent)
            }
        }

        // Maps each of the four known interactions to its enum name; any other value gives an
        // empty string.
        uiString = if(ur.userInteraction == UsercentricsUserInteraction.ACCEPT_ALL){
            "ACCEPT_ALL"
        } else if(ur.userInteraction == UsercentricsUserInteraction.DENY_ALL){
            "DENY_ALL"
        } else if(ur.userInteraction == UsercentricsUserInteraction.NO_INTERACTION){
            "NO_INTERACTION"
        } else if(ur.userInteraction == UsercentricsUserInteraction.GRANULAR){
            "GRANULAR"
        } else {
            ""
        }

        // A null controllerId, like a null response, leaves the empty default.
        if(ur.controllerId != null){
            controllerId = ur.controllerId as String
        }
    }
    return ComplianceUserResponse(consentList, controllerId, uiString)
}
