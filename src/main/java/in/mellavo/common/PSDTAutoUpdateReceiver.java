/*
 * Turns the four Ignite app-update broadcasts into tracking counters, one for each action, and
 * after a successful update also sets up the local build-update notification. The static helpers
 * differ only in their log text and in the stage and outcome values passed to Track.trackCounter.
 */
package in.mellavo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.mellavo.GameSpecific;

public class PSDTAutoUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("TileEmpire","Ignite PSDTAutoUpdateReceiver onReceive: "+intent.getAction());

        // A switch on a String needs a non-null action; actions other than the four listed fall
        // through and do nothing.
        switch (intent.getAction())
        {
            case "com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_SCHEDULED":
                appUpdateJobScheduled();
                break;
            case "com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_CANCELLED":
                appUpdateJobCancelled();
                break;
            case "com.digitalturbine.ignite.ACTION_APP_UPDATE_SUCCESS":
                appUpdateSuccess();
                // In case of ignite build present the notification to launch app after Ignite build upgrade
                GameSpecific.setupLocalBuildUpdateNotification(context);
                break;
            case "com.digitalturbine.ignite.ACTION_APP_UPDATE_FAILED":
                appUpdateFailed();
                break;
        }
    }

    /**
     * Scheduled and cancelled events share the ignite_job_scheduler stage, while success and
     * failure below use ignite_job_executor.
     */
    public static void appUpdateJobScheduled() {
        Log.d("TileEmpire","Ignite App Update Job Scheduled");
        Track.trackCounter("ignite_auto_update","","","ignite_job_scheduler","ignite_scheduled","","","","");
    }

    public static void appUpdateJobCancelled() {
        Log.d("TileEmpire","Ignite App Update Job Cancelled");
        Track.trackCounter("ignite_auto_update","","","ignite_job_scheduler","ignite_cancelled","","","","");
    }
    public static void appUpdateSuccess() {
        Log.d("TileEmpire","Ignite App Update Success");
        Track.trackCounter("ignite_auto_update","","","ignite_job_executor","success","","","","");
    }
    public static void appUpdateFailed() {
        Log.d("TileEmpire","Ignite App Update Failed");
        Track.trackCounter("ignite_auto_update","","","ignite_job_executor","fail","","","","");
    }



}
