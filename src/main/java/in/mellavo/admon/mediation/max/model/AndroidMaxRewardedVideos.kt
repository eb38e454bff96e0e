/*
 * Keeps the AppLovin MAX rewarded ad objects for the mediation layer, keyed by ad unit id, with
 * lookup tables from ad unit id to placement name and from name to video ad unit model.
 * createAdObj must run before load, isReady, show or destroy, each of which returns false or only
 * logs when no object is stored for the id. Every ad object reports to the shared
 * AndroidMaxController for revenue, ad, review and request callbacks, so all rewarded units share
 * one callback path.
 */
package `in`.mellavo.admon.mediation.max.model

import android.content.Context

import com.applovin.mediation.ads.MaxRewardedAd

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.video.VideoAdUnit
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxRewardedVideos {

    private val adUnitIdToNameMap = HashMap< String, String>()
    val nameToAdUnitMap = HashMap<String, VideoAdUnit>()
    /**
     * Holds at most one rewarded ad object per ad unit id. destroy removes the entry so that
     * createAdObj can make another.
     */
    private val adUnitIdToAdObjMap = HashMap<String, MaxRewardedAd>()

    fun createAdObj(adUnit: VideoAdUnit){
        // Skipped when an object is already stored, so listeners are attached once per stored
        // object. The object itself comes from MaxRewardedAd.getInstance for this id.
        if (getAdObjForAdUnitId(adUnit.adUnitId) != null) return

        val maxRewardedAd = MaxRewardedAd.getInstance(adUnit.adUnitId, AdmonMediationSettings.getInstance().activity as Context?)
        maxRewardedAd.setRevenueListener(AndroidMaxController)
        maxRewardedAd.setListener(AndroidMaxController)
        maxRewardedAd.setAdReviewListener(AndroidMaxController)
        maxRewardedAd.setRequestListener(AndroidMaxController)
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, maxRewardedAd)
    }

    fun load(adUnit: VideoAdUnit, isAmazonEnabled: Boolean): Boolean{
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null){
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in load ${adUnit.name}")
            return false
        }

        // When Amazon is enabled, only the VIDEO_1 unit is handed to AndroidMaxAmazon with its ad
        // object and recorded in the name table. Every other unit calls loadAd directly.
        if (isAmazonEnabled && adUnit.name == "VIDEO_1"){
            AndroidMaxAmazon.getAmazonRewardedVideoBids(adObj, adUnit)
            updateNameToAdUnitMap(adUnit.name, adUnit)
        } else {
            adObj.loadAd()
        }

        return true
    }

    fun destroy(adUnit: VideoAdUnit) {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null){
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in reloadRewardedVideo")
            return
        }

        Logger.d("Mediation: Max:", "MaxRewardedVideos: destroying adObj - ${adObj.adUnitId}")
        adObj.destroy()
        // Clearing the entry makes isReady and show return false for this unit until createAdObj
        // runs again.
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, null)
    }

    fun isReady(adUnit: VideoAdUnit): Boolean {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId) ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in isAvailable")
            return false
        }
        return adObj.isReady
    }

    fun show(adUnit: VideoAdUnit): Boolean {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId) ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in load")
            return false
        }

        val placement = adUnit.name
        // The unit name is passed as the placement. The settings activity must be set, or the !!
        // throws.
        adObj.showAd(placement, AdmonMediationSettings.getInstance().activity!!)
        return true
    }


    // note can return null if not present
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // key: adUnitId, value: adUnitName
        val name = getNameForAdUnitId(adUnitId) ?: return null

        // Returns null when the id has no name entry, and also when the name has no ad unit in the
        // name table.
        return getAdUnitForName(name)
    }

    // note can return null if not present
    fun getAdUnitForName(name: String): VideoAdUnit? {
        return if (!nameToAdUnitMap.containsKey(name)) null else nameToAdUnitMap[name]
    }

    // note can return null if not present
    fun getNameForAdUnitId(adUnitId: String): String? {
        // key: adUnitId, value: adUnitName
        return if (!adUnitIdToNameMap.containsKey(adUnitId)) null else adUnitIdToNameMap[adUnitId]
    }

    // note can return null if not present
    private fun getAdObjForAdUnitId(adUnitId: String): MaxRewardedAd? {
        return if (!adUnitIdToAdObjMap.containsKey(adUnitId)) null else adUnitIdToAdObjMap[adUnitId]
    }

    // maps the given adunit id to name in global map hash map
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name

        // check is update successful
        val maybeName = adUnitIdToNameMap[adUnitId]
        // A failed read-back is only logged and the write is not retried.
        if (!MediationUtil.isValidString(maybeName) || maybeName != name){
            Logger.e("Mediation: Max:", "MaxRewardedVideos: Video updateAdUnitIdToNameMap could not write to map")
        }
    }

    /**
     * A null argument removes the id. Any other value replaces the stored object without
     * destroying the previous one.
     */
    private fun updateAdUnitIdToAdObjMap(adUnitId: String, maxAdObj: MaxRewardedAd?){
        if (maxAdObj == null){
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }
        adUnitIdToAdObjMap[adUnitId] = maxAdObj

        // check is update successful
        val maybeAdObj = adUnitIdToAdObjMap[adUnitId]
        if (maybeAdObj == null || maybeAdObj !== maxAdObj){
            Logger.e("Mediation: Max:", "MaxRewardedVideos: Video updateAdUnitIdToAdObjMap could not write to map")
        }
    }

    /**
     * Also called by load for VIDEO_1 on the Amazon path. A later call with the same name replaces
     * the stored unit.
     */
    fun updateNameToAdUnitMap(name:String, adUnit: VideoAdUnit) {
        nameToAdUnitMap[name] = adUnit

        // check is update successful
        val maybeAdUnit = nameToAdUnitMap[name]
        if (maybeAdUnit == null || maybeAdUnit !== adUnit){
            Logger.e("Mediation: Max:", "MaxRewardedVideos: Video updateNameToAdUnitMap could not write to map")
        }
    }
}
