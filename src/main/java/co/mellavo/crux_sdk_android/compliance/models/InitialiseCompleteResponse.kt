/*
 * Initialisation result holding settings, a status flag, and whether consent should be collected.
 */
package co.mellavo.crux_sdk_android.compliance.models

class InitialiseCompleteResponse(var ucSettings: Map<String, String>, var status: Boolean, var shouldCollectConsent: Boolean) {
}
