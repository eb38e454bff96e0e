/*
 * Static helpers for the notification and native side of the game. They cover a same-day check on
 * day-of-year numbers and turning an intent's "data" extra into JSON. They also show or hide the
 * navigation bar, check the device and OS version, detect dark mode and tell whether the
 * notification permission was denied before. Navigation-bar changes are posted to the main thread.
 * Most helpers catch exceptions and return a default instead of throwing.
 */
package in.mellavo.LocalNotifications;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {

    /**
     * Compares the day of year only, so the same day number in another year also counts as today.
     */
    public static boolean DidSessionHappenToday(int sessionDay) {
        int today = PSUtil.getDayOfYear();
        return sessionDay == today;
    }

    /**
     * Returns an empty object when "data" is missing or blank. Non-blank text that is not JSON
     * throws JSONException to the caller.
     */
    public static JSONObject ParseJsonData(Intent i) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String jData = i.getStringExtra("data");
        if (jData != null) {
            jData = jData.trim();
        }
        if(jData != null && !jData.isEmpty())
            jsonObject = new JSONObject(jData.trim());
        return jsonObject;
    }


    /**
     * Posted to the main looper because window insets must be changed on the UI thread. Does
     * nothing below API 30, or when there is no current activity or insets controller.
     */
    public static void ShowNavBar() {
        try {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Activity activity = PSUtil.getCurrentActivity();
                    android.view.Window window = activity != null ? activity.getWindow() : null;
                    Log.i("MellaVo", " Show nav bar ");
                    if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        final WindowInsetsController insetsController = window.getInsetsController();
                        if (insetsController != null) {
                            insetsController.show(WindowInsets.Type.navigationBars());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Same conditions as ShowNavBar, but hides the bar instead.
     */
    public static void HideNavBar() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Activity activity = PSUtil.getCurrentActivity();
                    android.view.Window window = activity != null ? activity.getWindow() : null;
                    if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        final WindowInsetsController insetsController = window.getInsetsController();
                        if (insetsController != null) {
                            insetsController.hide(WindowInsets.Type.navigationBars());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * The manufacturer check is exact and case-sensitive, so "Samsung" would not match.
     */
    public static boolean IsAndroid14andSamsungDevice() {
        int OSVersion = GetDeviceOSVersion();
        String manufacturer = GetDeviceManufacturer();
        // Android 14 is API level 34
        return OSVersion >= 34 && manufacturer.equals("samsung");
    }

    /**
     * Returns "" if reading Build.MANUFACTURER throws.
     */
    public static String GetDeviceManufacturer() {
        String manufacturer = "";
        try {
            manufacturer = android.os.Build.MANUFACTURER;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return manufacturer;
    }

    /**
     * Returns 0 if reading SDK_INT throws, which makes any version check fail.
     */
    private static int GetDeviceOSVersion() {
        int androidVersion = 0;
        try {
              androidVersion = android.os.Build.VERSION.SDK_INT;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return androidVersion;
    }

    public static boolean IsDarkMode(){
        // Masks uiMode down to its night bits; needs UnityPlayer.currentActivity to be set.
        int currentNightMode = UnityPlayer.currentActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // If it's in night mode
        return (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Returns true only when the system would show a rationale for POST_NOTIFICATIONS, which
     * happens after the user has denied the request. Returns false with no activity, before any
     * request, or on error.
     */
    public static boolean HasUserTappedOnDontAllow(){
        try{
            Activity activity = PSUtil.getCurrentActivity();

            if(activity == null){
                return false;
            }

            boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            return shouldShowRequestPermissionRationale;

        } catch(Exception e){
            Log.e("TileEmpire", e.toString());
        }

        return false;
    }

}
