/*
 * Holds SDK-wide GlobalSettings and a lazily built singleton whose config takes those settings
 * once, at construction, so initialiseSDKConfig must run before the first getInstance.
 */
package co.mellavo.crux_sdk_android.configProvider

import co.mellavo.crux_sdk_android.utils.UtilLogger

class ConfigProvider {

    companion object  {
        private lateinit var shared : ConfigProvider
        var Log: UtilLogger = UtilLogger()
        var g: GlobalSettings? = null

        fun initialiseSDKConfig(g: GlobalSettings) {
            ConfigProvider.g = g
            Log.info(message = "initialiseSDKConfig Done")
        }

        /**
         * Synchronized, so concurrent first calls build only one instance; later settings changes
         * never reach it.
         */
        @Synchronized
        fun getInstance(): ConfigProvider {
            if (!::shared.isInitialized) {
                shared = ConfigProvider()
            }
            return shared
        }
    }


        var config: SDKConfig

        init {
            config = SDKConfig(null)
            // The local copy lets the null check smart-cast the mutable companion property; when
            // it is null the error is only logged and config keeps its initial value.
            val g = g
            if(g == null) {
                Log.error(message = "You must call initialiseSDKConfig before accessing ConfigProvider.shared")
            } else {
                this.config.g = g
            }
        }
    }
