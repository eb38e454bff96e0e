/* Stand-in for AppLovin MAX: the user's consent and do-not-sell flags, kept on the device. */
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class AppLovinPrivacySettings {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE);
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        prefs(context).edit().putBoolean("consent", consent).apply();
    }

    public static boolean hasUserConsent(Context context) {
        return prefs(context).getBoolean("consent", false);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        prefs(context).edit().putBoolean("doNotSell", doNotSell).apply();
    }

    public static boolean isDoNotSell(Context context) {
        return prefs(context).getBoolean("doNotSell", false);
    }
}
