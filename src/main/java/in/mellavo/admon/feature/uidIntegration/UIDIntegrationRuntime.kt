package `in`.mellavo.admon.feature.uidIntegration

import `in`.mellavo.admon.util.Logger

/**
 * Runtime of the UID integration: the codes of the networks that get the UID2 token, separated by
 * "_" (al AppLovin, im InMobi, mf MobileFuse, od Odeeo). Other codes are left out.
 */
class UIDIntegrationRuntime {
    private val knownNetworks = listOf("al", "im", "mf", "od")
    private var eligibleNetworks: List<String> = listOf()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "UIDIntegration: loadRuntime: runtimeData - $runtimeData")
        val networks = runtimeData.split("_").map { it.trim() }.filter { it in knownNetworks }
        if (networks.isEmpty()) return false
        eligibleNetworks = networks
        return true
    }

    fun getEligibleNetworks(): List<String> = eligibleNetworks

    override fun toString(): String = eligibleNetworks.joinToString("_")
}
