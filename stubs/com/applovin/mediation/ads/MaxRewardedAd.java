/* Stand-in for AppLovin MAX: a full-screen ad (REWARDED) over the shared lifecycle. */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final java.util.Map<String, MaxRewardedAd> instances = new java.util.HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    /** One rewarded ad object per ad unit. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }
}
