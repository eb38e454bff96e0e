/*
 * Carries the gid and cli values that ConfigProvider stores for the SDK.
 */
package co.mellavo.crux_sdk_android.configProvider

data class GlobalSettings(
        var gid: String,
        var cli: String
)
