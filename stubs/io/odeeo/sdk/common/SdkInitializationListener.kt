/* Stand-in for the Odeeo audio ad SDK: the initialisation callbacks. */
package io.odeeo.sdk.common

interface SdkInitializationListener {
    fun onInitializationFinished()
    fun onInitializationFailed(errorID: Int, errorMessage: String)
}
