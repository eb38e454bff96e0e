/*
 * Turns a stored list of alarm descriptions into AlarmManager alarms that broadcast to
 * NotificationManager. It can also cancel those alarms or clear notifications already shown.
 * GetIntentData reads ".scheduledAlarms.dat" as {"list":[...]}, where each string is a JSON entry
 * with repeatInterval, fireTime, windowSize, id and data. Scheduling and cancelling build the same
 * PendingIntent from an entry's id, so a cancel matches the alarm that was set. Every method uses
 * the static context, so setContext must be called before any of them.
 */
package in.mellavo.LocalNotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import in.mellavo.NotificationPackage.NotificationManager;
import in.mellavo.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationScheduler {

    /**
     * Shared by every method here; it is null until setContext is called.
     */
    private static Context context;
    public static void setContext(Context ctx) {
        context = ctx;
    }
    /**
     * Returns -1 when no list could be read. Otherwise it returns the number of entries that
     * failed, so 0 means every entry was scheduled.
     */
    public static int scheduleNotifications() {
        List<String> intentDataList = GetIntentData();
        if (intentDataList == null) {
            return -1;
        }
        int failCount = 0;

        for (String intentDataString : intentDataList) {
            boolean isSuccessful = true;
            try {
                JSONObject intentData = new JSONObject(intentDataString);
                isSuccessful = createNotificationAlarm(intentData);
            } catch (Exception e) {
                isSuccessful = false;
                e.printStackTrace();
            }
            if (!isSuccessful) {
                failCount++;
            }
        }
        return failCount;
    }

    /**
     * Times are epoch milliseconds, compared against Util.getCurrentTimestampMs. A repeatInterval
     * of zero or less means a one-shot alarm.
     */
    private static boolean createNotificationAlarm(JSONObject intentData) throws Exception {

        long repeatInterval = intentData.getLong("repeatInterval");
        long fireTime = intentData.getLong("fireTime");
        long windowSize = intentData.getLong("windowSize");
        int id = intentData.getInt("id");
        String data = intentData.getString("data");

        Intent i = new Intent("in.mellavo.tile.match.alarm.action.trigger");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClass(context, NotificationManager.class);
        i.setFlags(32);
        Bundle b = new Bundle();
        // The whole entry travels in "info"; NotificationClickHandler and TrackNotifications later
        // read its "data" field from there.
        b.putString("info", intentData.toString());
        i.putExtras(b);
        // The entry id is the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent with this entry's.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log.d("TileEmpire", "Setting up alarm in Android: id " + id + " fireTime " + (fireTime / 1000) + " data " + data);

        // A fire time in the past is counted as a failure for one-shot entries; repeating
        // entries are moved forward to their next occurrence.
        long now = Util.getCurrentTimestampMs();
        if (fireTime < now) {
            if (repeatInterval <= 0) {
                Log.e("TileEmpire", "received fire time is less than current time");
                return false;
            }
            // Moves the time to the first occurrence strictly after now. Example: fireTime 1000,
            // now 3500 and interval 1000 give (2500/1000+1)*1000 = 3000, so fireTime becomes 4000.
            fireTime += ((now - fireTime) / repeatInterval + 1) * repeatInterval;
        }

        AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Clears any alarm already set for this id before the new one is set.
        mgr.cancel(pi);

        if (repeatInterval <= 0) {
            // setAndAllowWhileIdle lets a one-shot alarm fire while the device is idle; older
            // releases fall back to set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mgr.setAndAllowWhileIdle(AlarmManager.RTC, fireTime, pi);
            } else {
                mgr.set(AlarmManager.RTC, fireTime, pi);
            }
        } else {
            // Adds a random delay in [0, windowSize) ms to the first fire, so windowSize 600000
            // spreads it over ten minutes. Later repeats follow the inexact interval.
            long randomTime = (long) (windowSize * Math.random()) + fireTime;
            mgr.setInexactRepeating(AlarmManager.RTC, randomTime, repeatInterval,
                    pi);
        }

        return true;
    }

    /**
     * Cancels the alarm for each stored entry. A bad entry is skipped and the rest are still
     * cancelled.
     */
    public static void cancelAllPreviousNotifications() {
        final List<String> intentDataList = GetIntentData();
        if (intentDataList == null) {
            return;
        }

        Log.d("TileEmpire", "trying to cancel previously scheduled notifications with count " + intentDataList.size());

        for (String intentDataString : intentDataList) {
            try {
                JSONObject intentData = new JSONObject(intentDataString);
                cancelNotification(intentData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same intent and request code as createNotificationAlarm, so AlarmManager.cancel
     * matches the alarm set for this id. fireTime and data are read only for the log line.
     */
    private static void cancelNotification(JSONObject intentData) throws Exception
    {
        long fireTime = intentData.getLong("fireTime");
        int id = intentData.getInt("id");
        String data = intentData.getString("data");

        Intent i = new Intent("in.mellavo.tile.match.alarm.action.trigger");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClass(context, NotificationManager.class);
        i.setFlags(32);
        Bundle b = new Bundle();
        b.putString("info", intentData.toString());
        i.putExtras(b);
        PendingIntent pi = PendingIntent.getBroadcast(context, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log.d("TileEmpire", "Canceling alarm in Android: id " + id + " fireTime " + (fireTime / 1000) + " data " + data);

        AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        mgr.cancel(pi);
    }

    /**
     * Removes every notification of this app now shown in the status bar; scheduled alarms are
     * left untouched.
     */
    public static void cancelAllDisplayedNotifications() {
        android.app.NotificationManager nManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
    }

    /**
     * Returns null when nothing is read or the text is not of the form {"list":[...]}. Callers
     * stop in that case.
     */
    private static List<String> GetIntentData() {
        String intentListFile = ".scheduledAlarms.dat";
        String intentListData = Util.readFileContents(context, intentListFile, false);
        if (intentListData == null || intentListData.isEmpty()) {
            Log.e("TileEmpire", "no notifications to schedule");
            return null;
        }
        List<String> intentDataList;
        try {
            intentDataList = new ArrayList<String>();
            JSONObject intentArray = new JSONObject(intentListData);
            JSONArray list = intentArray.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                String intentDataString = list.getString(i);
                intentDataList.add(intentDataString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            intentDataList = null;
            Log.e("TileEmpire", "could not retrieve intentList for notifications");
        }
        return intentDataList;
    }
}
