/*
 * Records feature runtime and eligibility decisions as health events. Each method logs its inputs,
 * then sends a fixed event name, the feature name, the boolean status as "true" or "false", and
 * two free-form detail strings to trackHealth. Nothing is stored between calls.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

internal object FeatureHealth {
    fun checkRuntime(featureName: String, runtimeStatus: Boolean, runtimeReceived: String, runtimeUsed: String) {
        Logger.d("Health: Feature:", "Runtime: $featureName runtimeStatus: $runtimeStatus runtimeReceived: $runtimeReceived runtimeUsed: $runtimeUsed")

        // Prefixing "" turns the Boolean into its text "true" or "false" for the string field.
        AdmonMediation.instance.mediation.trackHealth("feature_runtime", featureName, "" + runtimeStatus, runtimeReceived, runtimeUsed)
    }

    fun checkEligibility(featureName: String, eligibilityStatus: Boolean, eligibilityReason: String, eligibilityReasonValue: String) {
        Logger.d("Health: Feature:", "Eligibility: $featureName eligibilityStatus: $eligibilityStatus eligibilityReason: $eligibilityReason eligibilityReasonValue: $eligibilityReasonValue")

        // Uses the same layout as checkRuntime, so both events carry the feature name first and
        // the status second.
        AdmonMediation.instance.mediation.trackHealth("feature_eligibility", featureName, "" + eligibilityStatus, eligibilityReason, eligibilityReasonValue)
    }
}
