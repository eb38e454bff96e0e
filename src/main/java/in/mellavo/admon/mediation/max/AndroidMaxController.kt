/*
 * Connects the AppLovin MAX SDK to this library's mediation layer. initialize configures the SDK
 * instance for the current activity, starts it, and reports completion to
 * maxController.onInitialized. The object implements every MAX listener type it uses and forwards
 * each callback to AdmonMediation.instance.mediation.mediationController.maxController. Before
 * forwarding, it turns MaxAd values into MaxAdInfo through createMaxAdInto. Callbacks use !! on
 * mediationController and maxController, so both must exist before any SDK event arrives. The
 * consent helpers set or read AppLovin privacy flags against the same activity.
 */
package `in`.mellavo.admon.mediation.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRequestListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxController : MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener,
    MaxAdReviewListener, MaxAdRequestListener {

    /**
     * Read once, when the object is first accessed.
     */
    private val maxKey: String = GameSpecificUtil.maxAppKey()

    fun initialize(sessionAdUnitIds: List<String>?) {
        // activity!! throws if no activity has been set, so initialize must run after the activity
        // is available.
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!)
            .setMediationProvider("max")

        // Verbose logging and the creative debugger both follow the configured test mode.
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).settings.setVerboseLogging(
            AdmonMediation.instance.admonConfig.testMode()
        )

        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).settings.setCreativeDebuggerEnabled(
            AdmonMediation.instance.admonConfig.testMode()
        )

        // An empty list is treated like null, so setAdUnitIds is called only with at least one id.
        val initConfig = if (sessionAdUnitIds.isNullOrEmpty()) {
            AppLovinSdkInitializationConfiguration.builder(maxKey, AdmonMediationSettings.instance.activity!!)
                .setMediationProvider("max")
                .build()
        } else {
            AppLovinSdkInitializationConfiguration.builder(maxKey, AdmonMediationSettings.instance.activity!!)
                .setMediationProvider("max")
                .setAdUnitIds(sessionAdUnitIds)
                .build()
        }

        // The lambda runs when SDK initialization completes, and it dereferences the controller
        // chain with !!.
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).initialize(initConfig) {
            AdmonMediation.instance.mediation.mediationController!!.maxController!!.onInitialized()
        }
    }

    /**
     * Grant sets consent to true and do-not-sell to false. revokeConsent sets the reverse, so
     * these helpers always change both flags together.
     */
    fun grantConsent() {
        AppLovinPrivacySettings.setHasUserConsent(true, AdmonMediationSettings.instance.activity)
        AppLovinPrivacySettings.setDoNotSell(false, AdmonMediationSettings.instance.activity)
    }

    fun revokeConsent() {
        AppLovinPrivacySettings.setHasUserConsent(false, AdmonMediationSettings.instance.activity)
        AppLovinPrivacySettings.setDoNotSell(true, AdmonMediationSettings.instance.activity)
    }

    fun hasUserConsent(): Boolean {
        return AppLovinPrivacySettings.hasUserConsent(AdmonMediationSettings.instance.activity)
    }

    fun isDoNotSell(): Boolean {
        return AppLovinPrivacySettings.isDoNotSell(AdmonMediationSettings.instance.activity)
    }

    fun updateUserIdentifier(syncId: String) {
        // The identifier is written only while the current one fails isValidString. After that,
        // later syncId values are ignored.
        if (!MediationUtil.isValidString(
                AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).settings.userIdentifier
            )
        ) {
            AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).settings.userIdentifier = syncId
        }
    }

    fun showMediationDebugger() {
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).showMediationDebugger()
    }

    private fun createMaxAdInto(maxAd: MaxAd): MaxAdInfo {
        var placement = maxAd.placement
        // When MAX gives no placement, the placement falls back to the name of the local ad unit
        // matching the adUnitId. If no unit matches, it becomes "".
        if (placement.isNullOrEmpty()) {
            val localAdUnit = AdmonMediation.instance.mediation.getAdUnitForAdUnitId(maxAd.adUnitId)
            placement = localAdUnit?.name ?: ""
        }
        // Positional arguments in this order: format label, ad unit id, network name, network
        // placement ("" if null), placement, waterfall name (may be null), the "encrypted_cpm"
        // value, review creative id, and revenue.
        return MaxAdInfo(
            maxAd.format.label,
            maxAd.adUnitId,
            maxAd.networkName,
            maxAd.networkPlacement ?: "",
            placement,
            maxAd.waterfall?.name,
            maxAd.getAdValue("encrypted_cpm"),
            maxAd.adReviewCreativeId,
            maxAd.revenue
        )
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdLoaded(
            createMaxAdInto(maxAd)
        )

    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdDisplayed(
            createMaxAdInto(maxAd)
        )
    }

    override fun onAdHidden(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdHidden(
            createMaxAdInto(maxAd)
        )
    }

    override fun onAdClicked(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdClicked(
            createMaxAdInto(maxAd)
        )
    }


    /**
     * A failed load provides no MaxAd, so only the ad unit id, the error message and the waterfall
     * name are forwarded.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdLoadFailed(
            adUnitId, error.message, error.waterfall?.name
        )
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdDisplayFailed(
            createMaxAdInto(maxAd), error.message
        )
    }

    /**
     * The MaxReward argument is not forwarded; only the ad info is passed on.
     */
    override fun onUserRewarded(maxAd: MaxAd, p1: MaxReward) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onUserRewarded(
            createMaxAdInto(maxAd)
        )
    }

    override fun onAdExpanded(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdExpanded(
            createMaxAdInto(maxAd)
        )
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdCollapsed(
            createMaxAdInto(maxAd)
        )
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdRevenuePaid(
            createMaxAdInto(maxAd)
        )
    }

    /**
     * The generated creative id is passed next to the ad info, which also carries
     * adReviewCreativeId from the MaxAd.
     */
    override fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAd) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onCreativeIdGenerated(
            creativeId, createMaxAdInto(maxAd)
        )
    }

    /**
     * A request start provides no MaxAd, so only the ad unit id is forwarded.
     */
    override fun onAdRequestStarted(adUnitId: String) {
        AdmonMediation.instance.mediation.mediationController!!.maxController!!.onAdRequestStarted(
            adUnitId
        )
    }
}
