/* Stand-in for AppLovin MAX: a banner view. It draws nothing; a load fills it and pays. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final MaxAdLifecycle ad;
    private boolean autoRefresh = true;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        ad = new MaxAdLifecycle(adUnitId, MaxAdFormat.BANNER);
    }

    public String getAdUnitId() { return ad.adUnitId; }
    public void setPlacement(String placement) { ad.placement = placement; }
    public void setExtraParameter(String key, String value) { ad.extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { ad.localExtraParameters.put(key, value); }
    public void setListener(MaxAdViewAdListener listener) { ad.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { ad.revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { ad.reviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { ad.requestListener = listener; }
    public void loadAd() { ad.load(true); }
    public void startAutoRefresh() { autoRefresh = true; }
    /**
     * Only flips a flag here, and this view never refreshes a banner at all; in the real SDK
     * stopping auto-refresh halts the periodic reload of the banner.
     */
    public void stopAutoRefresh() { autoRefresh = false; }
    public boolean isAutoRefreshing() { return autoRefresh; }
    public void destroy() { ad.destroy(); }
}
