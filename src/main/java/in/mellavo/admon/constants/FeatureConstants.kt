package `in`.mellavo.admon.constants

/**
 * Settings of the features' outside services. Values are placeholders that name no real account.
 */
object FeatureConstants {
    /** UID2 operator: its url, and the subscription id and public key of the client-side token. */
    val AD_UID_STAGING_CONFIG: Map<String, String> = mapOf(
        "url" to "https://operator-integ.uid2.example",
        "subscriptionId" to "staging-subscription-id",
        "publicKey" to "staging-public-key",
    )

    val AD_UID_PROD_CONFIG: Map<String, String> = mapOf(
        "url" to "https://prod.uid2.example",
        "subscriptionId" to "prod-subscription-id",
        "publicKey" to "prod-public-key",
    )
}
