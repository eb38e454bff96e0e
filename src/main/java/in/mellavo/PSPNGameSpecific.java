/*
 * Static entry points the game engine calls for quest, cross-promotion, storage and Flutter
 * features. Each method forwards to a helper in another class and keeps no state of its own. The
 * two lifecycle hooks build small route/action/controller JSON messages and push them to the
 * Flutter module; pausing sends a save message before a share message. The storage methods read
 * the context held by Util, so Util needs a context before loadFromLocalStorage or
 * saveToLocalStorage runs. setContext here only feeds Track.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.Quests;
import in.mellavo.pspn.XPromoUtil;

import org.json.JSONObject;

public class PSPNGameSpecific {
    public static final String TAG = "TileEmpire";
    /**
     * Used as the Unity receiver object name for every callback sent through sendJSCallBack.
     */
    private static final String CLASS_NAME="Quests";

    public static final int GAME_ID = 33;

    public static final String QUESTS_DATA = "tilescapes_quests.json";
    public static final String QUESTS_COME_BACK_NOTIF = "xpromo_notif_tilescapes_quests.json";
    public static final String QUESTS_NOTIF_DATA = "notif_tilescapes_quests.json";


    public static void setContext(Context c) {
        Track.setContext(c);
    }

    /**
     * The gameObject argument goes into the method-name slot, so Unity calls the method named by
     * gameObject on the object named by CLASS_NAME, with json as its single string argument.
     */
    public static void sendJSCallBack(String gameObject, String json){
        Util.sendCallbackToUnity(CLASS_NAME,gameObject,json);
    }

    public static void saveFileAs(String filename, byte[] filedata) {
        Util.saveFileAs(filename, filedata);
    }

    public static void showMessage(String msg) {
        Util.showMessage(msg);
    }

    public static void logException(Exception ex) {
        Analytics.logException(ex);
    }

    public static void gettingSharedData(String json, String appName) {
        XPromoUtil.gettingSharedData(json, appName);
    }

    public static void shareDataBetweenGames(String json, String appName) {
        XPromoUtil.shareDataBetweenGames(json, appName);
    }

    public static void saveNotifData(int hr, boolean hadClicked, boolean questWon) {
        Quests.saveNotifData(hr, hadClicked, questWon);
    }

    public static void sendDataToFlutterModule(String json, boolean clearHistory) {
        FlutterBridge.sendDataToFlutterModule(json, clearHistory);
    }

    public static void sendDataToFlutterModule(String json, boolean clearHistory, boolean isEngineReady) {
        FlutterBridge.sendDataToFlutterModule(json, clearHistory, isEngineReady);
    }

    public static long getCurrentServerTime() {
        return PSUtil.getCurrentTimestamp();
    }

    public static boolean areAnyOfTheAppsAvailable(String apps) {
        return XPromoUtil.areAnyOfTheAppsInstalled(apps);
    }

    public static void onAppResume() {
        // A failing put is swallowed, so the message is still sent with whatever keys were set
        // before the failure.
        JSONObject obj = new JSONObject();
        try {
            obj.put("route", "pspn");
            obj.put("action", "gettingSharedData");
            obj.put("controller", "quests");
        } catch (Exception e) {
        }
        // The trailing false is the isEngineReady flag of the three-argument overload; both
        // lifecycle hooks pass false for both flags.
        FlutterBridge.sendDataToFlutterModule(obj.toString(), false, false);
    }

    public static void onAppPause() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("route", "pspn");
            obj.put("action", "saveProgress");
            obj.put("controller", "quests");
        } catch (Exception e) {
        }
        // The saveProgress message goes out before the shareDataBetweenGames message built below.
        FlutterBridge.sendDataToFlutterModule(obj.toString(), false, false);

        JSONObject obj1 = new JSONObject();
        try {
            obj1.put("route", "pspn");
            obj1.put("action", "shareDataBetweenGames");
            obj1.put("controller", "quests");
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(obj1.toString(), false, false);
    }

    public static String loadFromLocalStorage(String filename) {
        // Reads through Util's shared context, which file methods elsewhere may have replaced
        // since it was first set.
        return GameSpecific.loadFromLocalStorage(Util.getContext(), filename, false);
    }

    public static boolean saveToLocalStorage(String filename, String data) {
        // The arguments are passed in the (context, data, filename) order that GameSpecific takes,
        // and true is returned whatever the save does.
        GameSpecific.saveToLocalStorage(Util.getContext(), data, filename, false);
        return true;
    }


}
