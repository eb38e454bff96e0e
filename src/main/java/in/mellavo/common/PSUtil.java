/*
 * Acts as a static hub that an Android host activity forwards its lifecycle to, and that gives
 * game and Flutter code device details, storage paths, network state and small UI helpers. init
 * stores the activity, passes the context to the other modules through setContext, and starts a
 * one-shot timer that hands the activity to FlutterBridge later. Each lifecycle callback reports
 * its name to the Flutter module under FLUTTER_ROUTE_NAME and forwards to GameSpecific. onResume
 * and onPause also register and unregister a connectivity receiver whose changes reach the game as
 * JSON callbacks. All state is static, so the latest init, onRestart or setContext call decides
 * which activity and context the helpers use.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

import io.flutter.plugin.common.MethodCall;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PSUtil {
    public static final String ELAPSED_REAL_TIME_SHARED_SHARED_PREFERENCE_KEY = "elapsedRealTimeSaveKey";
    public static final String FLUTTER_ROUTE_NAME = "psUtil";
    /**
     * Set only through setCurrentActivity and kept apart from the private activity field, which
     * init and onRestart set and which the UI and system-service helpers read.
     */
    public static Activity currentActivity;
    /**
     * Set in onRestart when GameSpecific asks for a restart; while true, onResume and onPause
     * return before touching the receiver, Flutter or analytics.
     */
    public static boolean gameRestarting;

    /**
     * Keyed by Activity.getLocalClassName, so a second instance of the same activity class
     * replaces the first entry.
     */
    public static HashMap<String, Activity> activityMap = new HashMap<>();
    private static Activity activity;
    private static Context context;

    /**
     * Milliseconds before init hands the activity to FlutterBridge; setDelayedInitTime only has an
     * effect if called before init.
     */
    private static int delayedInitTime = 1500;

    private static RequestQueue mRequestQueue;
    /**
     * Seconds, compared against getCurrentTimestamp; the starting value of 0 makes the first
     * hasNetworkConnectivity call always query the system.
     */
    private static long lastNetworkCheck = 0;
    /**
     * Cached answer returned by hasNetworkConnectivity between checks; it starts as true.
     */
    private static boolean userIsNetworkConnected = true;
    private static boolean appPaused;
    /**
     * isAnalyticsDeviceInfoSet makes sure device info goes to Analytics once, from init or from
     * onAnalyticsInitialized, whichever can send it first. isMovingToGame is true between onResume
     * and onStop.
     */
    private static boolean isAnalyticsDeviceInfoSet, isMovingToGame;
    /**
     * Registered in onResume and unregistered in onPause for CONNECTIVITY_ACTION broadcasts; a
     * broadcast without extras is ignored.
     */
    private static BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MellaVo", "INTERNET RECEIVE");
            if (intent == null || intent.getExtras() == null) {
                Log.d("MellaVo", "intent ,extras null");
                return;
            }
            checkCurrentConnectivityStatus();
        }
    };

    /**
     * The timer's interval equals its total length, so onTick does nothing and onFinish runs once
     * after delayedInitTime, e.g. 1500 ms with the default.
     */
    public static void init(Activity activity) {
        PSUtil.activity = activity;
        setContext(activity);
        new CountDownTimer(delayedInitTime, delayedInitTime) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                FlutterBridge.setActivity(PSUtil.activity);
            }
        }.start();

        // Experiment and Track are fetched here so that a failure while creating them is only
        // printed and does not stop init.
        try {
            Experiment.get();
            Track.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If Analytics is not ready yet, the device info is sent later by onAnalyticsInitialized,
        // which checks that init has stored an activity.
        if(!isAnalyticsDeviceInfoSet && Analytics.IsInitialized()) {
            Analytics.setDeviceInfo(getCpuArch(), getDeviceWidth()+"", getDeviceHeight()+"", getDeviceModel(), getDeviceId(), getCountry(), isOnline()+"");
            isAnalyticsDeviceInfoSet = true;
        }
    }

    /**
     * Meant to be called once Analytics finishes its setup; the activity check is needed because
     * the width, height and country helpers read the activity.
     */
    public static void onAnalyticsInitialized() {
        if(!isAnalyticsDeviceInfoSet && activity != null) {
            Analytics.setDeviceInfo(getCpuArch(), getDeviceWidth()+"", getDeviceHeight()+"", getDeviceModel(), getDeviceId(), getCountry(), isOnline()+"");
            isAnalyticsDeviceInfoSet = true;
        }
    }

    /**
     * Passes the same context to every module, so a later call, such as the one from onRestart,
     * switches all of them at once.
     */
    public static void setContext(Context context) {
        PSUtil.context = context;
        Analytics.init(context);
        Controller.setContext(context);
        Experiment.setContext(context);
        Track.setContext(context);
        User.setContext(context);
        PSRuntime.init(context);
        InstallReferrer.setInstallConnectionContext(context);
    }

    public static void setDelayedInitTime(int delayedInitTime) {
        PSUtil.delayedInitTime = delayedInitTime;
    }

    public static void onCreate(Bundle savedInstanceState) {
        GameSpecific.onCreate();
    }

    public static void onStart() {
        Log.d("MellaVo", "activity starting");
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME,"onStart");
        GameSpecific.onStart();
    }

    /**
     * GameSpecific.handlePreRestart runs before the stored activity and context change, so it
     * still sees the old ones through PSUtil.
     */
    public static void onRestart(Activity activity, Context context) {
        Log.d("MellaVo", "activity re-starting");
        GameSpecific.handlePreRestart(activity, context);
        PSUtil.activity = activity;
        PSUtil.context = context;
        // restartGame ends the process when a context is set; the flag is then raised so that
        // onResume and onPause skip their work.
        if(GameSpecific.shouldGameRestart()) {
            restartGame();
            gameRestarting = true;
            return;
        }

        // Clearing the background time before setContext keeps the next restart decision from
        // reusing the old value.
        GameSpecific.setActivityBackgroundTime(0l);//Cancelling the background app time flag
        setContext(PSUtil.activity);

        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME,"onRestart");
        GameSpecific.onRestart(PSUtil.context);
    }

    public static void onResume() {
        Log.d("MellaVo", "activity resuming");
        appPaused = false;
        isMovingToGame = true;

        // Returning here also skips registering the receiver, which matches onPause skipping its
        // unregister while the flag is set.
        if(gameRestarting)
            return;

        context.getApplicationContext().registerReceiver(connectionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME,"onResume");
        Analytics.sendReport("App resumed");

        // isMovingToGame was just set to true, so this is true only when
        // FlutterViewActivity.isMovingToFlutter is false.
        if(isActualAppResume()) { // Actual resume can be other than flutter to game
            Analytics.setAppOpen();
            GameSpecific.onResume();
        }

        // Runs on every resume that is not a restart, including switches between the game and the
        // Flutter screen.
        Track.syncPendingTrackingToUnity();
    }

    public static void onPause() {
        appPaused = true;
        if(gameRestarting)
            return;

        // Must pair with the register call in onResume; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.getApplicationContext().unregisterReceiver(connectionBroadcastReceiver);

        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME,"onPause");
        GameSpecific.onPause();
        // start tracking the real elapsed time for the shutdown case
        SaveRealElapsedTime();
        Analytics.sendReport("App paused");
    }

    public static void onStop() {
        // Cleared here so isOnAnyAppActivity and isActualAppResume see the game as no longer in
        // front.
        isMovingToGame = false;
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME,"onStop");
        GameSpecific.onStop();
    }

    public static void onDestroy() {
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME,"onDestroy");
        GameSpecific.onDestroy();
    }

    public static void onBackPressed() {
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME,"onBackPressed");
        GameSpecific.onBackPressed();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        GameSpecific.onActivityResult(requestCode, resultCode, data);
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The parent of the cache directory is the app's private data directory.
     */
    public static String getBaseDirPath() {
        return context.getCacheDir().getParent();
    }

    public static String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Returns null when the external cache directory is unavailable, because the exception from
     * calling getParent on null is swallowed.
     */
    public static String getExternalBaseDirPath() {
        String path = null;
        try {
            path = context.getExternalCacheDir().getParent();
        } catch(Exception e) {

        }

        return path;
    }


    public static boolean getAppPaused(){
        return appPaused;
    }

    /**
     * From Android 13 the launch activity is started directly as a new task; on older versions an
     * RTC alarm fires a PendingIntent about 100 ms later. In both cases System.exit then ends the
     * current process.
     */
    public static void restartGame() {
        if (context == null) {
            Log.i("MellaVo", "Context not set in restartGame");
            return;
        }

        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (mStartActivity != null) {
            mStartActivity.setPackage(context.getPackageName());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent mIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
            context.startActivity(mIntent);
        } else {
            int pendingIntentId = 0;
            int pendingIntentFlags = PSUtil.GetMutabilityFlag();
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, pendingIntentId, mStartActivity, pendingIntentFlags);
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, getCurrentTimestampMs()+100, mPendingIntent);
        }
        System.exit(2);
    }

    public static int GetMutabilityFlag() {
        // Android 12 introduced an update requiring you to use an Immutability/Mutability flag
        // (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_MUTABLE) when constructing PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SDK 31
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    /**
     * Returns a percentage. From Lollipop it comes from BatteryManager; before that it is level
     * times 100 divided by scale from the sticky battery intent, e.g. level 45 of scale 50 gives
     * 90.
     */
    public static int getBatteryLevel() {
        int batteryLevel = -1;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        else{
            ContextWrapper contextWrapper = new ContextWrapper(activity.getApplicationContext());
            // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without subscribing to updates.
            Intent intent = contextWrapper.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        return batteryLevel;
    }

    public static String getAndroidId() {
        String androidID = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.i("MellaVo", "Android id for user:"+androidID);
        return androidID;
    }

    /**
     * Divides pixels by density with integer division to get whole inches per side. For example
     * 1080x2400 at 420 dpi gives 2 and 5, a diagonal of about 5.39, so the result is false; 5.7
     * inches or more counts as a tablet.
     */
    public static boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        int densityDpi = dm.densityDpi;

        int widthDpi = widthPixels / densityDpi;
        int heightDpi = heightPixels / densityDpi;

        double screenDiagonal = Math.sqrt((widthDpi * widthDpi) + (heightDpi * heightDpi));

        return (screenDiagonal >= 5.7);
    }

    /**
     * Created lazily on first use with the application context and kept for all later requests.
     */
    public static RequestQueue getmRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(activity.getApplicationContext(),new HurlStack());
        }

        return mRequestQueue;
    }

    /**
     * Passes the deep link URI of the incoming intent to Adjust for attribution.
     */
    public static void handleNewIntent(Intent intent) {
        Log.d("MellaVo", "Adjust log: the deeplinkg parameters: " + intent.getDataString());
        Adjust.appWillOpenUrl(intent.getData(), context);
    }

    public static boolean isOnline() {
        if(!hasNetworkConnectivity()) {
            return false;
        }

        return true;
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    public static String getCpuArch() {
        return Build.CPU_ABI;
    }

    /**
     * Results are cached for under 5 seconds, e.g. a check at second 1000 is reused at 1004 and
     * refreshed at 1005. With no context it returns false without updating the cache time. A
     * network counts as connected when one is active and has capabilities, not when it is
     * validated.
     */
    public static boolean hasNetworkConnectivity() {
        long now = getCurrentTimestamp();
        if (now - lastNetworkCheck < 5){
            return userIsNetworkConnected;
        }

        if (context == null) {
            Log.i("MellaVo", "Context not set in hasNetworkConnectivity");
            return false;
        }

        lastNetworkCheck = now;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                userIsNetworkConnected = false;
                return false;
            }
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            userIsNetworkConnected = (nc != null);
            return userIsNetworkConnected;
        }
        else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            userIsNetworkConnected = activeNetwork != null;
            return userIsNetworkConnected;
        }
    }

    /**
     * Returns a value from a up to b minus one, e.g. a=3 and b=7 gives 3, 4, 5 or 6.
     */
    public static int getRandomIntInRange(int a, int b){
        return ((int) (Math.random() * (b - a))) + a;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    /**
     * Whole seconds since the Unix epoch; hasNetworkConnectivity compares in this unit.
     */
    public static long getCurrentTimestamp() {
        return getCurrentTimestampMs() / 1000;
    }

    /**
     * Seconds since boot, including deep sleep, cut down to an int.
     */
    public static int getSystemUpTime() {
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * Returns false only when the ringer is silent or on vibrate; in normal mode, or when reading
     * the mode throws, it returns true.
     */
    public static boolean isSoundPlayable() {
        boolean isMutted = true;
        try {
            AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = manager.getRingerMode();

            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                isMutted = false;
            }
        } catch(Exception e) {
            Analytics.logException(e);
        }
        return isMutted;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed or not
     * visible to this app, which becomes false here.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Posted to the UI thread so it can be called from game or background threads; it is skipped
     * when no activity is set or it is finishing.
     */
    public static void showMessage(String msg) {
        if (activity == null || activity.isFinishing()) {
            Log.i("MellaVo", "Activity not set in showMessage");
            return;
        }
        activity.runOnUiThread(() -> {
            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0 );
            toast.show();
        });
    }
    
    /**
     * Reads the same value as getAndroidId, but through the stored context and with an empty
     * string when no context is set.
     */
    public static String getDeviceId() {
        if (context == null) {
            Log.i("MellaVo", "Context not set in getDeviceId");
            return "";
        }

        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns 0 when no context is set or the package lookup fails.
     */
    public static int getVersionCode() {
        if (context == null) {
            Log.i("MellaVo", "Context not set in getVersionCode");
            return 0;
        }

        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static String getAdjustId() {
        return Adjust.getAdid();
    }

    public static String getOsVersion(){
        String release = Build.VERSION.RELEASE;
        return release;
    }

    public static int getOsCode(){
        return Build.VERSION.SDK_INT;
    }
    
    public static int getDeviceWidth(){
        if (activity == null) {
            Log.i("MellaVo", "Activity not set in getDeviceWidth");
            return 0;
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getDeviceHeight(){
        if (activity == null) {
            Log.i("MellaVo", "Activity not set in getDeviceHeight");
            return 0;
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
    
    /**
     * Returns the versionName, or "0" when no activity is set or the lookup fails.
     */
    public static String getBuildVersion() {
        if (activity == null) {
            Log.i("MellaVo", "Activity not set in contactUs");
            return "0";
        }
        String version = "0";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }

    public static void showAlert(final String title, final String msg){
        if (activity == null || activity.isFinishing()) {
            Log.i("MellaVo", "Activity not set in showAlert");
            return;
        }
        Log.i("MellaVo", "Showing Alert " + title + msg);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog closes with its OK button or the back key, but not by touching
                // outside it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg)
                        .setTitle(title)
                        .setCancelable(true)
                        .setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        });
    }
    
    /**
     * Reads the SIM's country code, which is empty with no SIM; errors are logged to Analytics and
     * also give an empty string.
     */
    public static String getCountry() {
        if (activity == null){
            Log.i("MellaVo", "Activity not set in getCountry");
            return "";
        }

        String countryISO = "";
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            countryISO = tm.getSimCountryIso();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return countryISO;
    }

    /**
     * True while the game or the Flutter screen is coming to the front.
     */
    public static boolean isOnAnyAppActivity() {
        return isMovingToGame || FlutterViewActivity.isMovingToFlutter;
    }

    public static boolean isActualAppResume() {
        return !isMovingToGame || !FlutterViewActivity.isMovingToFlutter;
    }

    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Returns false when the package has no launch intent, for example when it is not installed.
     */
    public static boolean launchAnotherGame(String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);//null pointer check in case package name was not found

            return true;
        }

        return false;
    }

    /**
     * Failures such as a missing app to handle the URL are printed and not passed on.
     */
    public static void openUrl(String url){
        try{
            Uri myUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The action name comes from argument "a". Only "isOnline" is recognized and returns "true" or
     * "false" as text; any other action returns null.
     */
    public static String handleDartCall(MethodCall call) {
        String action = call.argument("a");
        Log.i("TileEmpire", "flutter handle Dart Call - action:"+action);

        String result = null;

        switch (action) {
            case "isOnline":
                boolean isOnline = isOnline();
                result = ""+isOnline;
                break;
        }

        return result;
    }

    /**
     * Counts as connected only in the CONNECTED state; any other state or no active network sends
     * false. The result goes to the game as {"handle":"NetworkChange","data":...}.
     */
    private static void checkCurrentConnectivityStatus() {
        boolean is_connected = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("handle", "NetworkChange");
            if (activeNetwork != null) {
                if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    Log.d("MellaVo", "INTERNET CONNECTED");
                    is_connected = true;
                } else if (activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                    Log.d("MellaVo", "INTERNET DISCONNECTED");
                } else {
                    Log.d("MellaVo", "INTERNET state = " + activeNetwork.getState());
                }
            } else {
                Log.d("MellaVo", "INTERNET DISCONNECTED");
            }
            jsonData.put("data", is_connected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GameSpecific.sendCallBack("NativeCallbackHandler", "HandleBridgeCall", jsonData.toString());
    }

    /**
     * Both values arrive as text and are stored as ints; Integer.parseInt throws
     * NumberFormatException on non-numeric input, and this method does not catch it.
     */
    public static void SaveDayLoginData(String lastSyncDay, String consLoginDays) {
        String PS_SHARED_PREF_NAME = "PS_SHARED_PREF";

        SharedPreferences preferences = context.getSharedPreferences(PS_SHARED_PREF_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("cons_login_days", Integer.parseInt(consLoginDays));
        editor.putInt("LAST_SYNC_DAY", Integer.parseInt(lastSyncDay));
        editor.apply();
    }

    /**
     * Logs the current time in seconds and returns the launch time kept by GameSpecific.
     */
    public static long getAppLaunchTime() {
        long appOpenEndTime = getCurrentTimestampMs();
        Log.e("MellaVo", "Game Load Time Log: Game Screen TimeStamp " + appOpenEndTime/1000);

        return GameSpecific.getAppLaunchTime();
    }

    public static void trackAppLoadTime() {
        long gameScreenLoadStartTime = GameSpecific.getAppLaunchTime();
        long gameScreenLoadEndTime = getCurrentTimestampMs();
        Log.e("MellaVo", "Game Load Time Log: Game Screen TimeStamp " + gameScreenLoadEndTime/1000);

        // Converts the millisecond difference to seconds, e.g. a start at 1000 ms and an end at
        // 4500 ms gives 3.5, sent as "3.5".
        double totalLoadTime = (gameScreenLoadEndTime - gameScreenLoadStartTime);
        totalLoadTime = totalLoadTime/1000.0;
        Track.trackCounter("perf", "loadtime", "native_load_complete", String.valueOf(totalLoadTime), "", "", "", "1", "");
    }

    /**
     * AdvertisingIdClient blocks and throws if called on the main thread; that or any other
     * failure leaves the id as an empty string. The result goes to the Unity object
     * NativeCallbackHandler.
     */
    public static void getAdvertiserId() {
        String advertiserId = "";
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertiserId = adInfo.getId();
        } catch( Exception e) {}

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("handle","get_advertiser_id");
            jsonData.put("advertiserId",advertiserId);
            // Looks up the advertising info a second time, inside isLimitTracking.
            jsonData.put("isLimitAdTracking",isLimitTracking());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("NativeCallbackHandler", "HandleBridgeCall", jsonData.toString());
    }

    /**
     * Returns true, meaning tracking is limited, whenever the lookup fails.
     */
    public static boolean isLimitTracking() {
        boolean isLimitTrackingEnabled = true;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            isLimitTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

        } catch( Exception e) {

        }

        return isLimitTrackingEnabled;
    }

    /**
     * Updates the current activity and its map entry together; removeActivityFromActivityMap uses
     * the same class-name key.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        PSUtil.currentActivity = currentActivity;
        activityMap.put(currentActivity.getLocalClassName(),currentActivity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void removeActivityFromActivityMap(Activity tempActivity) {
        activityMap.remove(tempActivity.getLocalClassName());
    }


    public static void SaveRealElapsedTime() {
        // Stores whole seconds since boot in the "GamePrefs" file; apply writes to disk in the
        // background.
        long currentElapsedTime = (long)(SystemClock.elapsedRealtime() * 0.001);
        SharedPreferences preferences = context.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(ELAPSED_REAL_TIME_SHARED_SHARED_PREFERENCE_KEY, currentElapsedTime);
        editor.apply();
        Log.e("MellaVo",  "test : currentElapsedTime" + currentElapsedTime);
    }

    public static long GetPauseSpanFromElapsedRealTime() {
        // Seconds since the last pause, or -1 if no pause time was saved
        SharedPreferences preferences = context.getSharedPreferences("GamePrefs",
                Context.MODE_PRIVATE);
        // -1 is the default when nothing was saved. Otherwise the span is current minus saved
        // seconds, e.g. saved 3600 and now 3720 gives 120.
        long previousElapsedTime = preferences.getLong(ELAPSED_REAL_TIME_SHARED_SHARED_PREFERENCE_KEY, -1);
        if(previousElapsedTime != -1) {
            long currentElapsedTime = (long)(SystemClock.elapsedRealtime() * 0.001);
            long pauseSpan = currentElapsedTime - previousElapsedTime;
            return pauseSpan;
        }

        return -1;
    }
}
