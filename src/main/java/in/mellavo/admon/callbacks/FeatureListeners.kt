package `in`.mellavo.admon.callbacks

/**
 * What the features hand to the game: the data of RV after reward and of RV cool-down for payers,
 * as JSON text.
 */
interface FeatureListeners {
    fun rvAfterRewardData(data: String) {}
    fun rvCoolDownPayersData(data: String) {}
}
