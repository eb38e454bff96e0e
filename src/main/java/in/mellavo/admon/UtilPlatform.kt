/*
 * Declares the device and I/O services a platform layer supplies: OS checks, build number,
 * connectivity, volume, memory figures, number formatting, file access, requests to a url and
 * logging. Request and download results arrive through a DownloadManagerCallback, while readFile
 * returns its content directly.
 */
package `in`.mellavo.admon

import android.content.pm.PackageManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger

interface UtilPlatform {
    fun isAndroid(): Boolean
    fun isIOS(): Boolean
    /**
     * The annotation lets Java callers see that a failed package lookup can escape as
     * NameNotFoundException.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getBuildNumber(): Int
    fun isOnline(): Boolean
    fun getDeviceVolumePercentage(): Int

    fun formatStringDouble(value: Double, format: String): String
    fun getTotalMemory(): Long
    fun getAvailableMemory(): Long

    fun writeFile(destination: String, content: String): Unit
    fun sendRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ): Unit
    fun readFile(source: String): String
    fun downloadFile(source: String, callback: DownloadManagerCallback): Unit
    fun log(logLevel: Logger.LogLevel, tag: String, message: String): Unit
}
