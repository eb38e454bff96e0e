/* Stand-in for Amazon Publisher Services (an ad service, not rebuilt): the app's registration. */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidVersions = new String[0];
    private static MRAIDPolicy mraidPolicy;
    private static boolean testing;
    private static boolean logging;
    final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    /**
     * The context goes unused here, whereas Amazon's SDK starts up with it.
     */
    public static synchronized AdRegistration getInstance(String appId, Context context) {
        if (instance == null || !instance.appId.equals(appId)) instance = new AdRegistration(appId);
        return instance;
    }

    static synchronized AdRegistration current() {
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) { adNetworkInfo = info; }
    public static void setMRAIDSupportedVersions(String[] versions) { mraidVersions = versions; }
    public static void setMRAIDPolicy(MRAIDPolicy policy) { mraidPolicy = policy; }
    public static void enableTesting(boolean enabled) { testing = enabled; }
    public static void enableLogging(boolean enabled) { logging = enabled; }
    public static boolean isTestMode() { return testing; }
}
