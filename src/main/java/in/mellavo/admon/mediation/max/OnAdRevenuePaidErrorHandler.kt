package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.util.Logger

@Suppress("SpellCheckingInspection")
internal object OnAdRevenuePaidErrorHandler : (Exception) -> Unit {
    /**
     * Stateless, so one shared instance; failures are only logged, never rethrown.
     */
    override operator fun invoke(error: Exception) {
        Logger.e(
            "Mediation: Max:",
            "Could not schedule no ad tracking", error
        )
    }
}
