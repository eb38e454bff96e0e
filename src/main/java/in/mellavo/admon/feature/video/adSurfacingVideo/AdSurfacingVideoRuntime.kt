package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.util.Logger

/**
 * Runtime of rewarded video surfacing: settings the game applies, as "key=value" pairs separated by
 * ":". They reach the game's session data as they are.
 */
class AdSurfacingVideoRuntime {
    var runtimeMap: Map<String, String> = mapOf()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacingVideo: loadRuntime: runtimeData - $runtimeData")
        val pairs = runtimeData.split(":").filter { it.isNotBlank() }.map { it.split("=", limit = 2) }
        if (pairs.isEmpty() || pairs.any { it.size != 2 || it[0].isBlank() }) return false
        runtimeMap = pairs.associate { it[0].trim() to it[1].trim() }
        return true
    }

    override fun toString(): String = runtimeMap.entries.joinToString(":") { "${it.key}=${it.value}" }
}
