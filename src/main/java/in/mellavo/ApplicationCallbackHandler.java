/*
 * Feeds activity lifecycle events to PSUtil, so it points at the activity last created or resumed,
 * and removes destroyed activities from its map. The started, paused, stopped and save-state
 * events do nothing.
 */
package in.mellavo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import in.mellavo.common.PSUtil;

/**
 * Keeps PSUtil's current activity and activity map in step with the activities of the app.
 */
public class ApplicationCallbackHandler implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        PSUtil.setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resumed as well as created, so an earlier activity that comes back to the front becomes
        // current again.
        PSUtil.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PSUtil.removeActivityFromActivityMap(activity);
    }
}
