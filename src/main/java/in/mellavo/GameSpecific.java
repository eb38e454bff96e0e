/*
 * Acts as a static bridge between the Android activity, Flutter method calls and the Unity game.
 * It stores the time the app went to the background and compares it with the current time to
 * decide on a restart, wraps Util's file read and write helpers, and turns consent and privacy
 * updates into Unity messages. Consent messages are queued through WriteableCallBackInfo while
 * AppActivity is not visible. At startup, sanitizeData runs a background task that rewrites
 * gameInfo.dat without its LastStepFirebaseRev entry, unless that entry is the last member of its
 * object, and then sets the adRevFix preference so the rewrite runs at most once.
 */
package in.mellavo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import in.mellavo.common.Consumer;
import in.mellavo.common.Listener;
import in.mellavo.common.PSUtil;
import in.mellavo.pspn.XPromoUtil;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSpecific {
    public static void onCreate() {}
    public static void onResume() {}
    public static void onPause() {}
    public static void onStart() {}
    public static void onRestart(final Context context) {}
    /**
     * Set only by handlePreRestart; setActivity does not touch it, so shouldGameRestart needs
     * handlePreRestart to have run first, or it dereferences null.
     */
    private static Context context;
    private static Activity activity;
    /**
     * 0 means no background time has been recorded; onDestroy stores 1, a nonzero value, so the
     * restart check then measures the current timestamp against 1.
     */
    private static long backgroundTime = 0;

    /**
     * Records the time only when PSUtil.isOnAnyAppActivity() is false.
     */
    public static void onStop() {
        if(!PSUtil.isOnAnyAppActivity()) {
            setActivityBackgroundTime(PSUtil.getCurrentTimestamp());
        }
    }

    public static void onDestroy() {
        setActivityBackgroundTime(1);
    }

    /**
     * A restart needs a recorded time and a gap above DURATION_FOR_RESTART * 60 = 300. A
     * background time of 5000 with now at 5301 gives 301, so true; now at 5300 gives 300, so
     * false. The result is always false when the stored activity's simple class name is
     * AppActivity.
     */
    public static boolean shouldGameRestart() {
        final long currentTimestamp = PSUtil.getCurrentTimestamp();
        final long activityBackgroundTime = getActivityBackgroundTime();
        boolean needToRestart = (activityBackgroundTime != 0)
            && (currentTimestamp - activityBackgroundTime > Constants.DURATION_FOR_RESTART * 60);

        return !activity.getClass().getSimpleName().equals("AppActivity") && needToRestart;
    }

    public static void onBackPressed() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void handlePreRestart(final Activity activity, final Context context) {
        GameSpecific.activity = activity;
        GameSpecific.context = context;
    }

    public static long getActivityBackgroundTime() {
        return backgroundTime;
    }

    public static void setActivityBackgroundTime(long backgroundTimeInSeconds) {
        backgroundTime = backgroundTimeInSeconds;
    }

    /**
     * Passes the activity to XPromoUtil only; the activity field keeps whatever handlePreRestart
     * stored.
     */
    public static void setActivity(Activity mainActivity) {
        XPromoUtil.setActivity(mainActivity);
    }

    public static void sendCallBack(String gameObject, String methodName, String message) {
        Util.sendCallbackToUnity(gameObject, methodName, message);
    }

    /**
     * Always queues, whatever the visibility; AppActivity.onResume reloads the queue from file and
     * runs it.
     */
    public static void sendCriticalCallback(String methodName, String message) {
        checkAndWriteCallToQueue(methodName, message);
    }

    public static void checkAndWriteCallToQueue(String methodName, String message) {
        WriteableCallBackInfo.writeCallBackToQueue(methodName, message);
    }

    public static String loadFromLocalStorage(Context context, String filename, boolean isEncrypted) {
        return Util.readFileContents(context, filename, isEncrypted);
    }

    public static void loadFromLocalStorageAsync(Context context, String filename, boolean isEncrypted, Consumer response) {
        Util.readFileContentsAsync(context, filename, isEncrypted, response);
    }

    public static void saveToLocalStorage(Context context, String content, String filename, boolean append) {
        Util.writeToFile(context, content, filename, append);
    }

    public static void saveToLocalStorageAsync(Context context , String data, String filename, boolean append,  Listener listener) {
        Util.writeToFileAsync(context, data, filename, append, listener);
    }

    /**
     * Reads the action from argument a; only updateMopubConsentStatus is handled, any other action
     * returns false, and a missing a makes the String switch throw NullPointerException.
     */
    public static boolean handleMopubDartCall(MethodCall methodCall) {
        boolean result = false;
        String action = methodCall.<String>argument("a");
        switch (action) {
            case "updateMopubConsentStatus":
                String optedOut = methodCall.<String>argument("optedOut");
                String optReason = methodCall.<String>argument("optReason");
                result = updateCurrentConsentStatusFromDart(optedOut, optReason);
                break;
        }
        return result;
    }

    /**
     * Only the exact string "true" opts out; "TRUE", "false" or any other text grants, and a null
     * optedOut throws. Returns true once the game has been sent the choice.
     */
    private static boolean updateCurrentConsentStatusFromDart(String optedOut, String optReason) {
        boolean isOptingOut = optedOut.equals("true");
        if(isOptingOut) {
            RevokeMopubConsent();
        } else {
            GrantMopubConsent();
        }
        updateUserChosenConsentStatusToGame(isOptingOut, optReason);
        return true;
    }

    public static void updateCurrentConsentStatusToGame(boolean consentGranted) {
    }

    /**
     * Parsing comes before either put, so invalid JSON leaves bridgeData empty and Unity receives
     * {}. Valid input becomes {"handle":"SendDataToCCPAv3","data":{...}}, sent to
     * HandleBridgeCall.
     */
    public static void updateUserPrivacyDataFromDart(String cpraResponse) {
        JSONObject bridgeData = new JSONObject();
        try {
            JSONObject cpraData = new JSONObject(cpraResponse);
            bridgeData.put("handle", "SendDataToCCPAv3");
            bridgeData.put("data", cpraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Util.sendCallbackToUnity(Constants.UNITY_NATIVE_CALLBACK_MANAGER, "HandleBridgeCall", bridgeData.toString());
    }

    /**
     * The message is the flag, a '$' and the reason: opting out with reason "settings" gives
     * "true$settings", and a null reason is appended as "null". The queued name,
     * NativeCallbackHandler.UpdateUserConsent, is one that shouldAddCallBackToQueue accepts.
     */
    public static void updateUserChosenConsentStatusToGame(boolean isOptingOut, String optReason) {
        StringBuilder sb = new StringBuilder();
        sb.append(isOptingOut);
        sb.append("$");
        sb.append(optReason);
        if (AppActivity.isVisible) {
            Util.sendCallbackToUnity(Constants.UNITY_NATIVE_CALLBACK_MANAGER, Constants.METHOD_UPDATE_USER_CONSENT, sb.toString());
        } else { // queue the callback while the activity is not visible
            sendCriticalCallback(Constants.UNITY_NATIVE_CALLBACK_MANAGER+ "." + Constants.METHOD_UPDATE_USER_CONSENT, sb.toString());
        }
    }

    public static long getAppLaunchTime() {
        return AppActivity.getAppLaunchTime();
    }

    /**
     * Exact, case-sensitive match against two names; the set is rebuilt on every call.
     */
    public static boolean shouldAddCallBackToQueue(String targetMethod) {
        Set<String> processQueuedCallBacks = new HashSet<>(Arrays
            .asList("pspn.FlutterActionAddCash"));
        processQueuedCallBacks.add("NativeCallbackHandler.UpdateUserConsent");
        return processQueuedCallBacks.contains(targetMethod);
    }

    /**
     * Names arrive joined by '_', so a name containing '_' cannot be removed this way. The -1
     * limit keeps trailing empty pieces, so "a_b_" yields a, b and an empty name. The file is
     * rewritten once, after all removals.
     */
    public static void removeFunctionCallFromQueue(String functionCalls) {
        String[] calls = functionCalls.split("_", -1);
        for (int i = 0; i < calls.length; i ++) {
            WriteableCallBackInfo.removeCallBackFromQueue(calls[i]);
        }
        WriteableCallBackInfo.writeListOfCallBacksToFile();
    }

    /**
     * Sent straight through UnitySendMessage as "true" or "false", without the visibility check or
     * queue used for consent.
     */
    public static void callBackOnRequestPermissionResult(boolean isGranted) {
        String permissionGranted = (isGranted) ? "true" : "false";
        UnityPlayer.UnitySendMessage(Constants.UNITY_NATIVE_CALLBACK_MANAGER,
                "NotificationPermissionCallback",
                permissionGranted);
    }

    /**
     * Sends {"handle":"track","data":filePath} to the same HandleBridgeCall target; a
     * JSONException leaves the object only partly filled.
     */
    public static void syncTrackingToUnity(String filePath) {
        JSONObject bridgeData = new JSONObject();
        try {
            bridgeData.put("handle", "track");
            bridgeData.put("data", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.sendCallbackToUnity(Constants.UNITY_NATIVE_CALLBACK_MANAGER, "HandleBridgeCall", bridgeData.toString());
    }

    /**
     * Returns at once when adRevFix is set. Otherwise the rewrite runs on one worker thread, and
     * shutdown lets that task finish while refusing new ones, so the caller does not wait for it.
     */
    public static void sanitizeData(final Activity mActivity) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("adRevFix", false)) return;
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        GameDataSanitizeRunnableTask gameDataSanitizeRunnableTask = new GameDataSanitizeRunnableTask(mActivity.getBaseContext());
        executorService.execute(gameDataSanitizeRunnableTask);
        executorService.shutdown();
    }

    public static class GameDataSanitizeRunnableTask implements Runnable {

        private final Context _context;

        public GameDataSanitizeRunnableTask(final Context context) {
            this._context = context;
        }

        @Override
        public void run() {
            sanitizeDataExecutable();
        }

        // Copies the game file without the "LastStepFirebaseRev" entry and its quoted value
        private void sanitizeDataExecutable() {
            long p1 = System.nanoTime();
            final String fileName = Constants.GAME_DATA_FILE;
            // Looks in the internal path first, then the external path. If neither holds the file,
            // the task returns before setting the flag, so it runs again at the next launch.
            String filePath = Util.getInternalPath() + '/';
            if(!new File(filePath, fileName).exists()) {
                filePath = Util.getExternalPath();
                if(!new File(filePath, fileName).exists()) {
                    Log.d(Constants.TAG, "No game file found");
                    return;
                }
            }
            final String searchText = "LastStepFirebaseRev";
            // Sliding window over the last 19 characters read, the length of searchText. A
            // character is written only when it leaves the window, so a matched key can be held
            // back.
            final Queue<Character> presentString = new LinkedList<>();
            // Characters read after the key; they are written back only if the entry turns out to
            // be the last member of its object.
            final StringBuilder droppedCharacters = new StringBuilder();
            // After the key, characters are dropped up to and including the '"' that opens the
            // next key: the second '"' after a number, the fourth after a string value, whose own
            // two quotes come between. After that, skipCharacter copies the rest unchanged.
            int quotesToSkip = 2;
            char previousCharacter = 0;
            // Counts matched key characters while searching, then is reset to 0 and reused to
            // count quotes after the key.
            int targetCharacterIndex = 0;
            try {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(filePath + "gameInfo2.dat"));

                FileInputStream fis = new FileInputStream(
                        filePath + fileName);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(isr);
                int nextCharacter;
                char character;
                boolean textFound = false;
                boolean skipCharacter = false;
                while ((nextCharacter = reader.read()) != -1) {
                    character = (char) nextCharacter;

                    // The first 19 characters only fill the window; a file shorter than that is
                    // written whole by the flush after the loop.
                    if (presentString.size() < searchText.length()) {
                        presentString.add(character);
                    } else {
                        // Once skipping starts, every remaining character is copied unchanged, so
                        // only the first occurrence of the key is handled.
                        if (skipCharacter) {
                            bufferedWriter.write(character);
                            continue;
                        }
                        if (!textFound) {
                            presentString.add(character);
                            // Progress advances on each character that matches the next key
                            // character and drops to 0 on any other.
                            if (character == searchText.charAt(targetCharacterIndex++)) {
                                if (searchText.length() == targetCharacterIndex) {
                                    targetCharacterIndex = 0;
                                    textFound = true;
                                }
                            } else {
                                targetCharacterIndex = 0;
                            }
                            // When the key completes, the 19 characters left in the window are the
                            // key itself. They are written only if the entry is kept, see below.
                            bufferedWriter.write(presentString.remove());
                        } else {
                            // A '}' while counting means no next key follows. The exception is
                            // quotesToSkip 4 with one value quote seen, where the '}' lies inside
                            // the string value and is dropped like other value text. For example,
                            // {"LastStepFirebaseRev":5} comes out unchanged.
                            if (character == '}' && !(quotesToSkip == 4 && targetCharacterIndex == 2)) {
                                // The entry is the last member of its object, so no next key
                                // follows; the entry is written back whole.
                                while (!presentString.isEmpty()) {
                                    bufferedWriter.write(presentString.remove());
                                }
                                bufferedWriter.write(droppedCharacters.toString());
                                bufferedWriter.write(character);
                                skipCharacter = true;
                                continue;
                            }
                            // Example: in {"a":1,"LastStepFirebaseRev":12,"n":3}, the dropped text
                            // is the quote, colon, 12, comma and the quote before n. The quote
                            // written before the key then opens n, giving {"a":1,"n":3}.
                            droppedCharacters.append(character);
                            if (character == '"') {
                                // A quote right after ':' opens a string value; its two quotes
                                // raise the target from 2 to 4.
                                if (previousCharacter == ':') quotesToSkip += 2;
                                targetCharacterIndex++;
                                if (targetCharacterIndex == quotesToSkip) {
                                    skipCharacter = true;
                                }
                            }
                            previousCharacter = character;
                        }
                    }
                }
                // Only when the key never matched does the window still hold unwritten input;
                // after a match the window's 19 characters are the key and are left out.
                if (!textFound) {
                    while(!presentString.isEmpty()) {
                        bufferedWriter.write(presentString.remove());
                    }
                }

                reader.close();
                bufferedWriter.close();

                // Replaces the original by deleting it and renaming gameInfo2.dat into its place
                // in the same directory.
                File source = new File(filePath + "gameInfo2.dat");
                File destination = new File(filePath + Constants.GAME_DATA_FILE);

                destination.delete();
                source.renameTo(destination);
                long p2 = System.nanoTime();
                Log.e(Constants.TAG, "Data fix Elapsed time " + (p2 - p1));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after the try, so the flag is set even when the copy threw, and the task is not
            // retried.
            SharedPreferences.Editor sharedPreferencesEditor = _context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit();
            sharedPreferencesEditor.putBoolean("adRevFix", true);
            sharedPreferencesEditor.apply();
        }
    }

    /**
     * Shows, through the alarm receiver, a notification that opens the game after an Ignite
     * update installed a new build.
     */
    public static void setupLocalBuildUpdateNotification(Context context) {
        try {
            JSONObject data = new JSONObject();
            data.put("notifTitle", Constants.C_GENERIC.get(0).first);
            data.put("notifText", Constants.C_GENERIC.get(0).second);
            data.put("trackO", "dt_update");
            JSONObject info = new JSONObject();
            info.put("data", data.toString());
            // An explicit broadcast: the action plus setClass deliver it to the
            // NotificationManager receiver class. The info extra holds {"data": ...} with the
            // inner object stored as a JSON string, under the same literal key as NOTIF_DATA_KEY.
            Intent intent = new Intent(Constants.GAME_INTENT);
            intent.setClass(context, in.mellavo.NotificationPackage.NotificationManager.class);
            intent.putExtra("info", info.toString());
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GrantMopubConsent() {}

    public static void RevokeMopubConsent() {}

    public static void processResponse(String type, String url, String content, String resHeader) {
    }

    public static void processError(String type, String msg, String resHeader, String responseCode) {
    }
}
