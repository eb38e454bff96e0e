/*
 * User decision as converted consents, controller id and interaction name, each empty when absent.
 */
package co.mellavo.crux_sdk_android.compliance.models

class ComplianceUserResponse(val consents: List<ComplianceConsents>, val controllerId: String, val userInteraction: String) {

}
