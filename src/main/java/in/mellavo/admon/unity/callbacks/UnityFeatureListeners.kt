package `in`.mellavo.admon.unity.callbacks

/**
 * The feature callbacks that the game's C# implements.
 */
interface UnityFeatureListeners {
    fun rvAfterRewardData(data: String) {}
    fun rvCoolDownPayersData(data: String) {}
}
