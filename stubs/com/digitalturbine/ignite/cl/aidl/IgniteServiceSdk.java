/* Stand-in for Digital Turbine Ignite's SDK entry point: one service and the auto-update flag. */
package com.digitalturbine.ignite.cl.aidl;

import android.content.Context;

public class IgniteServiceSdk {
    public static final IgniteServiceSdk INSTANCE = new IgniteServiceSdk();
    private IIgniteService service;
    private boolean autoUpdateEnabled;

    public IIgniteService init(Context context, String appKey, boolean debug) {
        if (service == null) service = new IIgniteService();
        return service;
    }

    public boolean getIsAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    public void setAutoUpdateEnabled(boolean enabled, boolean fromUser, Object onSuccess, Object onFailure) {
        autoUpdateEnabled = enabled;
    }
}
