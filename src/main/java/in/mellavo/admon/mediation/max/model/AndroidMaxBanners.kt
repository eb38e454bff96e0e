package `in`.mellavo.admon.mediation.max.model

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.banner.BannerAdUnit
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

// This class is used for handling all banner operations for max mediation
object AndroidMaxBanners {
    /* Maps adUnit name to adUnit object
        And is added as remote config is read in the controller */
    val nameToAdUnitMap = HashMap<String, BannerAdUnit>()

    /* Maps adUnit id to name in string
        And is added as remote config is read in the controller */
    private val adUnitIdToNameMap = HashMap<String, String>()

    /* Maps adUnit id to banner view object
        And is updated every time a view object is created for any adUnit */
    private val adUnitIdToViewMap = HashMap<String, MaxAdView>()

    // Creates banner view instance with the required attributes
    fun createAdView(adUnit: BannerAdUnit) {
        // If a banner view object already exists for adUnit id, do not create a new one
        getViewForAdUnitId(adUnit.adUnitId)?.apply {
            // The return exits createAdView, which keeps one view per adUnit id. A second call
            // neither adds another view to the layout nor re-registers listeners.
            return
        }

        // Stores the current activity
        val activity = AdmonMediationSettings.getInstance().activity!!

        // Creates a new banner view object for adUnit id
        val view = MaxAdView(adUnit.adUnitId, activity)
        view.setPlacement(adUnit.name)
        // The refresh interval is only set from phase 2 onward and only when the rate is positive.
        // For example, a rate of 30 is sent as the string "30". Otherwise no refresh parameter is
        // set here.
        if (AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()) {
            val currentPhase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            val refreshRate = AdmonMediation.getInstance().featureController.limitedAdTypesInit.bannerRefreshRate
            if (currentPhase >= 2 && refreshRate > 0) {
                view.setExtraParameter("ad_refresh_seconds", "$refreshRate")
            }
        }
        view.setBackgroundColor(activity.resources.getColor(android.R.color.transparent, activity.theme))
        view.setExtraParameter("adaptive_banner", "true")
        // The adaptive banner height comes back in dp and is converted to pixels for the layout
        // params. The width always matches the parent.
        val height = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight())

        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                height
        )
        if (AdmonMediation.getInstance().admonConfig.mediationBannerPlacementAtTop()) {
            params.gravity = Gravity.TOP
        } else {
            params.gravity = Gravity.BOTTOM
        }
        // Layout params, including the top or bottom gravity from config, are set before the view
        // is attached so it is placed correctly.
        view.layoutParams = params
        // The view is added to the content view on the UI thread. The listeners and the map entry
        // below are set without waiting for that, so the view is in the map even before it is
        // attached.
        activity.runOnUiThread {
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            rootView?.addView(view)
        }
        view.setRevenueListener(AndroidMaxController)
        view.setListener(AndroidMaxController)
        view.setAdReviewListener(AndroidMaxController)
        view.setRequestListener(AndroidMaxController)

        // Updates the map with adUnit id and banner view
        updateAdUnitIdToViewMap(adUnit.adUnitId, view)
    }

    // Sets dynamic bids in view object for given adUnit
    fun setDynamicBids(adUnit: BannerAdUnit, cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean): Boolean {
        getViewForAdUnitId(adUnit.adUnitId)?.apply {
            var cpmCeilLocal = cpmCeil
            var cpmFloorLocal = cpmFloor
            // An empty ceiling becomes 1000.0 and an empty floor becomes 0.0, so an empty value
            // still sends a bound instead of being skipped.
            if (cpmCeilLocal == "") {
                cpmCeilLocal = "1000.0"
            }
            if (cpmFloorLocal == "") {
                cpmFloorLocal = "0.0"
            }
            if (MediationUtil.isValidString(cpmCeilLocal)) {
                // The ceiling is sent under this extra-parameter key and the floor under the next
                // one.
                setExtraParameter("mCv4b", cpmCeilLocal)
            }
            if (MediationUtil.isValidString(cpmFloorLocal)) {
                setExtraParameter("jC7Fp", cpmFloorLocal)
            }
            // This only ever sets precache off. Nothing here clears the flag, so it stays on this
            // view once set.
            if (disablePrecache) {
                setExtraParameter("disable_precache", "true")
            }

            // Update banner view map with new updated view
            updateAdUnitIdToViewMap(adUnit.adUnitId, this)
        } ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in set dynamic bids ${adUnit.name}")
            return false
        }
        return true
    }

    // Loads banner
    fun load(adUnit: BannerAdUnit, isAmazonEnabled: Boolean, disableAutoRefresh: Boolean): Boolean {
        getViewForAdUnitId(adUnit.adUnitId)?.apply {
            // With Amazon enabled, this method does not call loadAd itself. Instead the view is
            // handed to AndroidMaxAmazon.getAmazonBannerBids.
            if (isAmazonEnabled) {
                AndroidMaxAmazon.getAmazonBannerBids(this)
            } else {
                loadAd()
            }
            if (disableAutoRefresh) {
                // Auto-refresh is stopped on the UI thread after the load request. A banner loaded
                // with this flag stays unrefreshed until show is called without it.
                val activity = AdmonMediationSettings.getInstance().activity!!
                activity.runOnUiThread {
                    stopAutoRefresh()
                }
            }
        } ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in load ${adUnit.name}")
            return false
        }
        return true
    }

    // Show banner
    fun show(adUnit: BannerAdUnit, disableAutoRefresh: Boolean): Boolean {
        // Visibility and refresh changes run on the UI thread. Unless disableAutoRefresh is set,
        // show restarts the auto-refresh that hide stopped.
        getViewForAdUnitId(adUnit.adUnitId)?.apply {
            val activity = AdmonMediationSettings.getInstance().activity!!
            activity.runOnUiThread {
                visibility = View.VISIBLE
            }

            if (disableAutoRefresh) {
                val activity = AdmonMediationSettings.getInstance().activity!!
                activity.runOnUiThread {
                    stopAutoRefresh()
                }
            } else {
                val activity = AdmonMediationSettings.getInstance().activity!!
                activity.runOnUiThread {
                    startAutoRefresh()
                }
            }
        } ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in show")
            return false
        }
        return true
    }

    // Hide Banner
    fun hide(adUnit: BannerAdUnit): Boolean {
        // Hiding also stops auto-refresh, so a hidden banner does not keep refreshing.
        getViewForAdUnitId(adUnit.adUnitId)?.apply {
            val activity = AdmonMediationSettings.getInstance().activity!!
            activity.runOnUiThread {
                visibility = View.GONE
                stopAutoRefresh()
            }
        } ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in hide")
            return false
        }
        return true
    }

    // Gets AdUnit data from adUnit id using adUnit name
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Gets adUnit name using adUnit id
        val name = getNameForAdUnitId(adUnitId) ?: return null

        // Returns the adUnit object corresponding to the adUnit name
        return getAdUnitForName(name)
    }

    // Gets BannerAdUnit object for a given adUnit name
    fun getAdUnitForName(name: String): BannerAdUnit? {
        return if (nameToAdUnitMap.containsKey(name)) {
            nameToAdUnitMap[name]
        } else {
            null
        }
    }

    // Gets adUnit name from adUnit id
    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (adUnitIdToNameMap.containsKey(adUnitId)) {
            adUnitIdToNameMap[adUnitId]
        } else {
            null
        }
    }

    // Gets banner view object using adUnit id
    private fun getViewForAdUnitId(adUnitId: String): MaxAdView? {
        return if (adUnitIdToViewMap.containsKey(adUnitId)) {
            adUnitIdToViewMap[adUnitId]
        } else {
            null
        }
    }

    // For multiple banners case, it returns an adUnit which hasn't been initialised
    fun getAdUnitWithNullAdView(): BannerAdUnit? {
        // Names are sorted so the choice is repeatable: the first name in string order whose id
        // has no view yet. Names stored with a null unit are skipped.
        val adUnitsMapKeys = nameToAdUnitMap.keys.toMutableList()
        adUnitsMapKeys.sort()

        var adUnitId = ""
        for (adUnitName in adUnitsMapKeys) {
            val adUnit = getAdUnitForName(adUnitName) ?: continue
            if (getViewForAdUnitId(adUnit.adUnitId) == null) {
                adUnitId = adUnit.adUnitId
                break
            }
        }
        return getAdUnitForAdUnitId(adUnitId) as BannerAdUnit?
    }

    /**
     * Adds one per created view, which equals the map size. Only createAdView adds entries, and
     * nothing here removes them.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        var sum = 0
        try {
            for ((adUnitId) in adUnitIdToViewMap) {
                sum++
            }
        }
        catch (e: java.lang.Exception) {
            Logger.e(
                    "Mediation: Max:",
                    "MaxMultipleBanners: Exception in calculating number of adUnits initialized",
                    e,
            )
        }
        return sum
    }

    // Updates adUnitIdToNameMap with adUnit id and adUnit name
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        // Updates map
        adUnitIdToNameMap[adUnitId] = name

        // Checks if map was updated successfully
        val temp = adUnitIdToNameMap[adUnitId]
        if (!MediationUtil.isValidString(temp) || temp != name) {
            Logger.e("Mediation: Max:", "MaxBanners: Banner updateAdUnitIdToNameMap could not write to map")
        }
    }

    // Updates adUnitIdToViewMap with adUnit id and banner view object
    private fun updateAdUnitIdToViewMap(adUnitId: String, maxAdView: MaxAdView) {
        // Updates map
        adUnitIdToViewMap[adUnitId] = maxAdView

        // Checks if map was updated successfully
        val temp = adUnitIdToViewMap[adUnitId]
        if (temp == null || temp != maxAdView) {
            Logger.e(
                    "Mediation: Max:",
                    "MaxBanners: Banner updateAdUnitIdToViewMap could not write to map",
            )
        }
    }

    // Updates nameToAdUnitMap with adUnit name and adUnit Object
    fun updateNameToAdUnitMap(name: String, adUnit: BannerAdUnit) {
        // Updates map
        nameToAdUnitMap[name] = adUnit

        // Checks if map was updated successfully
        val temp = nameToAdUnitMap[name]
        // A name registered with a null unit is still stored, but this check then always logs the
        // error.
        if (temp == null || temp != adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: Banner updateNameToAdUnitMap could not write to map")
        }
    }
}
