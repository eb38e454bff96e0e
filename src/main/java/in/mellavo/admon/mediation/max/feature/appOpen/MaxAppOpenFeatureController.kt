/*
 * Wraps the surfacing app-open feature: it initializes it only when featureAppOpenEnabled is set,
 * and always forwards pause, resume and puzzle-clear events to it.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen

class MaxAppOpenFeatureController {
    val surfacingAppOpen: SurfacingAppOpen = SurfacingAppOpen()

    fun initialize() {
        if (AdmonMediation.instance!!.admonConfig.featureAppOpenEnabled()) {
            surfacingAppOpen.initialize()
        }
    }

    fun appPause() {
        surfacingAppOpen.appPause()
    }

    fun appResume() {
        surfacingAppOpen.appResume()
    }

    fun onPuzzleClear() {
        surfacingAppOpen.onPuzzleClear()
    }
}
