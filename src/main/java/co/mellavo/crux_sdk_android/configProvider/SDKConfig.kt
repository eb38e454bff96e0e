package co.mellavo.crux_sdk_android.configProvider

/**
 * The SDK's configuration: the game's global settings, once initialiseSDKConfig has given them.
 */
class SDKConfig(var g: GlobalSettings?)
