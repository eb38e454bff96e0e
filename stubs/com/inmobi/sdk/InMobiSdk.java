/* Stand-in for InMobi (an ad service, not rebuilt): keeps the publisher's unified ids. */
package com.inmobi.sdk;

import org.json.JSONObject;

public class InMobiSdk {
    private static JSONObject unifiedIds = new JSONObject();

    public static void setPublisherProvidedUnifiedId(JSONObject ids) {
        unifiedIds = ids;
    }

    public static JSONObject getPublisherProvidedUnifiedId() {
        return unifiedIds;
    }
}
