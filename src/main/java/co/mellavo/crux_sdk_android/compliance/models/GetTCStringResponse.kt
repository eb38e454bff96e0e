/*
 * Carries the current TC string alongside the settings map.
 */
package co.mellavo.crux_sdk_android.compliance.models

class GetTCStringResponse(var ucSettings: Map<String, String>, var tcString: String) {
}
