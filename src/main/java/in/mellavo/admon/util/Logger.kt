/*
 * Sends SDK log lines through the platform's log call under one tag, prefixing each message with
 * its filter label and a level marker. The filter constants act as category prefixes. Messages
 * with the DEBUGGING filter are dropped unless test mode is on. Both error overloads also pass an
 * exception to the config's logException, so every error log is also reported as an exception.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object Logger {
    private const val TAG = "Admon"

    fun d(filter: String, message: String) {
        if (filter == Logger.DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.DEBUG, TAG, "Admon: $filter $message")
    }

    fun w(filter: String, message: String) {
        if (filter == Logger.DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.WARN, TAG, "Admon: WARN: $filter $message")
    }

    /**
     * Without a cause, the message is wrapped in a new Exception so the reporter still gets an
     * entry; its stack trace starts inside Logger, not at the caller.
     */
    fun e(filter: String, message: String) {
        if (filter == Logger.DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.ERROR, TAG, "Admon: ERR: $filter $message")
        AdmonMediation.instance.admonConfig.logException(Exception("$message"))
    }

    /**
     * The cause's message is appended after "Reason -", and the given exception itself is
     * reported.
     */
    fun e(filter: String, message: String, exception: Exception) {
        if (filter == Logger.DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.ERROR, TAG, "Admon: ERR: $filter $message. Reason - ${exception.message}")
        AdmonMediation.instance.admonConfig.logException(exception)
    }

    const val AUDIO: String = "Audio:"
    const val AUDIO_FEATURE: String = "Audio: Feature:"

    const val CONFIG: String = "Config:"

    const val DATA: String = "Data:"

    /**
     * Only this filter is gated by test mode; messages under every other filter are always logged.
     */
    const val DEBUGGING: String = "Debug:"

    const val UTIL: String = "Util:"
    const val ADMON_MEDIATION: String = "AdmonMediation:"

    const val FEATURE: String = "Feature:"
    const val MEDIATION: String = "Mediation:"
    const val MAX: String = "Mediation: Max:"
    const val MAX_FEATURE: String = "Mediation: Max: Feature:"

    const val HEALTH_MEDIATION: String = "Health: Mediation:"
    const val HEALTH_FEATURE: String = "Health: Feature:"
    const val HEALTH_CONFIG: String = "Health: Config:"

    enum class LogLevel {
        DEBUG,
        WARN,
        ERROR
    }
}
