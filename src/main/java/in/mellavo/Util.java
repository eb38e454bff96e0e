/*
 * Static Android helpers shared by the game classes, keeping the current Activity and Context in
 * static fields. These fields serve file storage, device and network queries, toasts, Unity
 * callbacks and the support email. Text and byte files are mirrored to the app's internal files
 * directory and to a root derived from the external files directory, and readFileContents prefers
 * the internal copy. Every file method that takes a Context first stores it through setContext,
 * replacing the context that later calls use. The device probes return sentinels such as 0, -1,
 * "-1" or "" for many failures, and getDeviceDetails joins several of them into one string.
 */
package in.mellavo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import in.mellavo.common.Consumer;
import in.mellavo.common.Listener;
import in.mellavo.common.ReadFileAsync;
import in.mellavo.common.WriteFileAsync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class Util {
    private static final String TAG = "TileEmpire";
    /**
     * Cache for getDeviceId; the empty string means the id has not been read yet.
     */
    private static String deviceId = "";
    /**
     * Null until getCountry runs with an activity, then reused for the rest of the process.
     */
    public static String deviceCountry;
    public static String permissionScreen = "";
    /**
     * setActivity writes both fields together, but m_Context can also be replaced on its own by
     * setContext and by each file method.
     */
    private static Activity m_Activity;
    private static Context m_Context;

    public static void setActivity(Activity activity) {
        m_Activity = activity;
        m_Context = activity;
    }

    /**
     * Must run before UserSupport.get, since it hands the activity to UserSupport as its context.
     */
    public static void init(Activity activity){
        setActivity(activity);
        UserSupport.setContext(m_Activity);
    }

    public static void setContext(Context c) {
        m_Context = c;
    }

    public static Context getContext() {
        return m_Context;
    }

    public static String getCountry() {

        // Uses the Unity player's current activity, not m_Activity.
        Activity ac = UnityPlayer.currentActivity;
        if (deviceCountry == null) {
            String countryCode = "";

            if (ac != null) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) ac.getSystemService(Context.TELEPHONY_SERVICE);
                    countryCode = telephonyManager.getSimCountryIso();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Cached even when the lookup threw and left it empty, so a failed first lookup is
                // never retried.
                deviceCountry = countryCode;
            } else {
                Log.i(TAG, "Activity not set in getCountry");
                // Without an activity nothing is cached, so a later call can still fill the value.
                return "";
            }
        }

        // Lowercased on each return rather than when cached.
        return deviceCountry.toLowerCase();
    }

    public static boolean isPackageInstalled(String appPackage) {
        PackageManager pm = m_Context.getPackageManager();

        try {
            // Flag 0 asks for no extra package data; only whether the lookup throws matters.
            pm.getPackageInfo(appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimestamp() {
        // Integer division truncates, so 5999 ms gives 5 s.
        return getCurrentTimestampMs() / 1000;    // millis to seconds
    }

    public static long GetDaysDiffBetweenTimestamps(long timestampSecondsEarlier, long timestampSecondsLater) {
        long diff = timestampSecondsLater - timestampSecondsEarlier;
        // Converts seconds to whole days, truncating toward zero: a difference of 90000 s gives 1,
        // and -90000 s gives -1.
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.SECONDS);

        return days;
    }

    public static String getInternalPath() {
        return m_Context.getFilesDir().getAbsolutePath();
    }

    public static String getExternalPath() {
        String p = m_Context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
        // Dropping the four characters keeps the separator before "data", so the result ends with
        // "/" and callers can append a filename directly.
        String justRoot = p.substring(0, p.length() - 4);     // strip the trailing "data" directory name
        return justRoot;
    }

    public static void writeToFile(Context c, String str, String filename, boolean append) {
        try {
            setContext(c);

            String internalPath = getInternalPath() + "/";

            File internalFile = new File(internalPath, filename);
            // createNewFile is skipped when the file exists; the FileWriter below then truncates
            // or appends depending on append.
            if (!internalFile.isFile()) {
                internalFile.createNewFile();
            }

            PrintWriter pw = new PrintWriter(new FileWriter(internalFile, append));
            // println adds a line separator after str, so every write ends with a newline.
            pw.println(str);
            pw.close();

            try {
                // Reached only after the internal write succeeded. An IOException for the external
                // copy is ignored, leaving only the internal file written.
                String externalPath = c.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
                String justRoot = externalPath.substring(0, externalPath.length() - 4);     // strip the trailing "data" directory name

                File externalFile = new File(justRoot, filename);
                if (!externalFile.isFile()) {
                    externalFile.createNewFile();
                }

                PrintWriter pw1 = new PrintWriter(new FileWriter(externalFile, append));
                pw1.println(str);
                pw1.close();
            } catch (IOException e) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static void writeToFileAsync(Context c, String str, String filename, boolean append, Listener listener) {
        try {
            setContext(c);

            String internalPath = getInternalPath() + "/";
            String path1 = internalPath + filename;

            String externalPath = c.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
            String justRoot = externalPath.substring(0, externalPath.length() - 4);     // strip the trailing "data" directory name
            // No "/" is inserted because justRoot already ends with the separator.
            String path2 = justRoot + filename;

            WriteFileAsync task = new WriteFileAsync(c, str, append, listener);
            // WriteFileAsync receives the internal path first and the external path second, along
            // with the append flag and listener given to its constructor.
            task.execute(path1, path2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static String readFileContents(Context c, String filename, boolean isEncrypted) {
        setContext(c);

        String fileContent = "";
        try {
            String internalPath = getInternalPath() + "/";

            // The internal file wins; the external copy is used only when no internal file exists.
            File finalFile = new File(internalPath + filename);
            if (!finalFile.exists()) {
                String externalPath = c.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
                String justRoot = externalPath.substring(0, externalPath.length() - 4);     // strip the trailing "data" directory name
                finalFile = new File(justRoot + filename);
            }

            if (finalFile.exists()) {
                Scanner scanner = new Scanner(finalFile);
                try {
                    // The \A delimiter matches only at the start of input, so next returns the
                    // whole file as one token. An empty file makes next throw, which is caught
                    // below and leaves "".
                    fileContent = scanner.useDelimiter("\\A").next();
                } finally {
                    scanner.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns "" when neither copy exists or reading fails.
        return fileContent;
    }


    public static void readFileContentsAsync(Context c, String filename, boolean isEncrypted, Consumer listener) {
        setContext(c);

        try {
            String internalPath = getInternalPath() + "/";
            String path1 = internalPath + filename;

            String externalPath = c.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
            String justRoot = externalPath.substring(0, externalPath.length() - 4);     // strip the trailing "data" directory name
            String path2 = justRoot + filename;

            ReadFileAsync task = new ReadFileAsync(c, listener);
            // Paths are passed in the same internal-then-external order as the synchronous read;
            // results go to listener, not to the return value.
            task.execute(path1, path2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Used by the methods below to report caught exceptions to Crashlytics.
     */
    public static void logException(Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public static int getVersionCode() {
        // 0 is also the result when the package lookup fails.
        if (m_Context == null) {
            Log.i(TAG, "Context not set in getVersionCode");
            return 0;
        }

        int versionCode = 0;

        try {
            PackageInfo pInfo = m_Context.getPackageManager().getPackageInfo(m_Context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            logException(e);
        }

        return versionCode;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    public static void saveFileAs(String fileName, byte[] filedata) {
        try {
            Log.d(TAG, "saving file " + fileName);

            String internalPath = getInternalPath() + "/";
            File internalFile = new File(internalPath + fileName);
            // createNewFile does nothing for an existing file, and FileOutputStream then
            // overwrites it from the start.
            internalFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(internalFile);
            try {
                fos.write(filedata);
            } finally {
                fos.close();
            }

            // Reached only if the internal write succeeded; a failure in either write is logged
            // and ends the method.
            String externalPath = m_Context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
            String justRoot = externalPath.substring(0, externalPath.length() - 4);     // strip the trailing "data" directory name
            File file = new File(justRoot + fileName);
            file.createNewFile();
            FileOutputStream fos1 = new FileOutputStream(file);
            try {
                fos1.write(filedata);
            } finally {
                fos1.close();
            }
        } catch (Exception e) {
            logException(e);
            Log.e(TAG, "Failed to save fileName:" + fileName);
        }
    }

    public static void sendCallbackToUnity(String classname, String methodName, String methodData) {
        UnityPlayer.UnitySendMessage(classname, methodName, methodData);
    }

    public static void showMessage(final String msg) {
        if (m_Activity == null || m_Activity.isFinishing()) {
            Log.i(TAG, "Activity not set in showMessage");
            return;
        }

        // Toasts must be shown on the UI thread, so the work is posted there; msg is final so the
        // Runnable can use it.
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(m_Activity, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    // Get Carrier Name
    public static String getNetworkOperatorName() {
        TelephonyManager manager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        // Every "|" character is removed from the operator name.
        return manager.getNetworkOperatorName().replace("|", "");
    }

    // Get Device Name
    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    // Get Device Ram
    public static String getDeviceRam() {
        String r = "";
        // MemoryInfo.totalMem exists from API 16, so older devices get "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager actManager = (ActivityManager) m_Context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            long value = memInfo.totalMem;
            // Total RAM in bytes, as a decimal string.
            r = Long.toString(value);
        }
        return r;
    }

    // Get Device Id
    public static String getDeviceId() {
        // Read once; later calls return the cached ANDROID_ID.
        if (deviceId.equals("")) {
            deviceId = android.provider.Settings.Secure.getString(m_Context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    public static void contactUs(String userTrackId, String userSyncId) {
        if (m_Activity == null) {
            Log.i(TAG, "Activity not set in contactUs");
            return;
        }

        String _gameName = "Destination Solitaire - Tripeaks";
        String _supportEmailId = "support@gamestudio.example";

        // Stays "0" when the version lookup fails.
        String version = "0";
        try {
            PackageInfo pInfo = m_Activity.getPackageManager().getPackageInfo(m_Activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }

        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps; recipient, subject
        // and body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support of " + _gameName);

        String body = "";
        body += "Thank you for contacting the Gamestudio support team!\n\nPlease do not remove the following information. It is required to resolve your issue.\n-----------------------\n";
        body += " UserTrackId: " + userTrackId;
        body += ", UserSyncId: " + userSyncId;
        // The game id is written here as the literal 33.
        body += ", Version: " + version + ", GameId: 33\n";
        body += "DeviceId: " + getDeviceId() + ", ";
        body += "OS:" + android.os.Build.VERSION.RELEASE + ", ";
        body += "Language:" + Locale.getDefault().getDisplayLanguage() + ", ";
        body += "Country:";
        TelephonyManager telephonyManager = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
        body += telephonyManager.getSimCountryIso() + ", ";
        body += "Client: 0";
        body += "\n-----------------------\nPlease write below this line\n-----------------------\n";
        body += "Hi, \n";

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{_supportEmailId});

        // Wrapping the intent in a chooser lets the player pick the email app on each call.
        Intent selector = Intent.createChooser(emailIntent, null);
        m_Activity.startActivity(selector);
    }

    public static String isDarkMode() {
        // Reads the Unity player's current activity, not the stored context.
        int nightModeFlags =
                UnityPlayer.currentActivity.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // Keeps only the night-mode bits: "1" for night, "0" for day and "-1" when undefined.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return "1";
            case Configuration.UI_MODE_NIGHT_NO:
                return "0";
        }

        return "-1";
    }

    public static float getDeviceBrightnessInPercentage() {
        float brightness = -1;
        try {
            brightness = android.provider.Settings.System.getInt(
                    m_Context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            // Raw brightness runs 0 to 255, so 128 becomes about 50.2; the value stays -1 when the
            // setting is missing.
            brightness = (brightness / 255) * 100;

        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return brightness;
    }

    public static float getDeviceVolumeInPercentage(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float deviceVolume = -1;

        int currentVol = 0;
        int maxVol = 1;

        try {
            currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // Casting to float avoids integer truncation, so 7 of 15 gives about 46.67; any exception
        // above returns -1 instead.
        deviceVolume = ((float) currentVol / maxVol) * 100;

        return deviceVolume;
    }

    public static String isCharging(Context context) {
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery Intent without subscribing to updates.
            Intent ifilter = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (ifilter == null) {
                return "-1";
            }
            int status = ifilter.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Are we charging / charged?
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            // A full battery counts as charging, so "1" covers both charging and full.
            if (isCharging) {
                return "1";
            } else {
                return "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    public static float getBatteryLevelInPercentage(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // The cast makes the division floating point: level 45 on scale 100 gives 0.45,
            // returned as 45.0.
            float batteryPct = level / (float) scale;

            return batteryPct * 100;
        }

        return -1;
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Converts bytes to whole mebibytes, truncated: 3221225472 bytes gives 3072.
        long availableMegs = memoryInfo.availMem / 1048576L;

        return availableMegs;
    }

    public static String getDeviceDetails() {
        // Joins the values with "_" in this order: available MB, volume percent, brightness
        // percent, battery percent, charging flag and dark-mode flag, for example
        // "3072_50.0_-1.0_45.0_1_0".
        return getAvailableMemory(m_Context) + "_" + getDeviceVolumeInPercentage(m_Context) + "_" + getDeviceBrightnessInPercentage() + "_" + getBatteryLevelInPercentage(m_Context) + "_" + isCharging(m_Context) + "_" + isDarkMode();
    }
}
