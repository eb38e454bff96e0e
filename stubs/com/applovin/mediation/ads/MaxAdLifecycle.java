/* Stand-in for AppLovin MAX: what every ad object shares. A load asks the stand-in network for a
 * bid for the format; a price floor above it is a no-fill, a price ceiling caps it. A loaded ad
 * shows and closes, with its callbacks in the SDK's order (displayed, revenue paid, creative id;
 * then, when the ad has played, 30 s for a rewarded ad and 5 s for others: rewarded for a rewarded
 * ad, hidden), each on the main looper. */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class MaxAdLifecycle {
    private static final MaxAdWaterfallInfo WATERFALL = new MaxAdWaterfallInfo("Default Waterfall");
    private final Handler main = new Handler(Looper.getMainLooper());
    final String adUnitId;
    final MaxAdFormat format;
    final Map<String, String> extraParameters = new HashMap<>();
    final Map<String, Object> localExtraParameters = new HashMap<>();
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    MaxAdReviewListener reviewListener;
    MaxAdRequestListener requestListener;
    String placement;
    private Ad loaded;

    MaxAdLifecycle(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    /** The stand-in network's bid for a thousand impressions of the format, in USD. */
    private double networkBid() {
        if (format == MaxAdFormat.REWARDED) return 14.0;
        if (format == MaxAdFormat.INTERSTITIAL) return 9.0;
        if (format == MaxAdFormat.APP_OPEN) return 6.0;
        return 0.8;
    }

    void load(boolean paysOnLoad) {
        main.post(() -> {
            if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
            double bid = networkBid();
            Double floor = number(extraParameters.get("jC7Fp"));
            Double ceiling = number(extraParameters.get("mCv4b"));
            if (floor != null && bid < floor) {
                loaded = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill", WATERFALL));
                return;
            }
            double cpm = ceiling == null ? bid : Math.min(bid, ceiling);
            String network = localExtraParameters.containsKey("amazon_ad_response") ? "APS" : "AppLovin";
            loaded = new Ad(network, cpm / 1000.0);
            if (listener != null) listener.onAdLoaded(loaded);
            if (paysOnLoad) paid(loaded);
        });
    }

    boolean isReady() {
        return loaded != null;
    }

    void show(String placement) {
        Ad ad = loaded;
        loaded = null;
        main.post(() -> {
            if (ad == null) {
                if (listener != null) listener.onAdDisplayFailed(new Ad("", 0), new MaxError(-24, "Ad not ready", WATERFALL));
                return;
            }
            ad.placement = placement;
            if (listener != null) listener.onAdDisplayed(ad);
            paid(ad);
            // The user watches the ad to its end, then closes it.
            main.postDelayed(() -> {
                if (listener instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward("coins", 1));
                }
                if (listener != null) listener.onAdHidden(ad);
            }, format == MaxAdFormat.REWARDED ? 30_000 : 5_000);
        });
    }

    void destroy() {
        loaded = null;
        main.removeCallbacksAndMessages(null);
    }

    private void paid(Ad ad) {
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.creativeId, ad);
    }

    private static Double number(String value) {
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private class Ad implements MaxAd {
        final String networkName;
        final double revenue;
        final String creativeId = UUID.randomUUID().toString();
        String placement = MaxAdLifecycle.this.placement;

        Ad(String networkName, double revenue) {
            this.networkName = networkName;
            this.revenue = revenue;
        }

        public MaxAdFormat getFormat() { return format; }
        public String getAdUnitId() { return adUnitId; }
        public String getNetworkName() { return networkName; }
        public String getNetworkPlacement() { return networkName + "-" + adUnitId; }
        public String getPlacement() { return placement; }
        public MaxAdWaterfallInfo getWaterfall() { return WATERFALL; }
        public String getAdReviewCreativeId() { return creativeId; }
        public double getRevenue() { return revenue; }

        public String getAdValue(String key) {
            if (!key.equals("encrypted_cpm")) return null;
            return Base64.encodeToString(String.valueOf(revenue * 1000).getBytes(), Base64.NO_WRAP);
        }
    }
}
