package co.mellavo.crux_sdk_android.compliance

import com.usercentrics.sdk.UsercentricsLoggerLevel

object ComplianceConstants {
    /** Log level of the Usercentrics SDK. */
    val USERCENTRIC_LOG = UsercentricsLoggerLevel.ERROR

    /** Template id of the marketing (Firebase) data processing service for consent mode. */
    const val MARKETING_DPS = "marketing-firebase"
}
