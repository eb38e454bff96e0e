/*
 * Connects Amazon publisher services bidding to AppLovin MAX ad loading. initializeAmazon
 * registers the app with the Amazon SDK. Each bid method builds a DTBAdRequest for one slot size,
 * and in the callback it stores the bid response or the error on the MAX ad object as a local
 * extra parameter, then calls that object's loadAd. In both callback branches the MAX load starts
 * from the Amazon callback, not directly from the caller. For interstitials and rewarded videos,
 * the unit's apsBidsSet flag limits the bid request to the first call per unit; every later call
 * goes straight to loadAd.
 */
package `in`.mellavo.admon.mediation.max.network

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialAdUnit
import `in`.mellavo.admon.mediation.max.model.video.VideoAdUnit
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

object AndroidMaxAmazon {

    // function to initialize amazon
    fun initializeAmazon(appId: String) {
        // The activity is forced with !!, so this throws if the settings hold no activity yet;
        // call it only after the activity is set.
        val activity = AdmonMediationSettings.instance.activity

        AdRegistration.getInstance(appId, activity!!)
        // Registers MAX as the mediating network for the Amazon SDK's bids.
        val info = DTBAdNetworkInfo(DTBAdNetwork.MAX)
        AdRegistration.setAdNetworkInfo(info)
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

        // Only in test mode does this turn on Amazon testing and SDK logging; otherwise neither
        // call is made.
        if (AdmonMediation.instance.admonConfig.testMode())
        {
            AdRegistration.enableTesting(true)
            AdRegistration.enableLogging(true)
        }
    }

    fun getAmazonBannerBids(maxAdView: MaxAdView) {
        Logger.d("Mediation: Max:", "MaxBanners: Amazon: Requesting banner bids")

        // Phones request 320x50 on the phone slot; when isTablet() is true the request becomes
        // DTBAdSize(728, 90, tablet slot).
        var width = 320;
        var height = 50;

        var slot = GameSpecificUtil.maxApsBannerPhoneSlotId()
        if (AndroidDeviceUtil.isTablet())
        {
            slot = GameSpecificUtil.maxApsBannerTabletSlotId()
            width = 728
            height = 90
        }

        val request = DTBAdRequest()
        request.setSizes(DTBAdSize(width, height, slot))

        try
        {
            // hand the APS bid result to MAX, then load the banner
            request.loadAd(object : DTBAdCallback {
                override fun onSuccess(dtbAdResponse: DTBAdResponse)
                {
                    // Both branches end in loadAd, so the banner loads whether or not a bid
                    // arrived; only the parameter key differs, "amazon_ad_response" versus
                    // "amazon_ad_error".
                    maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    maxAdView.loadAd()
                }

                override fun onFailure(adError: AdError)
                {
                    maxAdView.setLocalExtraParameter("amazon_ad_error", adError)
                    maxAdView.loadAd()
                }
            })
        }
        catch (e: Exception) {
            // If the request throws, the exception is only logged and maxAdView.loadAd is not
            // called from this method.
            Logger.e("Mediation: Max:", "MaxBanners: Error in getting amazon banner bids", e)
        }
    }

    fun getAmazonInterstitialBids(maxVideoInterstitialAd: MaxInterstitialAd, adUnit: InterstitialAdUnit) {
        // Checking the flag first means each unit requests an Amazon bid only until a request has
        // gone out; after that, calls load the interstitial directly.
        if (!adUnit.apsBidsSet) {
            Logger.d("Mediation: Max:", "MaxInterstitial: Amazon: Requesting interstitial bids")

            val request = DTBAdRequest()
            // Interstitial bids ask for a 320x480 video size on the interstitial slot.
            request.setSizes(DTBAdSize.DTBVideo(320, 480, GameSpecificUtil.maxApsVideoInterstitialSlotId()))

            try {
                // hand the APS bid result to MAX, then load the interstitial
                request.loadAd(object : DTBAdCallback {
                    override fun onSuccess(dtbAdResponse: DTBAdResponse)
                    {
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxVideoInterstitialAd.loadAd()
                    }

                    override fun onFailure(adError: AdError)
                    {
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxVideoInterstitialAd.loadAd()
                    }
                })
                // The flag is set as soon as loadAd returns without throwing, whatever the
                // callback later reports. It records that a request was sent, not that a bid came
                // back.
                adUnit.apsBidsSet = true
            }
            catch (e: Exception)
            {
                // On an exception the flag stays false, so the next call sends a new bid request,
                // and the interstitial is not loaded from here.
                Logger.e("Mediation: Max:", "MaxInterstitial: Error in getting amazon interstitial bids")
            }
        }
        else
        {
            maxVideoInterstitialAd.loadAd()
        }
    }

    fun getAmazonRewardedVideoBids(maxRewardedAd: MaxRewardedAd, adUnit: VideoAdUnit)
    {
        // Uses the same once-per-unit gating as interstitials, based on the VideoAdUnit flag.
        if (!adUnit.apsBidsSet)
        {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Amazon: Requesting rewarded videos bids")

            val request = DTBAdRequest()
            // Uses the same 320x480 video size as interstitials, but with the rewarded video slot
            // id.
            request.setSizes(DTBAdSize.DTBVideo(320, 480, GameSpecificUtil.maxApsRewardedVideoSlotId()))

            try
            {
                // hand the APS bid result to MAX, then load the rewarded video
                request.loadAd(object : DTBAdCallback {
                    override fun onSuccess(dtbAdResponse: DTBAdResponse)
                    {
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxRewardedAd.loadAd()
                    }

                    override fun onFailure(adError: AdError)
                    {
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxRewardedAd.loadAd()
                    }
                })
                adUnit.apsBidsSet = true
            }
            catch (e: Exception)
            {
                // As with interstitials, the flag stays false after an exception and no load is
                // started here.
                Logger.e("Mediation: Max:", "MaxRewardedVideos: Amazon: Error in getting amazon rewarded video bids")
            }
        }
        else
        {
            maxRewardedAd.loadAd()
        }
    }
}
