/*
 * Keeps the support contact name and email chosen by the player in a lazily created singleton. The
 * pair is persisted as one text record in local storage and reloaded on every get call. The record
 * has the form "cn:<name>,ce:<email>,", written by getEncodedString and parsed by load.
 * openHelpCenter merges the stored values with caller defaults, saves the defaults the first time,
 * and hands a compact JSON payload to the Flutter module; sendEmail opens a mail app through Util
 * instead. setContext must run before get, or get throws.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

public class UserSupport {
    public static final String FILENAME = "UserSupport.dat";
    private static final String TAG = "TileEmpire";
    private static final String KEY_CHOSEN_NAME = "cn";
    private static final String KEY_CHOSEN_EMAIL = "ce";

    /**
     * Shared by every call; Util.init sets it to the current activity.
     */
    private static Context context;
    private static UserSupport userInfo;

    private String chosenName = "";
    private String chosenEmail = "";

    private UserSupport() {

    }

    /**
     * Reloads from storage on every call. When the file is empty or does not split into two parts,
     * the fields keep their previous in-memory values.
     */
    public static UserSupport get() throws Exception {
        if (context == null)
            throw new Exception("User context must be initialized before asking for userInfo object.");

        if (userInfo == null) {
            userInfo = new UserSupport();
        }

        userInfo.load();

        return userInfo;
    }

    public static void setContext(Context c) {
        context = c;
    }

    private void load() {
        try {
            String data = GameSpecific.loadFromLocalStorage(context, FILENAME, false);
            
            if (data.isEmpty()) {
                Log.e(TAG, "no data in support user info file");
                return;
            }

            // Splits at the comma before "ce:" and at the final comma, and Java drops the trailing
            // empty piece. So "cn:A,B,ce:e," yields "cn:A,B" and "ce:e".
            String[] parts = data.split(",(?=" + KEY_CHOSEN_EMAIL + ":)|,$");
            // A record without both parts leaves both fields unchanged.
            if (parts.length < 2)
                return;

            for (int i = 0;i < parts.length; i++) {
                // Only the first ':' separates key and value, so a value may contain ':'. The record
                // is split only at the ',' before the email key and at the final ',', so the name may
                // contain ','.
                String[] pairs = parts[i].split(":", 2);
                if (pairs.length == 2) {
                    if (pairs[0].equals(KEY_CHOSEN_NAME)) {
                        chosenName = pairs[1];
                    } else if (pairs[0].equals(KEY_CHOSEN_EMAIL)) {
                        chosenEmail = pairs[1];
                    } 
                }
            }
        } catch (Exception e) {
            // Any failure while reading or parsing is reported to Crashlytics and leaves the
            // fields as they were.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "No data for support user info yet.");

            e.printStackTrace();
        }
    }

    /**
     * Reads the singleton, so userInfo must already exist; updateNameEmail creates it first.
     * Output such as "cn:A,ce:e," is exactly the shape load splits back into two pairs.
     */
    private static String getEncodedString() {
        StringBuilder str = new StringBuilder();

        str.append(KEY_CHOSEN_NAME).append(":").append(userInfo.chosenName);
        str.append(",");

        str.append(KEY_CHOSEN_EMAIL).append(":").append(userInfo.chosenEmail);
        str.append(",");
        
        return str.toString();
    }

    public static void updateNameEmail(String nm, String em) {
        if (userInfo == null)
            userInfo = new UserSupport();

        userInfo.chosenName = nm;
        userInfo.chosenEmail = em;

        // Saved asynchronously with a null listener, so the caller is not told when or whether the
        // write completes.
        GameSpecific.saveToLocalStorageAsync(context, getEncodedString(), FILENAME, false, null);
    }

    public String getChosenName() {
        return this.chosenName;
    }

    public String getChosenEmail() {
        return this.chosenEmail;
    }

    public static void openHelpCenter(String from, String reason, String topic, String providerId, String def_name, String def_email, boolean pushEnabled, String issue, String version, String country, String os, String lang, String deviceId, String gameInfo, String createdAt, String pData) {
        String chosenName = "", chosenEmail = "";

        try {
            // get throws when no context is set; the name then stays empty and the defaults below
            // are used.
            UserSupport ui = UserSupport.get();

            chosenName = ui.getChosenName();
            chosenEmail = ui.getChosenEmail();
        } catch (Exception e) {
            chosenEmail = "";
        }

        // An empty stored name replaces both name and email with the defaults and persists them,
        // so later calls find and reuse them.
        if (chosenName.isEmpty()) {
            chosenName = def_name;
            chosenEmail = def_email;
            
            UserSupport.updateNameEmail(chosenName, chosenEmail);
        }

        // Push-permission flag, sent as "1" when enabled and "0" otherwise.
        String pnp = "0";
        if (pushEnabled) {
            pnp = "1";
        }

        JSONObject infoObj = new JSONObject();
        try {
            System.out.print("help bot infoObj is" + infoObj.toString());
            infoObj.put("route", from);
            infoObj.put("theme", "purple");
            infoObj.put("r", reason);
            infoObj.put("tr", topic); 
            infoObj.put("pi", providerId); 
            infoObj.put("g", "" + Constants.GAME_ID); 
            infoObj.put("c", "0");
            infoObj.put("v", version); 
            infoObj.put("o", os); 
            infoObj.put("a", deviceId);
            infoObj.put("cc", country);
            infoObj.put("pnp", pnp);
            infoObj.put("m", lang); 
            infoObj.put("cn", chosenName); 
            infoObj.put("ce", chosenEmail);
            infoObj.put("issue", issue);
            infoObj.put("gi", gameInfo);
            infoObj.put("email", def_email);
            infoObj.put("t", "");
            infoObj.put("createdAt",createdAt);
            infoObj.put("p", pData);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // true is the clearHistory flag. If a put threw, the failure was recorded and the payload
        // still goes out with the keys set before it.
        FlutterBridge.sendDataToFlutterModule(infoObj.toString(), true);
    }


    public static void sendEmail(String userTrackId, String userSyncId) {
        Util.contactUs(userTrackId, userSyncId);
    }
}
