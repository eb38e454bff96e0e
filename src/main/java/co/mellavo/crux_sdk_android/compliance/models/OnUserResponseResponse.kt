/*
 * Pairs the TC string and settings with an optional converted user response.
 */
package co.mellavo.crux_sdk_android.compliance.models

class OnUserResponseResponse(var tcString: String, var ucSettings: Map<String, String>, var response: ComplianceUserResponse?) {
}
