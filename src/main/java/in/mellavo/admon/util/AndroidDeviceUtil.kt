/*
 * Reads device facts from the activity held by the AdmonMediationSettings singleton: memory,
 * connectivity, media volume, screen size and a tablet check. Each method fetches that activity
 * afresh and asserts it non-null with !!, so none may be called before the activity is set, or it
 * throws NullPointerException.
 */
package `in`.mellavo.admon.util

import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.util.DisplayMetrics

import `in`.mellavo.admon.AdmonMediationSettings

object AndroidDeviceUtil {

    fun getTotalMemory(): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager: ActivityManager = AdmonMediationSettings.getInstance().activity!!.getSystemService(
            Context.ACTIVITY_SERVICE
        ) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        // 1048576 is 1024*1024, so integer division turns bytes into whole mebibytes; for example,
        // 3,221,225,472 bytes gives 3072.
        return memoryInfo.totalMem / 1048576
    }

    fun getAvailableMemory(): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager: ActivityManager = AdmonMediationSettings.getInstance().activity!!.getSystemService(
            Context.ACTIVITY_SERVICE
        ) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.availMem / 1048576
    }

    fun isOnline(): Boolean {
        val connectivityManager =
            AdmonMediationSettings.getInstance().activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any active network counts as online; the network's capabilities are not checked.
        return connectivityManager.activeNetwork != null
    }

    fun getDeviceVolumePercentage(): Int {
        val audioManager =
            AdmonMediationSettings.getInstance().activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Multiplying before dividing keeps precision in integer arithmetic: current 7 of max 15
        // gives 700/15 = 46.
        return currentVolume * 100 / maxVolume
    }

    fun isTablet(): Boolean {
        val metrics = DisplayMetrics()
        AdmonMediationSettings.getInstance().activity!!.getWindowManager()
            .getDefaultDisplay()
            .getMetrics(metrics)
        // Pixels divided by dots per inch give inches; for example, 1200x1920 at 320 dpi is 3.75
        // by 6.0 inches, a diagonal near 7.08, so it counts as a tablet.
        val widthInches: Double = metrics.widthPixels.toDouble() / metrics.densityDpi
        val heightInches: Double = metrics.heightPixels.toDouble() / metrics.densityDpi
        val diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches))
        return diagonalInches >= 7.0
    }

    fun getScreenHeight(): Int {
        val displayMetrics = AdmonMediationSettings.getInstance().activity!!.resources.displayMetrics
        return displayMetrics.heightPixels
    }

    fun getScreenWidth(): Int {
        val displayMetrics = AdmonMediationSettings.getInstance().activity!!.resources.displayMetrics
        return displayMetrics.widthPixels
    }
}
