/*
 * Rebuilds the scheduled alarms after the device boots, because AlarmManager alarms do not survive
 * a reboot. Context setup and the User and Track calls each sit in their own try block. A failure
 * in either is logged and never stops the rescheduling from the stored list.
 */
package in.mellavo.LocalNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.mellavo.Util;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;

public class NotificationRestartOnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TileEmpire", "Boot receiver triggered");

        try {
            PSUtil.setContext(context);
            Util.setContext(context);
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }

        try {
            User.get();
            Track.get();
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }

        // Must come first, because scheduleNotifications reads the file and builds its intents
        // through this static context.
        NotificationScheduler.setContext(context);
        NotificationScheduler.scheduleNotifications();
    }
}
