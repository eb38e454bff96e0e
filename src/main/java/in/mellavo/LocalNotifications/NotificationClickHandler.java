/*
 * Handles a tap on a local notification. It reads the JSON string stored under the intent's "info"
 * extra and reports a click through TrackNotifications. It then forwards that payload's "data"
 * value to Unity as a small JSON message. Intents with no extras, or with no "info" key, are
 * ignored.
 */
package in.mellavo.LocalNotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickHandler {

    private static final String UNITY_NOTIFICATION_CLICK_HANDLER = "NotifManager";

    public static void onNotificationClick(Intent intent, Context context) {
        final Bundle extras = intent.getExtras();
        if (null == extras) {
            return;
        }
        try {
            if (extras.containsKey("info")) {
                String NotifInfoStr = extras.getString("info");
                // Tracking uses "click" and "text" for trackP and trackG when the payload does not
                // set them.
                TrackNotifications.FireNotificationTracking(context, intent, "click", "text");

                JSONObject jInfo = new JSONObject();

                // If "info" is not JSON or has no "data", jInfo stays empty and Unity still
                // receives "{}".
                try {
                    JSONObject jsonObject = new JSONObject(NotifInfoStr);
                    String jData = jsonObject.getString("data");

                    jInfo.put("handle", "notif");
                    jInfo.put("data", jData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i("TileEmpire", "Raising onClickHandler ");
                // Sends a message such as {"handle":"notif","data":"..."} to the Unity object
                // NotifManager, method OnClickHandler.
                UnityPlayer.UnitySendMessage(UNITY_NOTIFICATION_CLICK_HANDLER,
                        "OnClickHandler",  jInfo.toString());
            }
        } catch (Exception e) {
            Log.e("TileEmpire", "onNotifClick: " + "Error while parsing " + e);
            e.printStackTrace();
        }
    }
}
