/*
 * Holds per-network allow lists for forced closing, read from a JSON document that is cached on
 * disk and refreshed by download. initialize reads the cached file, builds the lists from it, then
 * starts the download. A successful download is saved, replaces the held JSON and rebuilds the
 * lists. The lists come from the interstitials and videos objects, under set_1 or set_2 as the
 * experiment variant chooses, keeping each network key whose value is 1.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ForceCloseConfig {

    /**
     * Starts empty, so updateValues yields empty lists when no cached file exists.
     */
    private var runtimeData = JsonObject(emptyMap())

    /**
     * Cleared and refilled on each updateValues. The getters return these same list objects, so a
     * caller holding one sees later refills.
     */
    private val itEnabledNetworkFromJson = mutableListOf<String>()
    private val rvEnabledNetworkFromJson = mutableListOf<String>()

    fun getItEnabledNetworkFromJson(): List<String> {
        return itEnabledNetworkFromJson
    }

    fun getRvEnabledNetworkFromJson(): List<String> {
        return rvEnabledNetworkFromJson
    }

    fun initialize() {
        Logger.d("Feature:", "ForceCloseConfig: initialize")

        // Cached values are usable at once, before the download finishes.
        loadRuntime()
        updateValues()
        fetchRuntime()
    }

    private fun loadRuntime() {
        Logger.d("Feature:", "ForceCloseConfig: loadRuntime")
        try {
            val savedRuntime = FileManager.readFile(getRuntimeFileName())
            Logger.d("Config:",
                "ConfigDownloadManager: loadRuntime: loaded - $savedRuntime")
            // runtimeData is replaced only after a valid string parses; a read or parse failure is
            // caught and logged, leaving it unchanged.
            if (MediationUtil.isValidString(savedRuntime)) {
                runtimeData =
                    Json.parseToJsonElement(savedRuntime).jsonObject
            }
        } catch (e: Exception) {
            Logger.e("Feature:",
                "ForceCloseConfig: Could not parse runtime of loadRuntime to JSON", e)
        }
    }

    private fun saveRuntime(data: JsonObject) {
        Logger.d("Feature:", "ForceCloseConfig: saveRuntime")
        // Invalid JSON is not written, so the cached file keeps its earlier content.
        if (MediationUtil.isValidJSONObject(data)) {
            FileManager.writeFile(getRuntimeFileName(), data.toString())
        }
    }

    private fun fetchRuntime() {
        Logger.d("Feature:", "ForceCloseConfig: fetchRuntime ${getRuntimeUrlName()}")
        try {
            // The try covers only starting the download; the result arrives through the callback.
            DownloadManager.downloadFile(
                source = getRuntimeUrlName(),
                callback = object : DownloadManagerCallback {
                override fun onSuccess(data: String) {
                    val downloadedRuntime =
                        Json.parseToJsonElement(data).jsonObject

                    if (MediationUtil.isValidJSONObject(downloadedRuntime)) {
                        Logger.d("Feature:",
                            "ForceCloseConfig: fetchRuntime: config is successfully downloaded")
                        // Saved before use, so the next initialize reads this version from disk.
                        saveRuntime(downloadedRuntime)
                        runtimeData = downloadedRuntime
                        updateValues()
                    } else {
                        Logger.w("Feature:", "ForceCloseConfig: Downloaded config is invalid")
                    }
                }

                override fun onFailure(error: String?) {
                    Logger.w("Feature:",
                        "ForceCloseConfig: Config failed to download. Reason - $error")
                }
            }
        )
        } catch(e: Exception){
            Logger.e("Feature:",
                "ForceCloseConfig: Config failed to download", e)
        }
    }

    private fun updateValues() {
        // Lists are cleared first, so a missing key leaves them empty.
        itEnabledNetworkFromJson.clear()
        rvEnabledNetworkFromJson.clear()
        try {
            // Variant 0 leaves the list empty, 1 reads set_1 and every other variant reads set_2,
            // unlike ForceClose.loadRuntime, which treats variants other than 1 and 2 as no
            // runtime.
            when (AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_inter_force_close")) {
                // variant 0 uses no set
                0 -> {}
                1 -> {
                    if (runtimeData.containsKey("interstitials")) {
                        val itSetsFromJson =
                            runtimeData["interstitials"]?.jsonObject
                        if (itSetsFromJson != null) {
                            if (itSetsFromJson.containsKey("set_1")) {
                                val setValuesFromJson =
                                    itSetsFromJson["set_1"]?.jsonObject
                                if (setValuesFromJson != null) {
                                    for (network in setValuesFromJson.entries)
                                        // For example, {"a":1,"b":0} adds only a. A value that is
                                        // not an integer primitive throws; the throw is caught
                                        // below and leaves the list filled up to that entry.
                                        if (network.value.jsonPrimitive.int == 1) itEnabledNetworkFromJson.add(network.key)
                                }
                            }
                        }
                    }
                }
                else -> {
                    if (runtimeData.containsKey("interstitials")) {
                        val itSetsFromJson =
                            runtimeData["interstitials"]?.jsonObject
                        if (itSetsFromJson != null) {
                            if (itSetsFromJson.containsKey("set_2")) {
                                val setValuesFromJson =
                                    itSetsFromJson["set_2"]?.jsonObject
                                if (setValuesFromJson != null) {
                                    for (network in setValuesFromJson.entries) {

                                        if (network.value.jsonPrimitive.int == 1) itEnabledNetworkFromJson.add(network.key)

                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Same selection for videos under their own experiment key. It runs only if the
            // interstitial part did not throw.
            when (AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_w2e_force_close")) {
                // variant 0 uses no set
                0 -> {}
                1 -> {
                    if (runtimeData.containsKey("videos")) {
                        val rvSetsFromJson =
                            runtimeData["videos"]?.jsonObject
                        if (rvSetsFromJson != null) {
                            if (rvSetsFromJson.containsKey("set_1")) {
                                val setValuesFromJson =
                                    rvSetsFromJson["set_1"]?.jsonObject
                                if (setValuesFromJson != null) {
                                    for (network in setValuesFromJson.entries)
                                        if (network.value.jsonPrimitive.int == 1) rvEnabledNetworkFromJson.add(network.key)
                                }
                            }
                        }
                    }
                }
                else -> {
                    if (runtimeData.containsKey("videos")) {
                        val rvSetsFromJson =
                            runtimeData["videos"]?.jsonObject
                        if (rvSetsFromJson != null) {
                            if (rvSetsFromJson.containsKey("set_2")) {
                                val setValuesFromJson =
                                    rvSetsFromJson["set_2"]?.jsonObject
                                if (setValuesFromJson != null) {
                                    for (network in setValuesFromJson.entries)
                                        if (network.value.jsonPrimitive.int == 1) rvEnabledNetworkFromJson.add(network.key)
                                }
                            }
                        }
                    }
                }
            }
            Logger.d("Feature:", "ForceClose: Network names for IT $itEnabledNetworkFromJson")
            Logger.d("Feature:", "ForceClose: Network names for RV $rvEnabledNetworkFromJson")

        } catch (e: java.lang.Exception) {
            Logger.e("Feature:",
                "ForceClose: Error while getting the values for IT and RV network names", e)
        }
    }

    /**
     * Combines game id and environment, so cached configs for different games or environments stay
     * apart.
     */
    private fun getRuntimeFileName(): String {
        return AdmonMediation.getInstance().admonConfig.gameId().toString() +
                "-" + MediationUtil.getEnvString() +
                "-force_close_network_names.json"
    }

    /**
     * Built from the same game id and environment as the cache file name.
     */
    private fun getRuntimeUrlName(): String {
        return "https://config.example/core_web/runtime/" + AdmonMediation.getInstance().admonConfig.gameId() + "/" +
                MediationUtil.getEnvString() + "/force_close_network_names.json"
    }
}
