/*
 * Forwards file reads and writes to the platform utility on the AdmonMediation instance, with no
 * handling of its own.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object FileManager {
    fun readFile(source: String): String {
        return AdmonMediation.instance.utilPlatform.readFile(source)
    }

    fun writeFile(destination: String, content: String) {
        AdmonMediation.instance.utilPlatform.writeFile(destination, content)
    }
}
