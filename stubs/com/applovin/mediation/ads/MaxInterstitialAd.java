/* Stand-in for AppLovin MAX: a full-screen ad (INTERSTITIAL) over the shared lifecycle. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;

public class MaxInterstitialAd {
    private final MaxAdLifecycle ad;

    public MaxInterstitialAd(String adUnitId, Context context) {
        ad = new MaxAdLifecycle(adUnitId, MaxAdFormat.INTERSTITIAL);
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
    public void showAd(String placement, Activity activity) { ad.show(placement); }
    public void destroy() { ad.destroy(); }
}
