/*
 * Plain holder for a TC string, a settings map and already-converted consents.
 */
package co.mellavo.crux_sdk_android.compliance.models

data class ApplyConsentsResponse(var tcString: String, var ucSettings: Map<String, String>, var consents: List<ComplianceConsents>)
