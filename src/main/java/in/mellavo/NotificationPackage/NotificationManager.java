/*
 * Posts a local notification when a scheduled alarm broadcast arrives, taking the title and text
 * from a JSON "info" extra and falling back to a fixed default notification when the extra or its
 * data is missing. onReceive sets the shared context, records tracking, parses the payload,
 * resolves icons, skips posting when an app activity is showing or notifications are disabled, and
 * otherwise builds through getNotificationBuilder and getAppOpenIntent and posts with id 0. The
 * static system manager nm is used by every posting method, so it must be fetched before
 * tryCreateChannel or notify run. The return paths of onReceive end in exitApp, which may schedule
 * a process exit when Initialize has not run in this process.
 */
package in.mellavo.NotificationPackage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import in.mellavo.AppActivity;
import in.mellavo.LocalNotifications.TrackNotifications;
import in.mellavo.Util;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NotificationManager extends BroadcastReceiver {

    /**
     * Cached system notification service shared by the static methods; it is fetched by Initialize
     * and again by every onReceive, so tryCreateChannel and sendDefaultNotification depend on one
     * of those having run first.
     */
    private static android.app.NotificationManager nm;
    /** Set once Initialize has run in this process. */
    private static boolean appLive = false;

    /**
     * 1000 * 60 * 2 = 120000 ms, the delay before exitApp's timer checks whether to kill the
     * process.
     */
    private static final int APP_STOP_INTERVAL = 1000 * 60 * 2; // 2 minutes in milli seconds

    private static void setAppLive(boolean appLive) {
        NotificationManager.appLive = appLive;
    }

    /** Marks the app live and prepares the context and the notification channel. */
    public static void Initialize(Context context) {
        setAppLive(true);
        trySetContext(context);
        // nm must be assigned before tryCreateChannel on the next line, which calls
        // createNotificationChannel on it.
        fetchNativeNotificationManager(context);
        tryCreateChannel();
    }

    private static void fetchNativeNotificationManager(Context context) {
        nm = ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TileEmpire", "Alarm receiver triggered");
        String info = "";

        // PSUtil and Util need the context before the tracking calls below use them.
        trySetContext(context);

        // track alarm received
        Track.trackCounterImmediate("local", "alarm_received_1", "", "", "", "", "", "1", "");
        // end tracking

        fetchNativeNotificationManager(context);
        Bundle bundle = intent.getExtras();
        // An alarm without extras still shows the default notification rather than being dropped.
        if(bundle == null) {
            Log.e("TileEmpire", "Alarm triggered without bundle.");

            // track not sent - no bundle
            Track.trackCounterImmediate("local", "not_sent", TrackNotifications.GetUserActivityTracking(context), "", "", "no_bundle", "", "1", "");
            // end tracking

            sendDefaultNotification(context);
            exitApp();
            return;
        }

        info = bundle.getString("info");
        Log.i("TileEmpire", "onReceive: info: " + info);

        String text = "";
        String title = "";
        JSONObject obj;
        JSONObject jsonObjectData;

        // info is expected to be an object whose "data" field is itself a JSON string, trimmed
        // before parsing, e.g. {"data":"{\"notifTitle\":\"Hi\",\"notifText\":\"Play\"}"}; a
        // missing key or unparsable text throws and leads to the default notification.
        try {
            obj = new JSONObject(info);
            String data = obj.getString("data");
            data = data.trim();
            jsonObjectData = new JSONObject(data);

            title = jsonObjectData.getString("notifTitle");
            text = jsonObjectData.getString("notifText");

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("TileEmpire", "data missing from bundled info in alarm");

            // track not sent - data missing from bundled info in alarm
            Track.trackCounterImmediate("local", "not_sent", TrackNotifications.GetUserActivityTracking(context), "", "", "no_info", "", "1", "");
            // end tracking

            sendDefaultNotification(context);
            exitApp();
            return;
        }

        // track alarm notification info
        TrackNotifications.FireNotificationTracking(context, intent, "alarm_received", "text");
        // end tracking

        int smallIcon = context.getApplicationInfo().icon; // get default small icon
        // "smallIcon" is optional: a missing key throws inside this block and a name that resolves
        // to 0 is ignored, so either way the application icon is kept.
        try {
            int resSmall = findResourceIdInContextByName(context, obj.getString("smallIcon"));
            if (resSmall != 0) { // if small icon exists fetch from resource id
                smallIcon = resSmall;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        int iconId = 0;
        Bitmap bm = null;
        // iconId stays 0 when "largeIcon" is absent or unresolved, and bm stays null when decoding
        // fails; both cases fall through to the asset below.
        try {
            iconId = findResourceIdInContextByName(context, obj.getString("largeIcon"));
            if (iconId != 0)  // if large icon exists fetch from resource id
                bm = BitmapFactory.decodeResource(context.getResources(), iconId);
        }catch (Exception err) {
            err.printStackTrace();
        }

        // fall back to the large icon bundled in assets
        if (iconId == 0 || bm == null){
            bm = ((BitmapDrawable) getDrawableFromAssets(context, "app_icon_large")).getBitmap();
        }

        /* the app is open */
        if(PSUtil.isOnAnyAppActivity()) {

            // The payload is parsed and tracked as received before this check, but nothing is
            // posted while any app activity is showing.
            TrackNotifications.FireNotificationTracking(context, intent, "not_sent", "app_running");

            exitApp(); return;
        }

        // Notifications disabled for the app are tracked as not sent instead of being posted.
        if(!nm.areNotificationsEnabled()) {
            Log.e("TileEmpire", "no notification permission");

            TrackNotifications.FireNotificationTracking(context, intent, "not_sent", "no_permission");

            exitApp();
            return;
        }

        TrackNotifications.FireNotificationTracking(context, intent, "sent", "text");

        tryCreateChannel();

        // The tap intent carries the original info string, so the opened activity receives the
        // same payload the alarm carried.
        NotificationCompat.Builder builder = getNotificationBuilder(context, title, text, getAppOpenIntent(context, info), bm, smallIcon);

        // Build notification
        Notification notification = builder.build();
        // A fixed notification id, so a new notification replaces the previous one
        nm.notify(0, notification);

        exitApp();
    }

    private static void trySetContext(Context context) {
        try {
            PSUtil.setContext(context);
            Util.setContext(context);
        } catch (Exception ex) {
            ex.printStackTrace();
            Analytics.logException(ex);
        }
    }

    /**
     * Builds info in the same nested {"data": "..."} shape onReceive parses, tagged with trackO
     * "default", so the opened activity sees one format either way. The small icon comes from the
     * resource "app_icon_small" and is 0 if that name resolves to nothing.
     */
    private static void sendDefaultNotification(Context context) {
        String text = "Play a game!";
        String title = "Time to relax your brain 🧠";

        String info = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("notifTitle", title);
            obj.put("notifText", text);
            obj.put("trackO", "default");
            JSONObject objNew = new JSONObject();
            objNew.put("data", obj.toString());
            info = objNew.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap notificationLargeIconBitmap = null;
        int largeIcon = findResourceIdInContextByName(context, "app_icon_large");
        if(largeIcon != 0) { // if large icon exists fetch from resource id
            notificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        }

        int smallIcon = findResourceIdInContextByName(context, "app_icon_small");

        tryCreateChannel();

        NotificationCompat.Builder builder = getNotificationBuilder(context, title, text, getAppOpenIntent(context, info), notificationLargeIconBitmap, smallIcon);

        // Build notification
        Notification notification = builder.build();
        // A fixed notification id, so a new notification replaces the previous one
        nm.notify(0, notification);
    }

    /**
     * The channel id "TILEEMPIRE" matches the id created in tryCreateChannel; BigTextStyle repeats
     * the text so a long message can expand beyond one line.
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context context, String title, String text, PendingIntent intent, Bitmap largeIcon, int smallIcon) {
        tryCreateChannel();
        return new NotificationCompat.Builder(context, "TILEEMPIRE")
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(intent)
            .setLargeIcon(largeIcon)
            .setSmallIcon(smallIcon) // small icon
            .setWhen(System.currentTimeMillis()) // when the notification should be shown
            .setAutoCancel(true) // hides the notification after its been selected
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));
    }

    /**
     * Safe to call repeatedly: creating a channel with an id that already exists does not add a
     * second channel.
     */
    private static void tryCreateChannel() {
        /* for API 26 and above notification channel is mandatory */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("TILEEMPIRE", "TileMatch", android.app.NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * SINGLE_TOP reuses the activity if it is already on top of its task, and the info extra is
     * attached only when info is non-null.
     */
    private static PendingIntent getAppOpenIntent(Context context, String info) {
        Intent mainIntent = new Intent(context, AppActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(info != null) {
            Bundle bundle = new Bundle();
            bundle.putString("info", info);
            mainIntent.putExtras(bundle);
        }

        // The request code is the current timestamp truncated to int, so notifications created at
        // different times get distinct PendingIntents instead of one being reused with older
        // extras.
        return PendingIntent.getActivity(context, (int) Util.getCurrentTimestamp(), mainIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns null when the asset is missing or unreadable; the stream is closed in finally
     * whether or not decoding succeeded.
     */
    public static Drawable getDrawableFromAssets(Context context, String filename) {
        Drawable d = null;
        InputStream is = null;

        try {
            is = context.getAssets().open(filename);
            d = Drawable.createFromStream(is, null);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return d;
    }

    /**
     * Looks up the name first among mipmap resources, then drawable ones; 0 means not found, and a
     * null name returns 0 without touching resources.
     */
    protected static int findResourceIdInContextByName(Context context, String name) {
        if(name == null)
            return 0;

        try {
            Resources d = context.getResources ();

            if(d != null) {
                int uint = d.getIdentifier(name, "mipmap", context.getPackageName());
                if(uint == 0)
                    uint = d.getIdentifier(name, "drawable", context.getPackageName());

                return uint;
            }

        } catch (Resources.NotFoundException e) {
            Log.e("TileMatch", "Failed to find resources " + name, e);
            return 0;
        }

        return 0;
    }

    /**
     * Flushes pending tracking first, then, only when Initialize has not run in this process (the
     * broadcast woke the app on its own), schedules a one-shot check two minutes later.
     */
    private void exitApp(){

        Log.i("TileEmpire", "exit application :: appLive: " + appLive);

        // sync pending tracking to disk
        Track.syncPendingTrackingToDisk();

        if(!appLive) {
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // appLive is read again when the timer fires, so an Initialize call within the
                    // two minutes keeps the process alive.
                    try {
                        //check if app is in background
                        if (!NotificationManager.appLive){
                            // kill runtime
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                }
            };

            //start timer after 2 minutes
            new Timer().schedule(task, APP_STOP_INTERVAL);
        }
    }
}
