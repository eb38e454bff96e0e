/*
 * Implements UtilPlatform for Android. Logging goes to android.util.Log, the build number comes
 * from the PackageManager entry of the current activity, and number formatting uses a fixed
 * locale. File, memory, connectivity, volume and HTTP work is forwarded to helper objects, and the
 * class always reports the platform as Android, not iOS.
 */
package `in`.mellavo.admon

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.AndroidDownloadManager
import `in`.mellavo.admon.util.AndroidFileManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger

import java.util.Formatter
import java.util.Locale

class AndroidUtilPlatform : UtilPlatform {
    override fun log(logLevel: Logger.LogLevel, tag: String, message: String) {
        // Any level other than DEBUG, WARN and ERROR falls into the empty else branch and is
        // dropped without output.
        when (logLevel) {
            Logger.LogLevel.DEBUG -> Log.d(tag, message)
            Logger.LogLevel.WARN -> Log.w(tag, message)
            Logger.LogLevel.ERROR -> Log.e(tag, message)
            else -> {}
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun getBuildNumber(): Int {
        // Needs AdmonMediationSettings to hold an activity already; if it is null, the !! below
        // throws NullPointerException before any package lookup.
        val activity: Activity? = AdmonMediationSettings.getInstance().activity
        val context: Context = activity!!
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    override fun formatStringDouble(value: Double, format: String): String {
        // Locale.US fixes the decimal separator as a dot, so 1.5 with "%.2f" gives "1.50" even on
        // a device set to a comma locale.
        val formatter = Formatter(Locale.US)
        formatter.format(format, value)
        val s = "" + formatter.toString()
        // Closed only after toString has copied the text out.
        formatter.close()
        return s
    }

    override fun readFile(source: String): String {
        return AndroidFileManager.readFile(source)
    }

    override fun writeFile(destination: String, content: String) {
        AndroidFileManager.writeFile(destination, content)
    }

    override fun getTotalMemory(): Long {
        return AndroidDeviceUtil.getTotalMemory()
    }

    override fun getAvailableMemory(): Long {
        return AndroidDeviceUtil.getAvailableMemory()
    }

    override fun isOnline(): Boolean {
        return AndroidDeviceUtil.isOnline()
    }

    override fun getDeviceVolumePercentage(): Int {
        return AndroidDeviceUtil.getDeviceVolumePercentage()
    }

    override fun downloadFile(source: String, callback: DownloadManagerCallback) {
        AndroidDownloadManager.downloadFile(source, callback)
    }

    override fun sendRequest(url: String, controller: String, action: String, data: Map<String, String>, userHashParams: String, callback: DownloadManagerCallback) {
        // toMutableMap builds a new mutable map, so the read-only map the caller passed is not
        // handed to the download manager itself.
        AndroidDownloadManager.sendRequest(url, controller, action, data.toMutableMap(), userHashParams, callback)
    }

    override fun isAndroid(): Boolean {
        return true
    }

    override fun isIOS(): Boolean {
        return false
    }
}
