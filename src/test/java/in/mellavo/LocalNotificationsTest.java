/*
 * Robolectric tests for local notifications. Alarms are written to .scheduledAlarms.dat, scheduled
 * through NotificationScheduler or a boot broadcast, and fired through the shadow AlarmManager;
 * the tests then check the shown notification and its tap. The alarms helper builds the file's
 * JSON: a "list" whose entries are JSON objects stored as strings, numbered from 1.
 */
package in.mellavo;

import static in.mellavo.TestSupport.idle;
import static in.mellavo.TestSupport.launch;
import static in.mellavo.TestSupport.printed;
import static in.mellavo.TestSupport.writeInternal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import in.mellavo.LocalNotifications.NotificationScheduler;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private static String alarms(long... fireTimes) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < fireTimes.length; i++) {
            // Each alarm fires once (repeatInterval 0), has no window, and carries the same title
            // and text in its data string.
            list.put(new JSONObject().put("repeatInterval", 0).put("fireTime", fireTimes[i]).put("windowSize", 0)
                    .put("id", i + 1).put("data", "{\"notifTitle\":\"Come back\",\"notifText\":\"Tiles wait\"}").toString());
        }
        return new JSONObject().put("list", list).toString();
    }

    @Test
    public void scheduledAlarmShowsNotificationAndItsTapReachesUnity() throws Exception {
        ActivityController<AppActivity> player = launch();
        Context context = player.get();
        writeInternal(".scheduledAlarms.dat", alarms(System.currentTimeMillis() + 60_000));
        // scheduleNotifications gives 0 here with one future alarm, and 1 in the next test, where
        // one of two alarms lies in the past.
        assertEquals(0, NotificationScheduler.scheduleNotifications());
        ShadowAlarmManager alarmManager = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        player.pause().stop();
        // The game is stopped before the alarm's pending intent is sent, and idle lets the posted
        // work run before the notification is read.
        alarmManager.getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Come back", shadowOf(shown).getContentTitle());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent saved in the notification is delivered to the same activity as a new
        // intent before it comes back to the foreground.
        player.newIntent(tap).restart().start().resume();
        idle();
        assertTrue(printed(), printed().contains("UnitySendMessage NotifManager.OnClickHandler {\"handle\":\"notif\""));
    }

    @Test
    public void pastAlarmsFailAndBootReschedulesTheRest() throws Exception {
        Context context = launch().get();
        writeInternal(".scheduledAlarms.dat", alarms(System.currentTimeMillis() - 1000, System.currentTimeMillis() + 60_000));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        // After the boot broadcast, only the future alarm is scheduled and the one a second in the
        // past is not.
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(1, NotificationScheduler.scheduleNotifications());
    }

    @Test
    public void bootMovesARepeatingAlarmWhoseTimeHasPassedToItsNextTime() throws Exception {
        Context context = launch().get();
        long day = 86_400_000L, now = System.currentTimeMillis();
        JSONObject daily = new JSONObject().put("repeatInterval", day).put("fireTime", now - day - 60_000).put("windowSize", 0)
                .put("id", 1).put("data", "{}");
        writeInternal(".scheduledAlarms.dat", new JSONObject().put("list", new JSONArray().put(daily.toString())).toString());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm was due a day and a minute ago, and one step of a day still leaves it a minute
        // in the past. Boot therefore moves it two days on, to now + day - 60,000 ms, and keeps
        // the daily interval.
        assertEquals(now + day - 60_000, alarm.getTriggerAtMs());
        assertEquals(day, alarm.getIntervalMs());
    }

    @Test
    public void igniteUpdateOfTheBuildShowsANotificationToOpenTheGame() {
        Context context = launch().pause().stop().get();
        // The update broadcast arrives while the game is stopped and still yields a notification
        // titled with the first generic title.
        context.sendBroadcast(new Intent("com.digitalturbine.ignite.ACTION_APP_UPDATE_SUCCESS").setPackage(context.getPackageName()));
        idle();
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(Constants.C_GENERIC.get(0).first, shadowOf(shown).getContentTitle());
    }

    @Test
    public void alarmWithoutPayloadShowsTheDefaultNotification() {
        Context context = launch().pause().stop().get();
        // The game intent goes straight to the notification receiver with no data, and the default
        // text is shown.
        context.sendBroadcast(new Intent(Constants.GAME_INTENT).setClass(context, in.mellavo.NotificationPackage.NotificationManager.class));
        idle();
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Play a game!", shadowOf(shown).getContentText());
    }
}
