/*
 * Keeps the AppLovin MAX interstitial ad objects for the mediation layer, keyed by ad unit id,
 * along with two lookup tables: one from ad unit id to placement name and one from name to ad unit
 * model. A caller creates the ad object first with createAdObj. After that, setDynamicBids, load,
 * isReady, show and destroy look it up by id, and they return false or just log when it is absent.
 * Every ad object gets the shared AndroidMaxController as its revenue, ad, review and request
 * listener, so callbacks from all units land in one place. The scan helpers walk the name table to
 * find units with or without a live ad object, leaving out the RV_BACKFILL entry.
 */
package `in`.mellavo.admon.mediation.max.model

import android.content.Context

import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialAdUnit
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxInterstitials {
    /**
     * Filled only through updateAdUnitIdToNameMap, and getAdUnitForAdUnitId needs an entry here
     * before it can reach the name table.
     */
    private val adUnitIdToNameMap = HashMap< String, String>()
    /**
     * Public, so it can be written without going through updateNameToAdUnitMap. Inside this object
     * it is written by that method and by the Amazon branch of load.
     */
    val nameToAdUnitMap = HashMap<String, InterstitialAdUnit>()
    /**
     * Holds at most one ad object per ad unit id. Removing an entry in destroy is what lets
     * createAdObj build a fresh one later.
     */
    private val adUnitIdToAdObjMap = HashMap< String, MaxInterstitialAd >()
    /**
     * Insertion-ordered, so the joined list keeps the order in which units were first disabled.
     * Adding the same id twice leaves a single entry.
     */
    private val disabledPrecacheAdUnitIds = LinkedHashSet<String>()

    /**
     * Does nothing if an ad object already exists for this id, so repeated calls keep the same
     * object and its listeners. The settings activity must be set, or the !! throws.
     */
    fun createAdObj(adUnit: InterstitialAdUnit){
        if (getAdObjForAdUnitId(adUnit.adUnitId) != null) return

        val maxInterstitialAd = MaxInterstitialAd(adUnit.adUnitId, AdmonMediationSettings.getInstance().activity!! as Context)
        maxInterstitialAd.setRevenueListener(AndroidMaxController)
        maxInterstitialAd.setListener(AndroidMaxController)
        maxInterstitialAd.setAdReviewListener(AndroidMaxController)
        maxInterstitialAd.setRequestListener(AndroidMaxController)
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, maxInterstitialAd)
    }

    fun setDynamicBids(adUnit: InterstitialAdUnit, cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean) : Boolean{
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null){
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in set dynamic bids ${adUnit.name}")
            return false
        }

        // These defaults are kept only when the caller passes an empty string. For example,
        // cpmCeil "" and cpmFloor "0.5" give a ceiling of "1000.0" and a floor of "0.5". A null
        // argument is not equal to "", so it replaces the default.
        var cpmCeil2: String? = "1000.0"
        var cpmFloor2: String? = "0.0"

        if (cpmCeil != "") cpmCeil2 = cpmCeil

        if (cpmFloor != "") cpmFloor2 = cpmFloor

        // Each value is set only if MediationUtil.isValidString accepts it; a rejected value
        // leaves that parameter on the ad object as it was.
        if (MediationUtil.isValidString(cpmCeil2)) adObj.setExtraParameter("mCv4b", cpmCeil2)
        if (MediationUtil.isValidString(cpmFloor2)) adObj.setExtraParameter("jC7Fp", cpmFloor2)

        if (disablePrecache){
            val sdk: AppLovinSdk = AppLovinSdk.getInstance(AdmonMediationSettings.getInstance().activity!!)
            // This is an SDK-wide setting, so it carries every ad unit id disabled so far as a comma-separated list.
            disabledPrecacheAdUnitIds.add(adUnit.adUnitId)
            // After units "a" and then "b" are disabled, the value sent is "a,b". The set is never
            // cleared here, so ids stay in the list once added.
            sdk.settings.setExtraParameter("disable_b2b_ad_unit_ids", disabledPrecacheAdUnitIds.joinToString(","))
        }

        // Writes the same object back under the same id, so the map entry is unchanged.
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, adObj)
        return true
    }

    fun load(adUnit: InterstitialAdUnit, isAmazonEnabled: Boolean): Boolean{
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null){
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in load ${adUnit.name}")
            return false
        }

        // When Amazon is enabled, only the unit named INTERSTITIAL is handed to AndroidMaxAmazon
        // with its ad object instead of calling loadAd here, and it is recorded in the name table.
        // Every other unit loads directly.
        if (isAmazonEnabled && adUnit.name == "INTERSTITIAL"){
            AndroidMaxAmazon.getAmazonInterstitialBids(adObj, adUnit)
            updateNameToAdUnitMap(adUnit.name, adUnit)
        } else {
            adObj.loadAd()
        }

        return true
    }

    fun destroy(adUnit: InterstitialAdUnit) {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null){
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in reloadInterstitial")
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: destroying adObj - ${adObj.adUnitId}")
        adObj.destroy()
        // Removing the entry makes isReady and show return false for this unit and lets
        // createAdObj build a new ad object for the id.
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, null)
    }

    fun isReady(adUnit: InterstitialAdUnit): Boolean {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId) ?: run {
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in isAvailable")
            return false
        }
        return adObj.isReady
    }

    fun show(adUnit: InterstitialAdUnit): Boolean {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId) ?: run {
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in load")
            return false
        }

        val placement = adUnit.name
        // The unit's name is passed as the placement. The settings activity must be set, or the !!
        // throws.
        adObj.showAd(placement, AdmonMediationSettings.getInstance().activity!!)
        return true
    }


    // note can return null if not present
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // key: adUnitId, value: adUnitName
        val name = getNameForAdUnitId(adUnitId) ?: return null

        return getAdUnitForName(name)
    }

    // note can return null if not present
    fun getAdUnitForName(name: String): InterstitialAdUnit? {
        return if (!nameToAdUnitMap.containsKey(name)) null else nameToAdUnitMap[name]
    }

    // note can return null if not present
    fun getNameForAdUnitId(adUnitId: String): String? {
        // key: adUnitId, value: adUnitName
        return if (!adUnitIdToNameMap.containsKey(adUnitId)) null else adUnitIdToNameMap[adUnitId]
    }

    // note can return null if not present
    private fun getAdObjForAdUnitId(adUnitId: String): MaxInterstitialAd? {
        return if (!adUnitIdToAdObjMap.containsKey(adUnitId)) null else adUnitIdToAdObjMap[adUnitId]
    }

    /**
     * Names are sorted ascending so the pick is repeatable: with names A, B and C, where A has an
     * ad object and B does not, B is returned. Null units and RV_BACKFILL are skipped. The result
     * goes back through the id-to-name table, so it is null when the found id has no name entry.
     */
    fun getAdUnitWithNullAdObj(): InterstitialAdUnit? {
        val iterator = nameToAdUnitMap.keys.toMutableList().sorted().iterator()
        var finalAdUnitId = ""
        while (iterator.hasNext()){
            val name = iterator.next()
            val adUnit = getAdUnitForName(name)
            if (adUnit == null || adUnit.name == "RV_BACKFILL") continue
            val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
            if (adObj != null) continue
            finalAdUnitId = adUnit.adUnitId
            break
        }

        return getAdUnitForAdUnitId(finalAdUnitId) as InterstitialAdUnit?
    }

    /**
     * Mirrors getAdUnitWithNullAdObj in descending name order and picks the first unit that does
     * have an ad object. With A and B both created, B is returned.
     */
    fun getAdUnitWithLastInitializedAdObj(): InterstitialAdUnit? {
        val iterator = nameToAdUnitMap.keys.toMutableList().sortedDescending().iterator()
        var finalAdUnitId = ""
        while (iterator.hasNext()){
            val name = iterator.next()
            val adUnit = getAdUnitForName(name)
            if (adUnit == null || adUnit.name == "RV_BACKFILL") continue
            val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
            if (adObj == null) continue
            finalAdUnitId = adUnit.adUnitId
            break
        }
        return getAdUnitForAdUnitId(finalAdUnitId) as InterstitialAdUnit?
    }

    /**
     * Counts name-table units that have a live ad object, skipping RV_BACKFILL. A unit with an ad
     * object but no name-table entry is not counted.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        var finalCount = 0
        for ((_, adUnit) in nameToAdUnitMap){
            if (adUnit == null || adUnit.name == "RV_BACKFILL") continue
            val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
            if (adObj != null) finalCount++
        }
        return finalCount
    }

    /**
     * Returns, in HashMap order, the name-table keys of units that have an ad object, with the
     * same RV_BACKFILL exclusion.
     */
    fun getInitializedPlacementNames(): List<String> {
        val list = mutableListOf<String>()
        for ((key, adUnit) in nameToAdUnitMap){
            if (adUnit == null || adUnit.name == "RV_BACKFILL") continue
            val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
            if (adObj != null) list.add(key)
        }
        return list
    }

    // maps the given adunit id to name in global map hash map
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name

        // check is update successful
        val maybeName = adUnitIdToNameMap[adUnitId]
        // The read-back only logs a mismatch. The write is not undone and the caller gets no
        // result.
        if (!MediationUtil.isValidString(maybeName) || maybeName != name){
            Logger.e("Mediation: Max:", "MaxInterstitials: Interstitial updateAdUnitIdToNameMap could not write to map")
        }
    }

    /**
     * Passing null removes the id, which is how destroy clears it. Any other value replaces the
     * stored object without destroying the previous one.
     */
    private fun updateAdUnitIdToAdObjMap(adUnitId: String, maxAdObj: MaxInterstitialAd?){
        if (maxAdObj == null){
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }
        adUnitIdToAdObjMap[adUnitId] = maxAdObj

        // check is update successful
        val maybeAdObj = adUnitIdToAdObjMap[adUnitId]
        if (maybeAdObj == null || maybeAdObj !== maxAdObj){
            Logger.e("Mediation: Max:", "MaxInterstitials: Interstitial updateAdUnitIdToAdObjMap could not write to map")
        }
    }

    fun updateNameToAdUnitMap(name:String, adUnit: InterstitialAdUnit) {
        nameToAdUnitMap[name] = adUnit

        // check is update successful
        val maybeAdUnit = nameToAdUnitMap[name]
        if (maybeAdUnit == null || maybeAdUnit !== adUnit){
            Logger.e("Mediation: Max:", "MaxInterstitials: Interstitial updateNameToAdUnitMap could not write to map")
        }
    }
}
