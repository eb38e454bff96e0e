/*
 * Sends one tracking counter for a notification event. FireNotificationTracking reads the "data"
 * JSON inside the intent's "info" extra. It fills each counter field from trackK, trackP, trackO,
 * trackF, trackG and trackS, or from defaults. The third field comes from GetUserActivityTracking,
 * which turns the stored login streak into a short code.
 */
package in.mellavo.LocalNotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import org.json.JSONObject;

public class TrackNotifications {
    private static String KEY_TRACK_FUNCTION = "sendTrackingFunction";
    public static final String KEY_TRACK_C = "trackC";
    private static final String KEY_TRACK_K = "trackK";
    private static final String KEY_TRACK_P = "trackP";
    public static final String KEY_TRACK_O = "trackO";
    public static final String KEY_TRACK_F = "trackF";
    public static final String KEY_TRACK_G = "trackG";
    public static final String KEY_TRACK_S = "trackS";

    /**
     * The intent must carry extras; NotificationClickHandler checks for null before calling.
     * trackK falls back to "local", trackP and trackG to the given defaults, and the others to "".
     */
    public static void FireNotificationTracking(Context context, Intent notifIntent, String trackPDefaultValue, String trackGDefaultValue) {

        Bundle extras = notifIntent.getExtras();
        String notifInfoStr = extras.getString("info");
        String trackingString = null;
        try { // just to find out whether we have tracking tags
            JSONObject jsonObject = new JSONObject(notifInfoStr);
            trackingString = jsonObject.getString("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // there are no trackings so bail out
        if (trackingString == null || trackingString.isEmpty()) {
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(trackingString.trim());
            Log.v("MellaVo", "json object for tracking is " + json);
            Track.trackCounterImmediate(json.has(KEY_TRACK_K) ? json.getString(KEY_TRACK_K) : "local",
                                        json.has(KEY_TRACK_P) ? json.getString(KEY_TRACK_P) : trackPDefaultValue,
		            GetUserActivityTracking(context),
                                        json.has(KEY_TRACK_O) ? json.getString(KEY_TRACK_O) : "",
                                        json.has(KEY_TRACK_F) ? json.getString(KEY_TRACK_F) : "",
                                        json.has(KEY_TRACK_G) ? json.getString(KEY_TRACK_G) : trackGDefaultValue,
                                        json.has(KEY_TRACK_S) ? json.getString(KEY_TRACK_S) : "",
                                        "", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns "C" plus the stored streak count when no day was missed since LAST_SYNC_DAY,
     * otherwise "L" plus the number of missed days. Example: last sync on day 97 and today day 100
     * give days = 100-97-1 = 2, so the result is "L2". A last sync on day 99 gives days 0 and "C"
     * with the count.
     */
    public static String GetUserActivityTracking(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("PS_SHARED_PREF", Context.MODE_PRIVATE);
        int PS_LAST_SYNC_DAY = sharedPref.getInt("LAST_SYNC_DAY", 0);
        int PS_COUNT = sharedPref.getInt("cons_login_days", 0);
        int currentDay = PSUtil.getDayOfYear();

        int days;
        if (PS_LAST_SYNC_DAY < currentDay) {
            days = currentDay - PS_LAST_SYNC_DAY - 1;
        } else if (((PSUtil.getYear() - 1) % 4) == 0) {
            days = currentDay - PS_LAST_SYNC_DAY + 366 - 1;
        } else {
            days = currentDay - PS_LAST_SYNC_DAY + 365 - 1;
        }
        // No day missed also covers the turn of the year: 31 December, then 1 January.
        boolean isConsecutive = (PS_LAST_SYNC_DAY == 0 ||
                PS_LAST_SYNC_DAY == currentDay ||
                days == 0);

        String trackingString = (isConsecutive) ?
                "C" + PS_COUNT :
                "L" + days;
        return trackingString;
    }

}
