/* Stand-in for AppLovin MAX: the members that its full-screen ads (interstitial, rewarded, app
 * open) share, over the shared lifecycle. */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;

abstract class MaxFullscreenAd {
    private final MaxAdLifecycle ad;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        ad = new MaxAdLifecycle(adUnitId, format);
    }

    public String getAdUnitId() { return ad.adUnitId; }
    public void setExtraParameter(String key, String value) { ad.extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { ad.localExtraParameters.put(key, value); }
    public void setListener(MaxAdListener listener) { ad.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { ad.revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { ad.reviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { ad.requestListener = listener; }
    public void loadAd() { ad.load(false); }
    public boolean isReady() { return ad.isReady(); }
    public void showAd(String placement) { ad.show(placement); }
    /**
     * The activity is ignored here; the real SDK shows the full-screen ad over the activity it is
     * given.
     */
    public void showAd(String placement, Activity activity) { ad.show(placement); }
    public void destroy() { ad.destroy(); }
}
