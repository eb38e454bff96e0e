/* Stand-in for the Odeeo audio ad SDK (an ad service, not rebuilt): initialisation, consent,
 * custom attributes and the app's pause and resume, which reach the ad units. */
package io.odeeo.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.odeeo.sdk.common.SdkInitializationListener

object OdeeoSDK {
    private var initializationListener: SdkInitializationListener? = null
    internal val units = ArrayList<AdUnit>()
    val customAttributes = HashMap<String, String>()
    var publisherUserId: String? = null
        private set
    var doNotSell = false
        private set
    var isInitialized = false
        private set

    fun setOnInitializationListener(listener: SdkInitializationListener) {
        initializationListener = listener
    }

    /**
     * Any non-empty key initialises here; the real SDK also needs its ad service.
     */
    fun initialize(activity: Activity, appKey: String) {
        Handler(Looper.getMainLooper()).post {
            if (appKey.isEmpty()) {
                initializationListener?.onInitializationFailed(1, "app key missing")
            } else {
                isInitialized = true
                initializationListener?.onInitializationFinished()
            }
        }
    }

    fun addCustomAttribute(key: String, value: String?) {
        customAttributes[key] = value ?: ""
    }

    fun setPublisherUserID(id: String) {
        publisherUserId = id
    }

    fun setDoNotSell(value: Boolean) {
        doNotSell = value
    }

    fun onPause() {
        units.toList().forEach { it.pause() }
    }

    fun onResume() {
        units.toList().forEach { it.resume() }
    }
}
