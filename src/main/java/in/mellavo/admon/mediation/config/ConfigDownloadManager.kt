package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.ConfigHealth
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * This class downloads and manages the runtime config.
 */
class ConfigDownloadManager {

    //The runtimeData will store the loaded config in a JSONObject format.
    private var runtimeData = buildJsonObject { }

    /**
     * This initialize method will call loadRuntime for immediate use of config
     * and call fetchRuntime for downloading the latest config.
     */
    fun initialize() {
        // The cached file is loaded first so getRuntimeArray has data at once. A download only
        // rewrites the file, so runtimeData picks it up only when initialize runs again.
        Logger.d("Config:", "ConfigDownloadManager: initialize")
        loadRuntime()
        fetchRuntime()
    }

    /**
     * This method returns the JSONArray for the specified key from the runtimeData.
     */
    fun getRuntimeArray(key: String): JsonArray? {
        Logger.d("Config:", "ConfigDownloadManager: getRuntimeArray: key - $key")
        // Returns null both for a missing key and for a value that is not a JSON array, because
        // jsonArray throws on any other element type.
        return try {
            if (runtimeData.containsKey(key)) {
                runtimeData[key]?.jsonArray
            } else null
        } catch (e: Exception) {
            Logger.e("Config:", "ConfigDownloadManager: Could not get runtime JSONArray $key", e)
            null
        }
    }

    /**
     * This method reads and parses the offline saved config file to the runtimeData.
     */
    private fun loadRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: loadRuntime")
        try {
            // If reading or parsing throws, runtimeData keeps its previous value (an empty object
            // on first start) and the download time is not set.
            val s = FileManager.readFile(getRuntimeFileName())
            Logger.d("Config:", "ConfigDownloadManager: loadRuntime: loaded - $s")
            //Checking if the loaded string is valid and not empty
            if (MediationUtil.isValidString(s)) {
                ConfigHealth.checkRuntimeLoaded()

                runtimeData = Json.parseToJsonElement(s).jsonObject

                //Marking the runtime download time
                AdmonMediation.getInstance().mediation.mediationData.setRuntimeDownloadTime()
            }
        } catch (e: Exception) {
            Logger.e("Config:", "ConfigDownloadManager: Could not parse runtime of loadRuntime to JSON", e)
        }
    }

    /**
     * This method writes the downloaded runtime as JSONObject in the storage.
     * This method is called when the app is able to download new runtime.
     */
    private fun saveRuntime(data: JsonObject) {
        Logger.d("Config:", "ConfigDownloadManager: saveRuntime")
        // An invalid object is skipped and the previous file stays in place. A valid one replaces
        // the whole file.
        if (MediationUtil.isValidJSONObject(data)) {
            ConfigHealth.checkRuntimeSaved()

            FileManager.writeFile(getRuntimeFileName(), data.toString())
        }
    }

    /**
     * This method fetches the latest runtime from the config url.
     * Afterwards it schedules another fetch after a fixed interval.
     */
    private fun fetchRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: fetchRuntime")
        try {
            ConfigHealth.checkRuntimeDownloadAttempt()

            DownloadManager.downloadFile(
                getRuntimeUrlName(),
                object : DownloadManagerCallback {
                    override fun onSuccess(data: String) {
                        //If download successful, create a local variable config with JSONObject
                        val config: JsonObject = Json.parseToJsonElement(data).jsonObject

                        //Checking if the config is valid
                        if (MediationUtil.isValidJSONObject(config) && MediationUtil.isValidConfig(config)) {
                            //If no errors, the config is saved to the storage
                            Logger.d("Config:", "ConfigDownloadManager: fetchRuntime: config is successfully downloaded")
                            // Only the file is updated here. The config in use does not change
                            // until the next loadRuntime.
                            ConfigHealth.checkRuntimeDownloaded()
                            saveRuntime(config)
                        } else {
                            Logger.w("Config:", "ConfigDownloadManager: Downloaded config is invalid")
                            ConfigHealth.checkRuntimeDownloadFailed("Admon: Successful but invalid config")
                        }
                    }

                    override fun onFailure(error: String?) {
                        Logger.w("Config:", "ConfigDownloadManager: Config failed to download. Reason - $error")
                        ConfigHealth.checkRuntimeDownloadFailed(error)
                    }
                }
            )
        } catch (e: Exception) {
            ConfigHealth.checkRuntimeDownloadFailed(e.message)
        }

        // This is scheduled whatever the outcome (success, failure or thrown exception), so
        // fetching repeats for as long as the process runs.
        retryFetchRuntime()
    }

    /**
     * This method schedules the fetchRuntime.
     */
    private fun retryFetchRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: retryFetchRuntime")
        // The delay is 600000L. If scheduling fails, the error is only logged and no later fetch
        // is queued.
        ExecutorUtil.scheduleTask(
            { fetchRuntime() },
            600000L,
            {
                Logger.e("Config:", "Could not schedule retrying fetch for admon config", it)
            }
        )
    }

    private fun getRuntimeFileName(): String {
        // There is one file per game and environment. For example, gameId "g1" with env string
        // "prod" gives "g1-prod-config.json".
        return AdmonMediation.getInstance().admonConfig.gameId().toString() +
                "-" + MediationUtil.getEnvString() + "-config.json"
    }

    private fun getRuntimeUrlName(): String {
        // The path varies by environment and game config string, for example
        // ".../configs/prod/admon/<gameConfigString>/config.json".
        return "https://config-host.example/misc_web_server/configs/" +
                MediationUtil.getEnvString() + "/admon/" +
                GameSpecificUtil.gameConfigString() + "/config.json"
    }
}
