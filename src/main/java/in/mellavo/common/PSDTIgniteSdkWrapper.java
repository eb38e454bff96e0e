/*
 * Holds the app's static Ignite state and ties it to Android lifecycle calls. onCreate initializes
 * the SDK, records whether a listed DT installer installed the app, and connects; onStart and
 * onStop register and unregister the update broadcast receiver; onDestroy disconnects. The
 * callback and receiver are created lazily and cached, so connect and disconnect, and register and
 * unregister, use the same instances. IsIgniteConnected is written by the connection callback and
 * read through GetIsIgniteConnected. Each SDK call is wrapped so that failures go to Analytics
 * instead of being thrown.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.digitalturbine.ignite.cl.aidl.IIgniteService;
import com.digitalturbine.ignite.cl.aidl.IgniteServiceSdk;

import in.mellavo.Constants;

public class PSDTIgniteSdkWrapper {

    public static IIgniteService igniteService;
    public static PSDTIgniteConnectionCallback psDTIgniteConnectionCallbackObj = null;
    public static PSDTAutoUpdateReceiver psDTAutoUpdateReceiverObj = null;
    public static ContextWrapper contextWrapperObj = null;

    public static boolean IsIgniteConnected = false;

    public static boolean isInstallSourceDT = false;

    // Setup Ignite integration
    public static void onCreate(Context context) {
        // Initialize with actual service credentials
        try{
            Log.e("ignite_sdk", "Isigniteconnected = " + IsIgniteConnected);
            // If init throws, the next line is skipped as well, so isInstallSourceDT keeps its old
            // value, and igniteService keeps its previous value, null on a first call, which makes
            // connectToIgnite do nothing.
            igniteService = IgniteServiceSdk.INSTANCE.init(context, "IGNITE_APP_KEY_PLACEHOLDER", true);
            isInstallSourceDT = isInstalledViaDT(context);

        } catch (Exception e){
            Log.e("ignite_sdk", "Failed to init in OnCreate = " + IsIgniteConnected);
            Log.i("TileEmpire", "Ignite exception " + e);
            Analytics.logException(e);

        }
        // Connect with Igite Service
        connectToIgnite();
    }

    // Cleanup Ignite integration
    public static void onDestroy(){
        disconnectToIgnite();
    }

    /**
     * Does nothing when initialization produced no service; the connected flag is set by the
     * callback, not by this method.
     */
    private static void connectToIgnite(){
        try{
            if (igniteService != null) {
                PSDTIgniteConnectionCallback psDtIgniteConnectionCallback = getPSDtIgniteConnectionCallbackObj();
                igniteService.connect(psDtIgniteConnectionCallback);
                Log.e("ignite_sdk", "Connected to ignite  = " + IsIgniteConnected);
            }
        }
        catch (Exception e){
            Log.e("ignite_sdk", "Ignite connection failed  = " + IsIgniteConnected);
            Log.i("ignite_sdk", "Ignite exception " + e);
            Analytics.logException(e);
        }
    }

    private static void disconnectToIgnite(){
        try {
            if (igniteService != null) {
                Log.e("ignite_sdk", "Disconnected to ignite = " + IsIgniteConnected);
                // Disconnects with the same cached callback object that connect was given.
                igniteService.disconnect(getPSDtIgniteConnectionCallbackObj());
            }
        }
        catch (Exception e){
            Log.e("ignite_sdk", "Failed to disconnect to ignite  = " + IsIgniteConnected);
            Log.i("ignite_sdk", "Ignite exception " + e);
            Analytics.logException(e);

        }
    }

    /**
     * Returns whether auto-updates are enabled via DT or not.
     * @return Boolean
     */
    public static boolean getIsDTAutoUpdateEnabled(){
        try{
            // Any exception counts as disabled, since the catch falls through to the false return
            // below; the status counter is sent only when the SDK call succeeds.
            boolean IsDtAutoUpdateEnabled = IgniteServiceSdk.INSTANCE.getIsAutoUpdateEnabled();
            Track.trackCounter("ignite_auto_update","","","permission_status",IsDtAutoUpdateEnabled+"","","","","");
            if (IsDtAutoUpdateEnabled)
            {
                Log.d("TileEmpire","Ignite getIsDTAutoUpdateEnabled true");
                return true;
            }
        }
        catch (Exception e){
            Analytics.logException(e);
        }
        Log.d("TileEmpire","Ignite getIsDTAutoUpdateEnabled false");
        return false;
    }

    /**
     * Failures are only reported to Analytics, so the caller cannot tell whether the setting was
     * applied.
     */
    public static void setIsDTAutoUpdateEnabled(boolean isEnabled){
        try{
            IgniteServiceSdk.INSTANCE.setAutoUpdateEnabled(isEnabled, true, null , null);
            Log.d("TileEmpire","Ignite setIsDTAutoUpdateEnabled "+isEnabled);
            Track.trackCounter("ignite_auto_update","","","ignite_auto_update_enabled",isEnabled+"","","","","");
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    private static PSDTIgniteConnectionCallback getPSDtIgniteConnectionCallbackObj(){
        if(psDTIgniteConnectionCallbackObj == null){
            psDTIgniteConnectionCallbackObj = new PSDTIgniteConnectionCallback();
        }
        return psDTIgniteConnectionCallbackObj;
    }

    private static PSDTAutoUpdateReceiver getPSDTAutoUpdateReceiverObj(){
        if(psDTAutoUpdateReceiverObj == null){
            psDTAutoUpdateReceiverObj = new PSDTAutoUpdateReceiver();
        }
        return psDTAutoUpdateReceiverObj;
    }

    /**
     * Built once from the first caller's application context; later calls reuse it and ignore the
     * context they pass.
     */
    private static ContextWrapper getContextWrapperObj(Context context){
        if(contextWrapperObj == null){
            contextWrapperObj = new ContextWrapper(context.getApplicationContext());
        }
        return contextWrapperObj;
    }

    public static void onStart(Context context){
        registerUpdateJobListener(context);
    }

    public static void onStop(Context context){
        unregisterUpdateJobListener(context);
    }

    /**
     * Listens for the same four actions that PSDTAutoUpdateReceiver handles and registers the
     * single cached receiver on the application-context wrapper.
     */
    private static void registerUpdateJobListener(Context context) {
        try {
            // app update job scheduled
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_SCHEDULED");
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_CANCELLED");
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_SUCCESS");
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_FAILED");

                // From API 33 a receiver export flag can be passed. Context.RECEIVER_EXPORTED lets
                // broadcasts sent from other apps reach this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getContextWrapperObj(context).registerReceiver(getPSDTAutoUpdateReceiverObj(), intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    // Before API 33 no export flag is taken, and dynamically registered receivers
                    // are exported by default.
                    getContextWrapperObj(context).registerReceiver(getPSDTAutoUpdateReceiverObj(), intentFilter);
                }

        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    private static void unregisterUpdateJobListener(Context context){
        try {
            // Unregistering a receiver that is not registered makes Android throw
            // IllegalArgumentException, which is caught and sent to Analytics, so an onStop with
            // no matching onStart does not crash.
            getContextWrapperObj(context).unregisterReceiver(getPSDTAutoUpdateReceiverObj());
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    public static boolean GetIsIgniteConnected(){
        Log.e("ignite_sdk", "Isigniteconnected = " + IsIgniteConnected);
        return IsIgniteConnected;
    }

    public static boolean GetIsInstallSourceDT(){
        return isInstallSourceDT;
    }

    /**
     * Compares the installer package reported by the package manager with
     * Constants.DT_BUILD_INSTALLER_PACKAGE_NAMES; a null context, a missing installer or any
     * exception gives false.
     */
    public static boolean isInstalledViaDT(Context context) {
        if (context == null)
        {
            return false;
        }
        try
        {
            // Get the package name of the app
            String packageName = context.getPackageName();

            // Get the package name of the installer
            String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);

            // Log the result
            if (installerPackageName != null) {
                Log.d("InstallSource", "Installer Package: " + installerPackageName);
            } else {
                Log.d("InstallSource", "No installer package found.");
            }
            return installerPackageName != null && Constants.DT_BUILD_INSTALLER_PACKAGE_NAMES.contains(installerPackageName);
        }
        catch (Exception e) {Analytics.logException(e);}

        return false;
    }
}
