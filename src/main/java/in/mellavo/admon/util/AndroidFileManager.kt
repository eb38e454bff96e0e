/*
 * Stores small text files in an Admon directory beside the app's files directory, creating it on
 * demand. Before each read, a file of the same name prefixed with flutter- in app_flutter is moved
 * in. If the Admon copy already exists, the old file is just deleted; otherwise its text is copied
 * over and then deleted. Read and write failures are logged and swallowed, so readFile returns an
 * empty string for a file that is missing, unreadable or unreachable.
 */
package `in`.mellavo.admon.util

import android.content.Context

import `in`.mellavo.admon.AdmonMediationSettings

import java.io.File

object AndroidFileManager {

    fun getAdmonDirectory(): File? {
        val context: Context = AdmonMediationSettings.getInstance().activity!!
        val filesDirectory = context.filesDir
        // The parent of filesDir is the app's data directory, so Admon sits alongside files rather
        // than inside it.
        val directory = File(filesDirectory.parent, "Admon")
        // mkdir creates only the last level; null comes back when the directory neither exists nor
        // can be made, and every caller then does nothing.
        return if (directory.exists() || directory.mkdir()) {
            directory
        } else {
            null
        }
    }

    // Moves a file left by the Flutter build into the Admon directory
    private fun transferFileIfExists(source: String) {
        val context: Context = AdmonMediationSettings.getInstance().activity!!
        val filesDirectory = context.filesDir
        val flutterDirectory = File(filesDirectory.parent, "app_flutter")
        val file = File(flutterDirectory, "flutter-" + source)

        if (file.exists()) {
            val basePath = getAdmonDirectory()

            if (basePath != null) {
                val newFile = File(basePath, source)

                if (newFile.exists()) {
                    file.delete()
                    return
                } else {
                    try {
                        // The text is copied through writeFile so that it lands in the Admon
                        // directory under the unprefixed name.
                        val adId = file.readText()
                        writeFile(source, adId)
                        file.delete()
                    } catch (e: Exception) {
                        Logger.e("Util:", "FileManager: Could not transfer file " + source, e)
                    }
                }
            }
        }
    }

    fun readFile(source: String): String {
        transferFileIfExists(source)

        val basePath = getAdmonDirectory()
        if (basePath != null) {
            val file = File(basePath, source)

            if (file.exists()) {
                try {
                    return file.readText()
                } catch (e: Exception) {
                    Logger.e("Util:", "FileManager: Could not read file " + source, e)
                }
            }
        }
        return ""
    }

    fun writeFile(destination: String, content: String) {
        val basePath = getAdmonDirectory()

        if (basePath != null) {
            val file = File(basePath, destination)
            try {
                file.writeText(content)
            } catch (e: Exception) {
                Logger.e("Util:", "FileManager: Could not write file " + destination, e)
            }
        }
    }
}
