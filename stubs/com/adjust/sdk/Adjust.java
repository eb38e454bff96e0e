/* Stand-in for Adjust's SDK (v4 calls): events and deep links go to the device log; the device's
 * Adjust id is a random id made on first use. */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.UUID;

public class Adjust {
    private static String adid;

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "event " + event);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.i("Adjust", "deep link " + url);
    }

    public static synchronized String getAdid() {
        if (adid == null) adid = UUID.randomUUID().toString().replace("-", "");
        return adid;
    }
}
