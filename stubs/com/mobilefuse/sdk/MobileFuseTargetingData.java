/* Stand-in for MobileFuse (an ad service, not rebuilt): keeps the extended user ids. */
package com.mobilefuse.sdk;

import java.util.HashMap;
import java.util.Map;

public class MobileFuseTargetingData {
    private static final Map<String, String> extendedUserIds = new HashMap<>();

    public static void setExtendedUserId(String source, String id) {
        extendedUserIds.put(source, id);
    }

    public static String getExtendedUserId(String source) {
        return extendedUserIds.get(source);
    }
}
