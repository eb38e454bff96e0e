/* Stand-in for AppLovin MAX: a loaded ad. */
package com.applovin.mediation;

/**
 * Declares fewer getters than MAX's MaxAd, which also has getSize and getCreativeId.
 */
public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    MaxAdWaterfallInfo getWaterfall();

    String getAdValue(String key);

    String getAdReviewCreativeId();

    double getRevenue();
}
