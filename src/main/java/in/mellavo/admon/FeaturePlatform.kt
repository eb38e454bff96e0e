/*
 * Declares platform hooks for pushing a UID2 token to three ad networks, reading, initializing and
 * refreshing it, and force-closing an ad.
 */
package `in`.mellavo.admon

import com.uid2.InitializationException

import org.json.JSONException

interface FeaturePlatform {
    fun setUIDTokenAppLovin()
    @Throws(JSONException::class)
    fun setUIDTokenInMobi()
    fun setUIDTokenMobileFuse()
    fun getUIDToken(): String?
    @Throws(InitializationException::class)
    fun initializeUID()
    fun updateUIDAdvertisingToken()
    fun forceCloseAd()
}
