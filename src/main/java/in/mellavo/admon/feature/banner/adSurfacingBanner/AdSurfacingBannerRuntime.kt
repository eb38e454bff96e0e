package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.util.Logger

/**
 * Runtime of the banner ad surfacing feature. The runtime text holds, separated by ":", in this order: bannerStartPuzzle.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class AdSurfacingBannerRuntime {
    var bannerStartPuzzle: Int = 0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacingBannerRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 1) return false
            val bannerStartPuzzleValue = values[0].trim().toInt()
            bannerStartPuzzle = bannerStartPuzzleValue
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacingBannerRuntime: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String {
        return bannerStartPuzzle.toString()
    }
}
