package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxAppOpenAd

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.appOpen.AppOpenAdUnit
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

// This class is used for handling all app open ad operations for max mediation
object AndroidMaxAppOpen {
    /* Maps adUnit name to adUnit object
        And is added as remote config is read in the controller */
    val nameToAdUnitMap = HashMap<String, AppOpenAdUnit>()

    /* Maps adUnit id to name in string
        And is added as remote config is read in the controller */
    private val adUnitIdToNameMap = HashMap<String, String>()

    /* Maps adUnit id to app open ad object
        And is updated every time an ad object is created for any adUnit */
    private val adUnitIdToAdObjMap = HashMap<String, MaxAppOpenAd>()

    // Creates appOpenAd instance with the required attributes
    fun createAdObj(
            adUnit: AppOpenAdUnit
    ) {
        // If an appOpenAd object already exists for adUnit id, do not create a new one
        getAdObjForAdUnitId(adUnit.adUnitId)?.apply {
            // The return leaves createAdObj itself, not just the apply block, so an existing ad
            // object is reused and its listeners are never attached twice.
            return
        }

        // Stores adUnit id and the current activity
        val adUnitId = adUnit.adUnitId
        // Throws if no activity is set, so createAdObj must only run once an activity is
        // available.
        val activity = AdmonMediationSettings.getInstance().activity!!

        // Creates a new AppOpenAd object for adUnit id
        val adObj = MaxAppOpenAd(adUnitId, activity)
        // Every callback goes to the single controller object, which also receives the banner
        // callbacks.
        adObj.setRevenueListener(AndroidMaxController)
        adObj.setListener(AndroidMaxController)
        adObj.setAdReviewListener(AndroidMaxController)
        adObj.setRequestListener(AndroidMaxController)

        // Updates the map with adUnit id and AppOpenAd object
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, adObj)
    }

    /**
     * Returns false without loading when createAdObj has not run for this id. True only means
     * loadAd was called, not that an ad arrived.
     */
    fun load(adUnit: AppOpenAdUnit): Boolean {
        getAdObjForAdUnitId(adUnit.adUnitId)?.apply {
            loadAd()
        } ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load ${adUnit.name}")
            return false
        }
        return true
    }

    fun isReady(adUnit: AppOpenAdUnit): Boolean {
        getAdObjForAdUnitId(adUnit.adUnitId)?.apply {
            // This return exits isReady with the SDK's answer. The log and false below run only
            // when no ad object exists.
            return isReady()
        }
        Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in isAvailable")
        return false
    }

    /**
     * The unit name is passed to showAd as the placement. True means showAd was called, not that
     * an ad was shown.
     */
    fun show(adUnit: AppOpenAdUnit): Boolean {
        getAdObjForAdUnitId(adUnit.adUnitId)?.apply {
            showAd(adUnit.name)
        } ?: run {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load")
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

    // Gets AppOpenAdUnit object for a given adUnit name
    fun getAdUnitForName(name: String): AppOpenAdUnit? {
        // A name may be stored with a null unit, so null comes back both for an unknown name and
        // for a name registered as null.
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

    // Gets app open ad object using adUnit id
    private fun getAdObjForAdUnitId(adUnitId: String): MaxAppOpenAd? {
        return if (adUnitIdToAdObjMap.containsKey(adUnitId)) {
            adUnitIdToAdObjMap[adUnitId]
        } else {
            null
        }
    }

    // Updates adUnitIdToNameMap with adUnit id and adUnit name
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        // Updates map
        adUnitIdToNameMap[adUnitId] = name

        // Checks if map was updated successfully
        val temp = adUnitIdToNameMap[adUnitId]
        if (!MediationUtil.isValidString(temp) || temp != name) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToNameMap could not write to map")
        }
    }

    // Updates adUnitIdToAdObjMap with adUnit id and app open ad object, removing the entry for a null object
    private fun updateAdUnitIdToAdObjMap(adUnitId: String, maxAdObj: MaxAppOpenAd?) {
        // A null object removes the entry, so a later createAdObj builds a new ad object for this
        // id.
        if (maxAdObj == null) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }
        // Updates map
        adUnitIdToAdObjMap[adUnitId] = maxAdObj

        // Checks if map was updated successfully
        val temp = adUnitIdToAdObjMap[adUnitId]
        if (temp == null || temp != maxAdObj) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToAdObjMap could not write to map")
        }
    }

    // Updates nameToAdUnitMap with adUnit name and adUnit Object
    fun updateNameToAdUnitMap(name: String, adUnit: AppOpenAdUnit) {
        // Updates map
        nameToAdUnitMap[name] = adUnit

        // Checks if map was updated successfully
        val temp = nameToAdUnitMap[name]
        // A name registered with a null unit is still stored, but this check then always logs the
        // error.
        if (temp == null || temp != adUnit) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateNameToAdUnitMap could not write to map")
        }
    }
}
