/*
 * Reports mediation setup as analytics events. Each method logs a debug line and then forwards the
 * ad type or placement details to the mediation tracker. Integration and ad-unit events go through
 * trackHealth, while initialization goes through trackAd under the "health" category. Nothing is
 * stored between calls.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

internal object MediationHealth {
    fun checkIntegration(adType: String, integrationStatus: Boolean) {
        Logger.d("Health: Mediation:", "Integration: $adType integrationStatus - $integrationStatus")

        AdmonMediation.instance.mediation.trackHealth("mediation_integration", adType, "" + integrationStatus, "", "")
    }

    fun checkAdUnitsComputed(placementName: String, adUnitId: String) {
        Logger.d("Health: Mediation:", "AdUnitsComputed: $placementName adUnit - $adUnitId")

        AdmonMediation.instance.mediation.trackHealth("mediation_adunits", placementName, adUnitId, "", "")
    }

    /**
     * Sends a list of ad units as one "@"-joined field, using the same event name as the
     * single-unit overload.
     */
    fun checkAdUnitsComputed(placementName: String, adUnitIds: List<String?>) {
        Logger.d("Health: Mediation:", "AdUnitsComputed: $placementName adUnit - $adUnitIds")

        val stringBuilder = StringBuilder()
        // Every entry is followed by "@", including the last; for example, ["a", "b"] gives
        // "a@b@", an empty list gives "", and a null entry is appended as "null".
        for (adUnitId in adUnitIds) {
            stringBuilder.append(adUnitId).append("@")
        }

        AdmonMediation.instance.mediation.trackHealth("mediation_adunits", placementName, stringBuilder.toString(), "", "")
    }

    fun checkInitialization(adType: String) {
        Logger.d("Health: Mediation:", "Initialization: $adType")

        // Unlike the other methods here, this one calls trackAd with six fields; "health" is the
        // first field and the ad type is the third.
        AdmonMediation.instance.mediation.trackAd("health", "mediation_init", adType, "", "", "")
    }
}
