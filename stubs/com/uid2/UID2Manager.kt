/* Stand-in for the UID2 SDK (an identity service, not rebuilt): makes an identity for a hashed
 * e-mail and gives its advertising token, kept in memory for the process. Initialisation
 * completes on the main looper. */
package com.uid2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.uid2.data.IdentityRequest
import com.uid2.data.IdentityStatus
import com.uid2.data.UID2Identity
import java.security.MessageDigest

class UID2Manager private constructor(val serverUrl: String) {
    sealed class GenerateIdentityResult {
        object Success : GenerateIdentityResult()
        class Error(val ex: Exception) : GenerateIdentityResult()
    }

    private var identity: UID2Identity? = null
    private var status = IdentityStatus.NO_IDENTITY
    private var initialized = false
    private var onInitialized: (() -> Unit)? = null

    fun setOnInitialized(listener: () -> Unit) {
        onInitialized = listener
        if (initialized) listener()
    }

    fun getAdvertisingToken(): String? = identity?.advertisingToken

    fun getCurrentIdentity(): UID2Identity? = identity

    fun getCurrentIdentityStatus(): IdentityStatus = status

    fun setIdentity(identity: UID2Identity) {
        this.identity = identity
        // The status is set to ESTABLISHED and then never changes here; the real manager refreshes
        // the identity in the background and updates its status.
        status = IdentityStatus.ESTABLISHED
    }

    fun generateIdentity(request: IdentityRequest, subscriptionId: String, publicKey: String, onResult: (GenerateIdentityResult) -> Unit) {
        if (subscriptionId.isEmpty() || publicKey.isEmpty()) {
            onResult(GenerateIdentityResult.Error(IllegalArgumentException("subscription id and public key are needed")))
            return
        }
        // The token is made on the device from a SHA-256 hash of the request value and the
        // subscription id, with no network call; the real SDK gets it from the UID2 service.
        val digest = MessageDigest.getInstance("SHA-256").digest((request.value + subscriptionId).toByteArray())
        val token = "A4" + Base64.encodeToString(digest, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
        setIdentity(UID2Identity(token, System.currentTimeMillis() + 60 * 60 * 1000L))
        onResult(GenerateIdentityResult.Success)
    }

    companion object {
        private var instance: UID2Manager? = null

        fun init(context: Context, serverUrl: String) {
            val manager = UID2Manager(serverUrl)
            instance = manager
            Handler(Looper.getMainLooper()).post {
                manager.initialized = true
                manager.onInitialized?.invoke()
            }
        }

        fun getInstance(): UID2Manager = instance ?: throw InitializationException("UID2Manager.init was not called")
    }
}
