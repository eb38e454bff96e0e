/*
 * Implements FeaturePlatform on Android by forwarding each call unchanged to AndroidUIDIntegration
 * for UID token work, or to AndroidForceClose for closing an ad. It adds no state or logic of its
 * own.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.feature.AndroidForceClose
import `in`.mellavo.admon.feature.AndroidUIDIntegration

class AndroidFeaturePlatform : FeaturePlatform {

    override fun initializeUID(): Unit {
        AndroidUIDIntegration.initialize()
    }

    override fun updateUIDAdvertisingToken(): Unit {
        AndroidUIDIntegration.updateAdvertisingToken()
    }

    /**
     * Returns the nullable result of AndroidUIDIntegration.getToken as is.
     */
    override fun getUIDToken(): String? {
        return AndroidUIDIntegration.getToken()
    }

    override fun setUIDTokenAppLovin(): Unit {
        AndroidUIDIntegration.setTokenAppLovin()
    }

    override fun setUIDTokenInMobi(): Unit {
        AndroidUIDIntegration.setTokenInMobi()
    }

    override fun setUIDTokenMobileFuse(): Unit {
        AndroidUIDIntegration.setTokenMobileFuse()
    }

    override fun forceCloseAd(): Unit {
        AndroidForceClose.forceCloseAd()
    }
}
