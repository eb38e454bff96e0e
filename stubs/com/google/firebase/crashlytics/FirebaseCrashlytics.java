/* Stand-in for Firebase Crashlytics: keys, logs and non-fatal exceptions go to the device log. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void setUserId(String id) {
        Log.i("Crashlytics", "user " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i("Crashlytics", key + "=" + value);
    }
}
