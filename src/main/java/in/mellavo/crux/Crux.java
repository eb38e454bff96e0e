/*
 * Keeps one Activity in static fields, stored both as the activity and as the context, and passes
 * the numeric id and key to the SDK config provider. initialise must run before anything calls
 * getActivity or getContext, which return null until then; ComplianceBridge reads both.
 */
package in.mellavo.crux;

import android.app.Activity;
import android.content.Context;

import co.mellavo.crux_sdk_android.configProvider.ConfigProvider;
import co.mellavo.crux_sdk_android.configProvider.GlobalSettings;

public class Crux {

    static private Activity activity;
    static private Context context;

    public static void initialise(Activity activity, int cruxId, int cruxKey) {
        Crux.setActivity(activity);
        Crux.setContext(activity);
        Crux.init(cruxId, cruxKey);
    }

    public static Activity getActivity() {
        return Crux.activity;
    }

    public static Context getContext() {
        return Crux.context;
    }

    private static void setActivity(Activity activity) {
        Crux.activity = activity;
    }

    private static void setContext(Context context) {
        Crux.context = context;
    }

    private static void init(int cruxId, int cruxKey) {
        // Both ints become decimal strings, so an id of 42 is passed as "42".
        GlobalSettings settings = new GlobalSettings(Integer.toString(cruxId), Integer.toString(cruxKey));
        ConfigProvider.Companion.initialiseSDKConfig(settings);

    }
}
