/*
 * Keeps runtime settings parsed as JSON from the local "runtime.dat" file through GameSpecific and
 * offers typed getters. init sets the context and then loads; until a load succeeds the object
 * stays empty.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import org.json.JSONObject;

public class PSRuntime {

    /**
     * Application context.
     */
    private static Context context;
    private static JSONObject rawRuntime = new JSONObject();
    public static void init(Context context) {
        PSRuntime.setContext(context);
        load();
    }

    // Set application context.
    public static void setContext(Context context) {
        PSRuntime.context = context;
    }

    public static boolean load()
    {
        try{
            // A null or unparsable result lands in the catch, keeps the previous object and
            // returns false.
            String fromStateFile = GameSpecific.loadFromLocalStorage(context, "runtime" + ".dat", false);
            Log.d("TileEmpire", fromStateFile);
            rawRuntime = new JSONObject(fromStateFile);
            return true;
        }catch (Exception e)
        {
            Log.i("TileEmpire", "No data for PSRuntime yet.");
            return false;
        }
    }

    public static String getRawRuntimeString(String key)
    {
        Log.d("TileEmpire", "calling getRawRuntime PSRuntime"+key);
        String value = null;
        try
        {
            // getString turns non-string values into text, e.g. 5 becomes "5"; a missing key is
            // logged and yields null.
            value = rawRuntime.getString(key);
            Log.d("TileEmpire", "value getRawRuntime PSRuntime"+value);
        }catch (Exception e)
        {
            Analytics.logException(e);
        }
        return value;
    }


    public static int getRawRuntimeInt(String key)
    {
        Log.d("TileEmpire", "calling getRawRuntime PSRuntime"+key);
        int value = 0;
        try
        {
            // Numbers and numeric strings are accepted, e.g. "7" gives 7 and 7.9 gives 7; a
            // missing or invalid key gives 0, the same as a stored 0.
            value = rawRuntime.getInt(key);
            Log.d("TileEmpire", "value getRawRuntime PSRuntime"+value);
        }catch (Exception e)
        {
            Analytics.logException(e);
        }
        return value;
    }
}
