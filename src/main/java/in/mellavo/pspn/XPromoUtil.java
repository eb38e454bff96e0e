package in.mellavo.pspn;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

/**
 * Cross-promotion data shared between the studio's games: this game's row in PSShareData.db,
 * written by shareDataBetweenGames and sent back to the quests module by gettingSharedData.
 */
public class XPromoUtil {
    private static Activity activity;
    private static DBHelper dbHelper;

    public static void setActivity(Activity mainActivity) {
        activity = mainActivity;
        dbHelper = new DBHelper(mainActivity);
    }

    /**
     * Stores both blobs with the current time as the last update.
     */
    public static void shareDataBetweenGames(String allGamesData, String crossGameProgress) {
        dbHelper.insertContact(allGamesData, PSUtil.getCurrentTimestamp(), crossGameProgress);
    }

    /**
     * Sends the stored row, with the ids of the listed games that are installed, to the quests
     * module. An empty row is sent as empty strings.
     */
    public static void gettingSharedData(String bundleIds, String gameIds) {
        JSONObject obj = new JSONObject();
        try (Cursor cursor = dbHelper.getData(PSPNGameSpecific.GAME_ID)) {
            obj.put("route", "pspn");
            obj.put("controller", "quests");
            obj.put("action", "sharedData");
            obj.put(XPromoConstants.GAME_ID_AS_STRING, "" + PSPNGameSpecific.GAME_ID);
            obj.put("installed", installedGameIds(bundleIds, gameIds));
            boolean hasRow = cursor.moveToFirst();
            obj.put(XPromoConstants.ALL_GAMES_DATA, hasRow ? cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA)) : "");
            obj.put(XPromoConstants.CROSS_GAME_PROGRESS, hasRow ? cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.CONTACTS_CROSS_GAME_PROGRESS)) : "");
            obj.put(XPromoConstants.LAST_UPDATE, hasRow ? cursor.getLong(cursor.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_LAST_UPDATE)) : 0);
        } catch (Exception e) {
            Log.e(PSPNGameSpecific.TAG, "Could not read shared data", e);
            return;
        }
        FlutterBridge.sendDataToFlutterModule(obj.toString(), false, true);
    }

    private static String installedGameIds(String bundleIds, String gameIds) {
        if (bundleIds == null || gameIds == null) return "";
        String[] bundles = bundleIds.split(",", -1);
        String[] games = gameIds.split(",", -1);
        StringBuilder installed = new StringBuilder();
        for (int i = 0; i < bundles.length && i < games.length; i++) {
            if (PSUtil.isAppInstalled(bundles[i])) {
                if (installed.length() > 0) installed.append(',');
                installed.append(games[i]);
            }
        }
        return installed.toString();
    }

    /**
     * apps is a comma-separated list of package names.
     */
    public static boolean areAnyOfTheAppsInstalled(String apps) {
        if (apps == null) return false;
        for (String app : apps.split(",")) {
            if (!app.trim().isEmpty() && PSUtil.isAppInstalled(app.trim())) return true;
        }
        return false;
    }
}
