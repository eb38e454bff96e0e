package co.mellavo.crux_sdk_android.utils

import android.util.Log

/**
 * The crux SDK's log lines, all under one tag.
 */
class UtilLogger(private val tag: String = "Crux") {
    fun info(message: String) {
        Log.i(tag, message)
    }

    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
