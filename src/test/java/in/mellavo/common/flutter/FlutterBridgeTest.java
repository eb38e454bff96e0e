/*
 * Exercises the Flutter bridge from the Dart side under Robolectric. Messages that Java sends on
 * the message channel are collected in dartGot by a listener. Method calls are made as if from
 * Dart, and whatever their MethodChannel.Result receives is turned into a plain value to assert
 * on. launchWithDart has to run before a test reads FlutterBridge.flutterEngine, and each call
 * waits for the main looper so that replies and messages posted there have arrived. The tests
 * cover the order of the first message, opening the help centre, the Java handlers for Dart calls,
 * files written for shared data and quest notifications, cross-promo ads, and an install flow
 * reported to a separate popup engine.
 */
package in.mellavo.common.flutter;

import static in.mellavo.TestSupport.idle;
import static in.mellavo.TestSupport.idleFor;
import static in.mellavo.TestSupport.launch;
import static in.mellavo.TestSupport.printed;
import static in.mellavo.TestSupport.readInternal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import in.mellavo.AppActivity;
import in.mellavo.UserSupport;
import in.mellavo.common.PSDTIgniteSdkWrapper;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.pspn.Quests;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class FlutterBridgeTest {
    private static final String MESSAGES = "in.mellavo.flutter.message";
    private static final String METHODS = "in.mellavo.flutter.method";
    /**
     * Raw JSON strings in the order Dart received them.
     */
    private final List<String> dartGot = new ArrayList<>();

    /** AppActivity as Unity starts it, and Dart listening on the engine FlutterBridge set up for it. */
    private ActivityController<AppActivity> launchWithDart() {
        ActivityController<AppActivity> player = launch();
        // Runs the main looper 1600 ms forward so the delayed launch work has run before the
        // listener is attached to the engine.
        idleFor(1600);
        FlutterBridge.flutterEngine.getDartExecutor().setDartListener(MESSAGES, message -> dartGot.add((String) message));
        return player;
    }

    /** Dart's side of a method call: the answer that comes back, or "notImplemented". */
    private static Object callFromDart(DartExecutor dart, String channel, String method, Map<String, Object> args) {
        // A one-element array because the anonymous Result can only write through an effectively
        // final local. If the handler never answers, the value stays null, which looks the same as
        // success(null).
        Object[] answer = new Object[1];
        dart.invokeFromDart(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            // An error becomes "error <code>", so a failed assertEquals shows the code.
            public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        idle();
        return answer[0];
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads alternating key/value pairs. Keys must be Strings or a ClassCastException is
        // thrown, and an odd-length array throws ArrayIndexOutOfBoundsException on its last key.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void configGoesFirstAndTheHelpCentreOpensOnTheCurrentEngine() throws Exception {
        ActivityController<AppActivity> player = launchWithDart();
        idleFor(2000);
        // Before anything else, the first message Dart gets has the "config" route.
        assertEquals("config", new JSONObject(dartGot.get(0)).getString("route"));

        UserSupport.openHelpCenter("help", "r", "t", "p", "Ann", "ann@mail.example", true, "", "1.0", "us", "15", "en", "d1", "", "", "");
        // Robolectric does not start the activity itself, so the test reads the recorded intent
        // and builds FlutterViewActivity from it. Creating that activity sends the help route
        // along with the email passed in.
        Intent screen = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(FlutterViewActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(FlutterViewActivity.class, screen).create();
        idle();
        assertTrue(dartGot.toString(), dartGot.stream().anyMatch(m -> m.contains("\"route\":\"help\"") && m.contains("\"email\":\"ann@mail.example\"")));
    }

    @Test
    public void anEngineSetUpAgainWhileTheQueueIsSentGetsTheConfig() throws Exception {
        ActivityController<AppActivity> player = launchWithDart();
        // Calling setActivity again sets up the engine anew, so the listener is attached again and
        // earlier messages are cleared. After 8000 ms, the new engine's first message must still
        // be config.
        FlutterBridge.setActivity(player.get());
        FlutterBridge.flutterEngine.getDartExecutor().setDartListener(MESSAGES, message -> dartGot.add((String) message));
        dartGot.clear();
        idleFor(8000);
        assertEquals("config", new JSONObject(dartGot.get(0)).getString("route"));
    }

    @Test
    public void dartCallsAreAnsweredByTheJavaHandlers() throws Exception {
        launchWithDart();
        DartExecutor dart = FlutterBridge.flutterEngine.getDartExecutor();
        // An unknown experiment name is answered with the string "0", not a number.
        assertEquals("0", callFromDart(dart, METHODS, "experiment", args("name", "unknown")));
        assertEquals(null, callFromDart(dart, METHODS, "showNativeToast", args("msg", "Saved!")));
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, callFromDart(dart, METHODS, "updateNameEmail", args("name", "Bo", "email", "bo@mail.example")));
        // The name and email are written later: idling the looper, a real sleep for work running
        // on another thread, then idling again gives the write time to finish.
        idleFor(500);
        Thread.sleep(300);
        idle();
        // The file stores the values as "cn:<name>,ce:<email>,".
        assertTrue(readInternal(UserSupport.FILENAME).contains("cn:Bo,ce:bo@mail.example,"));
        // All arguments are strings. Unity receives the opt-out flag and the reason joined by "$".
        assertEquals(true, callFromDart(dart, METHODS, "mopub", args("a", "updateMopubConsentStatus", "optedOut", "true", "optReason", "settings")));
        assertTrue(printed().contains("UnitySendMessage NativeCallbackHandler.UpdateUserConsent true$settings"));
        assertEquals(1, callFromDart(dart, METHODS, "data_privacy", args("cpra", "{}")));
        assertTrue(printed().contains("{\"handle\":\"SendDataToCCPAv3\""));
        assertEquals(true, callFromDart(dart, METHODS, "areAnyOfTheAppsAvailable", args("listOfApps", "in.mellavo")));
        // Of the two bundle ids, only "33" comes back, the game id listed first next to
        // in.mellavo.
        assertEquals(new ArrayList<>(List.of("33")), callFromDart(dart, METHODS, "getInstalledApps", args("bundleIds", "in.mellavo,in.mellavo.wordtrip", "gameIds", "33,9")));
        // A method with no handler is answered with notImplemented.
        assertEquals("notImplemented", callFromDart(dart, METHODS, "noSuchCall", args()));
    }

    @Test
    public void sharedDataAndQuestNotificationsAreKept() throws Exception {
        launchWithDart();
        DartExecutor dart = FlutterBridge.flutterEngine.getDartExecutor();
        callFromDart(dart, METHODS, "shareDataBetweenGames", args("allGamesData", "{\"33\":4}", "crossGameProgress", "{\"stars\":9}"));
        callFromDart(dart, METHODS, "gettingSharedData", args("androidBundleIds", "in.mellavo", "androidGameIds", "33"));
        // The shared data reaches Dart only after the looper has run 3000 ms forward.
        idleFor(3000);
        // findFirst().get() throws NoSuchElementException if no message mentions sharedData.
        JSONObject shared = new JSONObject(dartGot.stream().filter(m -> m.contains("sharedData")).findFirst().get());
        assertEquals("{\"33\":4}", shared.getString("allGamesData"));
        assertEquals("{\"stars\":9}", shared.getString("crossGameProgress"));

        callFromDart(dart, METHODS, "updateQuestNotifs", args("dailyQuestUnlockTime", 3600, "shouldShowDailyQuestNotif", true, "isDailyQuestCompleted", false));
        // The quest fields are saved as JSON in the QUESTS_NOTIF_DATA file, with their types kept:
        // an int and a boolean.
        JSONObject quest = new JSONObject(readInternal(in.mellavo.PSPNGameSpecific.QUESTS_NOTIF_DATA));
        assertEquals(3600, quest.getInt("dailyQuestUnlockTime"));
        assertTrue(quest.getBoolean("shouldShowDailyQuestNotif"));
    }

    @Test
    public void crossPromoNotificationTextsAreTheLastSaved() throws Exception {
        // Quests is used directly here, with no Dart engine involved.
        Quests.setContext(launch().get());
        Quests.saveNotifData(3600, true, false);
        Quests.saveXpromoNotifData("{\"xpromoNotifs\":{\"notifString\":[\"Play A\",\"Play B\"]}}");
        // The type picks an entry by index, so type 1 gives "Play B", the second string.
        assertEquals("Play B", Quests.get().getNotifStringForType(1));
        // A new save replaces the whole list. After it, type 0 gives "Play C" and type 1 is past
        // the end, which yields an empty string.
        Quests.saveXpromoNotifData("{\"xpromoNotifs\":{\"notifString\":[\"Play C\"]}}");
        assertEquals("Play C", Quests.get().getNotifStringForType(0));
        assertEquals("", Quests.get().getNotifStringForType(1));
    }

    @Test
    public void crossPromoAdsInitialiseAndTheRewardReachesUnity() {
        launchWithDart();
        PSXpromoAds.initialisePSXpromoAds(false, false, "ad-1");
        idle();
        assertTrue(dartGot.toString(), dartGot.stream().anyMatch(m -> m.contains("\"route\":\"PSXpromoAds\"") && m.contains("\"action\":\"init\"")));
        // "%7B%7D" is a percent-encoded "{}". The reward arrives at Unity wrapped in a PSXpromoAds
        // bridge call.
        callFromDart(FlutterBridge.flutterEngine.getDartExecutor(), METHODS, "PSXpromoAds", args("method", "grantVideoReward", "args", "%7B%7D"));
        assertTrue(printed(), printed().contains("HandleBridgeCall {\"handle\":\"PSXpromoAds\",\"data\":{\"handle\":\"grantVideoReward\"}}"));
    }

    @Test
    public void igniteInstallReportsEachPhaseToThePopup() throws Exception {
        ActivityController<AppActivity> player = launchWithDart();
        // The wrapper is created before any xPromoDTIS call, so connectionStatus can answer true.
        PSDTIgniteSdkWrapper.onCreate(player.get());
        idle();
        DartExecutor dart = FlutterBridge.flutterEngine.getDartExecutor();
        assertEquals(true, callFromDart(dart, METHODS, "xPromoDTIS", args("method", "connectionStatus", "args", "")));
        assertTrue(((String) callFromDart(dart, METHODS, "xPromoDTIS", args("method", "packagesAvailable", "args", ""))).contains("in.mellavo.wordtrip"));

        callFromDart(dart, METHODS, "xPromoDTIS", args("method", "initModalView", "args", "prod,5"));
        List<String> popupGot = new ArrayList<>();
        // The popup runs on its own engine, looked up in FlutterEngineCache by id. Its updates
        // come on a separate message channel, so they are collected in their own list.
        DartExecutor popup = FlutterEngineCache.getInstance().get(FlutterPopupBridge.FLUTTER_POPUP_ENGINE_ID).getDartExecutor();
        popup.setDartListener("in.mellavo.flutter.popup.message", message -> popupGot.add((String) message));
        // The popup reports initStatus before startInstall is called.
        callFromDart(popup, "in.mellavo.flutter.popup.method", "xPromoDTIS", args("method", "initStatus", "args", "1"));
        // The "50" among the arguments comes back to the popup as progress 50 in its phase 0
        // update.
        callFromDart(dart, METHODS, "xPromoDTIS", args("method", "startInstall", "args", "in.mellavo.wordtrip,shop,50,true,true"));
        idleFor(1000);
        String updates = popupGot.toString();
        assertTrue(updates, updates.contains("\"action\":\"view\""));
        assertTrue(updates, updates.contains("\"phase\":0,\"progress\":50"));
        assertTrue(updates, updates.contains("\"phase\":2"));
        // Within the 1000 ms of idling, phase 2 arrives but phase 3 does not.
        assertFalse(updates, updates.contains("\"phase\":3"));
    }
}
