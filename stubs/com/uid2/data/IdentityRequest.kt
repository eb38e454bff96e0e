/* Stand-in for the UID2 SDK: what an identity is made from, and the identity itself. */
package com.uid2.data

sealed class IdentityRequest(val value: String) {
    class EmailHash(hash: String) : IdentityRequest(hash)
}

enum class IdentityStatus { ESTABLISHED, REFRESHED, EXPIRED, NO_IDENTITY, INVALID, REFRESH_EXPIRED, OPT_OUT }

class UID2Identity(val advertisingToken: String, val expiresAt: Long)
