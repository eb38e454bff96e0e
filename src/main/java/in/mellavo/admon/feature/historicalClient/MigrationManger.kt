/*
 * Reads a migration file named from a game id and source, returning its text or an empty string.
 * It tries the Admon directory first, then a flutter-prefixed file in the app_flutter folder
 * beside the activity's files directory; read errors are logged and fall through to the next
 * location.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidFileManager
import `in`.mellavo.admon.util.Logger
import java.io.File

object MigrationManger {

    fun readFile(gid: Int, source: String): String {

        // Without an Admon directory the Flutter fallback is skipped as well and the result is
        // empty.
        val path = AndroidFileManager.getAdmonDirectory() ?: return ""

        val fileAdmon = File(path, "$gid-$source")
        try {
            if (fileAdmon.exists()) {
                return fileAdmon.readText()
            }
        } catch (ex: Exception) {
            Logger.e(
                "Feature:",
                "HistoricalClient: MigrationManger readFile $gid-$source",
                ex
            )
        }

        // Fall back to the file left by the Flutter app
        val activity = AdmonMediationSettings.instance.activity!!
        val fileDirectory = activity.filesDir
        val dir = File(fileDirectory.parent, "app_flutter")
        val fileFlutter = File(dir, "flutter-$gid-$source")

        try {
            if (fileFlutter.exists()) {
                return fileFlutter.readText()
            }
        } catch (ex: Exception) {
            Logger.e(
                "Feature:",
                "HistoricalClient: MigrationManger readFile flutter-$gid-$source",
                ex
            )
        }

        return ""
    }
}
