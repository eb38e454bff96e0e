/*
 * Handles the Dart method calls shared by two channels: the main channel, as its fallback, and the
 * popup channel. Each known name reads its arguments, calls into PSPNGameSpecific, GameSpecific,
 * PSUtil or XPromoIgniteHandler, answers through result and returns true. An unknown name gets no
 * reply here and returns false, leaving the caller to send notImplemented.
 */
package in.mellavo.common.flutter;

import in.mellavo.GameSpecific;
import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;
import in.mellavo.pspn.XPromoIgniteHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class PSPNFlutterBridge {

    private static final String CLASS_NAME = "PspnFlutterBridge";

    /**
     * The return value only reports whether the name matched; exceptions thrown inside a case are
     * not caught here.
     */
    static public boolean handleDartCall(MethodCall call, MethodChannel.Result result) {
        boolean success = true;
        switch (call.method) {
            case "gettingSharedData": {
                String androidBundleIds = call.argument("androidBundleIds");
                String androidGameIds = call.argument("androidGameIds");

                PSPNGameSpecific.gettingSharedData(androidBundleIds, androidGameIds);
                result.success(null);
                break;
            }
            case "shareDataBetweenGames": {
                String allGamesData = call.argument("allGamesData");
                String crossGameProgress = call.argument("crossGameProgress");

                PSPNGameSpecific.shareDataBetweenGames(allGamesData, crossGameProgress);
                result.success(null);
                break;
            }
            case "onPspnModuleInteracted": {
                String method = call.argument("method");
                String args = call.argument("args");

                // Forwards a named module event from Dart to the game's callback, tagged with this
                // class's name.
                GameSpecific.sendCallBack(CLASS_NAME, method, args);
                result.success(null);
                break;
            }
            case "areAnyOfTheAppsAvailable": {
                String listOfApps = call.argument("listOfApps");

                // listOfApps is passed through as one string, and the answer is a single boolean.
                boolean isInstalled = PSPNGameSpecific.areAnyOfTheAppsAvailable(listOfApps);
                result.success(isInstalled);
                break;
            }
            case "getInstalledApps": {
                String bundleIdsString = call.argument("bundleIds");
                String gameIdsString = call.argument("gameIds");

                // bundleIds and gameIds are parallel comma-separated lists, and gameIds needs at
                // least as many entries. Example: a,b,c with 1,2,3, where only b is installed,
                // gives [2]. The -1 limit keeps trailing empty entries so positions stay aligned.
                String[] bundleIds = bundleIdsString.split(",", -1);
                String[] gameIds = gameIdsString.split(",", -1);
                List<String> gameIdsList = new ArrayList<>();

                for (int i = 0; i < bundleIds.length; i++) {
                    if (PSUtil.isAppInstalled(bundleIds[i])) {
                        gameIdsList.add(gameIds[i]);
                    }
                }

                result.success(gameIdsList);

                break;
            }
            case "launchAnotherApp": {
                String bundleId = call.argument("bundleId");
                PSUtil.launchAnotherGame(bundleId);
                result.success(null);
                break;
            }
            case "launchUrl": {
                String url = call.argument("url");
                PSUtil.openUrl(url);
                result.success(null);
                break;
            }
            case "xPromoDTIS": {
                // XPromoIgniteHandler receives result and answers on its own.
                XPromoIgniteHandler.handleDartCall(call, result);
                break;
            }
            case "updateQuestNotifs": {
                // Boxed types, because an absent argument arrives as null and is passed on as
                // null.
                Integer dailyQuestUnlockTime = call.argument("dailyQuestUnlockTime");
                Boolean shouldShowDailyQuestNotif = call.argument("shouldShowDailyQuestNotif");
                Boolean isDailyQuestCompleted = call.argument("isDailyQuestCompleted");
                PSPNGameSpecific.saveNotifData(dailyQuestUnlockTime, shouldShowDailyQuestNotif, isDailyQuestCompleted);
                result.success(null);
                break;
            }
            default:
                success = false;
                break;
        }
        return success;
    }
}
