/*
 * Hosts the Unity game and wires native helpers around its lifecycle. onCreate sets up the
 * analytics, utility, notification and game helpers before super.onCreate hands control to the
 * Unity activity, then sends the launch intent through onNewIntent. Every lifecycle callback
 * forwards to PSUtil, and onResume also replays callbacks that were queued to a file while the
 * activity was hidden. A notification tap is handled at once when isVisible is true, otherwise at
 * the next onResume. setIntent(null) afterwards stops the same intent from being handled a second
 * time.
 */
package in.mellavo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import in.mellavo.LocalNotifications.NotificationClickHandler;
import in.mellavo.LocalNotifications.NotificationScheduler;
import in.mellavo.NotificationPackage.NotificationManager;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

public class AppActivity extends UnityPlayerActivity {

    /**
     * True from onResume until onPause; GameSpecific reads it to choose between messaging Unity
     * now and queuing the consent message to file.
     */
    public static boolean isVisible = false;
    private static long appLaunchTime;
    private static PSPushNotificationHandler psPushNotificationHandler;
    /**
     * Set by the first onNewIntent and never cleared here, so every later onResume checks
     * getIntent(); once that is null the check does nothing.
     */
    private static boolean isIntentProcessed = false;
    private ApplicationCallbackHandler applicationCallbackHandler;

    protected void onCreate(Bundle savedInstanceState )
    {
        AppActivity.appLaunchTime = PSUtil.getCurrentTimestampMs();
        // Created before the onNewIntent call at the end of onCreate, which dereferences it.
        psPushNotificationHandler = new PSPushNotificationHandler();
        Analytics.init(this);
        GameSpecific.setActivity(this);
        PSUtil.init(this);
		Util.init(AppActivity.this);
        GameSpecific.sanitizeData(this);
        NotificationScheduler.setContext(this);
        NotificationManager.Initialize(this);
        super.onCreate(savedInstanceState);

        //To handle application level callbacks.
        applicationCallbackHandler = new ApplicationCallbackHandler();
        getApplication().registerActivityLifecycleCallbacks(applicationCallbackHandler);
        PSUtil.onCreate(savedInstanceState);
        // isVisible is normally still false here, so the launch intent only sets
        // isIntentProcessed, and its notification click is handled in onResume.
        onNewIntent(getIntent());
        FirebaseManager.SetTrackingIdInFirebase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate, so the Application stops calling this
        // activity's handler once it is destroyed.
        getApplication().unregisterActivityLifecycleCallbacks(applicationCallbackHandler);
        PSUtil.onDestroy();
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
        PSUtil.onPause();
    }

    @Override
    protected void onResume() {
        isVisible = true;
        super.onResume();
        PSUtil.onResume();
        // The queue is loaded from file before it is executed, so callbacks written while the
        // activity was hidden reach the game now.
        WriteableCallBackInfo.getListOfCallBacksFromFile();
        WriteableCallBackInfo.executeListOfCallBacks();
        Log.i(Constants.TAG, "App resumed");
        if (isIntentProcessed)
            ProcessNotificationClick(getIntent(), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PSUtil.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PSUtil.onRestart(this, this);
    }

    @Override
    protected void onStop() {
        PSUtil.onStop();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (psPushNotificationHandler.IsFirebaseMessageIntent(intent))
            psPushNotificationHandler.Handle(intent);
        isIntentProcessed = true;
        if (isVisible)
            ProcessNotificationClick(intent,this);
    }

    private void ProcessNotificationClick(Intent intent, Context mActivity) {
        if (intent != null && intent.getExtras() != null) {
            if (!intent.getExtras().containsKey(Constants.NOTIF_DATA_KEY)) {
                Log.i(Constants.TAG, "Notification data not found in Intent bundle");
                return;
            }
            Log.i(Constants.TAG, "Processing notification click");
            NotificationClickHandler.onNotificationClick(intent, mActivity);
            // Clearing the intent makes later getIntent() calls in onResume return null, so one
            // click is handled once; an intent without NOTIF_DATA_KEY is left in place.
            setIntent(null);
        }
    }

    public static long getAppLaunchTime() {
        return appLaunchTime;
    }
}
