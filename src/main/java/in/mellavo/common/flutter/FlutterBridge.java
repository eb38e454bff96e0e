/*
 * Connects the Android side to one cached FlutterEngine. setActivity creates and runs the engine,
 * then initializeChannels opens two channels: a string message channel that carries JSON to Dart,
 * and a method channel whose handler answers Dart calls and passes names it does not know to
 * PSPNFlutterBridge. Outgoing data either goes over the message channel on the UI thread or, when
 * flagged as an activity, opens FlutterViewActivity, which forwards the same string once attached.
 * Sends made before the channels exist are dropped unless the caller asks to wait; waiting sends
 * sit in criticalQueue and are released one per second after initialization, led by a config
 * message. The static shouldShowBanner flag carries the banner choice from a send to the
 * FlutterViewActivity it opens.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.Log;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.UserSupport;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSPrivacy;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Track;
import in.mellavo.common.User;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FlutterBridge {
    /**
     * Key under which setActivity caches the engine and from which initializeChannels reads it
     * back, so it must name the same engine as flutterEngine.
     */
    static final String FLUTTER_ENGINE_ID = "ps_flutter_engine";
    public static final String TAG = "FlutterBridge";
    /**
     * These names must equal the channel names used on the Dart side for the two ends to meet.
     */
    private static final String FLUTTER_MESSAGE_CHANNEL = "in.mellavo.flutter.message";
    private static final String FLUTTER_METHOD_CHANNEL = "in.mellavo.flutter.method";

    /**
     * Set in initializeChannels and cleared when setActivity brings a new engine; it gates whether
     * messages are sent, queued or dropped.
     */
    private static Boolean _channelsInitialized = false;

    /**
     * Both channels are rebuilt on each new engine and are null until initializeChannels runs,
     * which is why every send checks _channelsInitialized first.
     */
    private static BasicMessageChannel<String> _messageChannel;
    private static MethodChannel _methodChannel;

    // some data may get sent to flutter even before these channels are initialized.
    // to keep it from getting lost, the critical Queue stores those calls and activity pushes until the channels are initialized,
    // Once channels are successfully initialized, these data get pushed to flutter

    private static ArrayList<FlutterCriticalQueue> criticalQueue = null;
    /**
     * Holds the running drain timer so that a later processCriticalQueue can cancel it before
     * starting its own.
     */
    private static CountDownTimer criticalQueueTimer;

    /**
     * Public so FlutterViewActivity can hand this same engine to its view; each setActivity
     * destroys the old one and replaces it.
     */
    public static FlutterEngine flutterEngine;
    /**
     * Used to post channel sends to the UI thread and as the context that starts
     * FlutterViewActivity; FlutterPopupBridge relies on it as well.
     */
    public static Activity activity;
    /**
     * Read by FlutterViewActivity.onCreate through getShouldShowBanner, so it must hold the right
     * value by the time the started activity is created.
     */
    private static boolean shouldShowBanner = false;
    /**
     * False only while the four-argument sendDataToFlutterModule runs, so the activity send it
     * makes does not clear the banner choice it just set.
     */
    private static boolean shouldResetBannerStatus = true;

    private static boolean flutterBannerPositionTop = false;

    /**
     * Must be called before any send. A repeat call replaces flutterEngine and the cache entry,
     * and the channels are built again on the new engine.
     */
    public static void setActivity(Activity activity){
        Log.i(TAG, "flutter - engine is initialized from Java");
        FlutterBridge.activity = activity;

        // Destroying the old engine first keeps two engines from running; the channels built on it
        // go with it, hence the reset of _channelsInitialized below.
        if (flutterEngine != null) flutterEngine.destroy();
        flutterEngine = new FlutterEngine(FlutterBridge.activity);
        // Runs Dart's default entry point right away, so the Dart side is already running before
        // any view shows it.
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID, flutterEngine);
        // Reset before the call so initializeChannels does not return early and builds fresh
        // channels on the new engine.
        _channelsInitialized = false;
        initializeChannels();
    }

    public static void sendDataToFlutterModule(String params, boolean isActivity){
        // Any activity send turns the banner off unless a four-argument call is in progress.
        if (shouldResetBannerStatus && isActivity){
            shouldShowBanner = false;
        }
        // Without channels the message is lost; callers that cannot lose data use the overload
        // that queues.
        if (!_channelsInitialized){
            Log.i(TAG, "Channels not yet initialized. Message not sent. Message=" + params);
            return;
        }
        if (isActivity){
            // The params travel through FlutterViewActivity, which sends them over the message
            // channel from configureFlutterEngine once the engine is attached.
            FlutterViewActivity.startActivity(activity, params);
        } else {
            // Platform channel sends must happen on the main thread, so the send is posted there.
            activity.runOnUiThread(() -> _messageChannel.send(params));
        }
    }

    public static void sendDataToFlutterModule(String params, boolean isActivity, boolean shouldWaitUntilChannelsInitialized){
        if (shouldResetBannerStatus && isActivity){
            shouldShowBanner = false;
        }
        // Queued entries go to the end, keeping call order, and processCriticalQueue sends them
        // later; with the flag off this behaves like the two-argument form.
        if (shouldWaitUntilChannelsInitialized && !_channelsInitialized){
            addToCriticalQueue(params, isActivity, false);
            return;
        }
        sendDataToFlutterModule(params, isActivity);
    }

    public static void sendDataToFlutterModule(String params, boolean isActivity, boolean shouldWaitUntilChannelsInitialized, boolean shouldShowBannerTriggeringModule){
        // Example: passing true sets shouldShowBanner to true, and with the reset turned off the
        // inner activity send keeps it; if the send is queued, the entry records showBanner true.
        // The flag is not cleared afterwards, so FlutterViewActivity.onCreate still reads true
        // until the next activity send.
        shouldShowBanner = shouldShowBannerTriggeringModule;
        shouldResetBannerStatus = false;
        sendDataToFlutterModule(params, isActivity, shouldWaitUntilChannelsInitialized);
        shouldResetBannerStatus = true;
    }

    /**
     * Builds a state message {route, action, appActive} and sends it without queueing, so it is
     * dropped if the channels are not up yet; if a step throws, the keys after it are left out.
     */
    public static void sendStateToFlutterModule(String route, String action){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", route);
            jsonObject.put("action", action);
            jsonObject.put("appActive", PSUtil.isOnAnyAppActivity());
        } catch (Exception ignored){}
        sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * Same message and path as sendStateToFlutterModule; FlutterViewActivity uses this one to
     * report its lifecycle events.
     */
    public static void sendFlutterStateToFlutterModule(String route, String action){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", route);
            jsonObject.put("action", action);
            jsonObject.put("appActive", PSUtil.isOnAnyAppActivity());
        } catch (Exception ignored){}
        sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * Sends the queued messages one per second, skipping the first tick.
     */
    private static void processCriticalQueue(){
        // An empty or never-created queue starts no timer.
        if (criticalQueue != null && criticalQueue.size() > 0) {
            // The timer runs five ticks longer than there are entries, so there are spare ticks: 3
            // entries give 8000 ms at a 1000 ms interval. The first onTick is skipped, then each
            // later tick and onFinish send at most one entry, so all three go out before the timer
            // ends.
            long delay = (criticalQueue.size() + 5) * 1000;
            // A new drain replaces any running one; its iterator starts again from the head of the
            // list, which by then includes any entries added since.
            if (criticalQueueTimer != null) criticalQueueTimer.cancel();

            // All ticks share this one iterator, and each sent entry is removed through it, so the
            // list shrinks as it drains.
            Iterator<FlutterCriticalQueue> iter = criticalQueue.iterator();

            CountDownTimer timer = new CountDownTimer(delay, 1000) {
                private boolean firstTick;

                {
                    firstTick = false;
                }

                @Override
                public void onTick(long l) {
                    if (firstTick) {
                        action();
                    }
                    firstTick = true;
                }

                @Override
                public void onFinish() {
                    action();
                }

                private void action() {
                    if (iter.hasNext()){
                        FlutterCriticalQueue queue = iter.next();
                        Log.i(TAG, "Processing Critical Queue params=" + queue.params);
                        // Activity entries go through the four-argument form with their stored
                        // showBanner, so the banner choice made at queue time is restored; waiting
                        // is off because the channels are up by now.
                        if (queue.isActivity) sendDataToFlutterModule(queue.params, true, false, queue.showBanner);
                        else sendDataToFlutterModule(queue.params, false);
                        iter.remove();
                    }
                }
            };
            timer.start();
            criticalQueueTimer = timer;
        }
    }

    private static Boolean initializeChannels(){
        // Returns false and builds nothing when setActivity has not made an engine yet.
        if (flutterEngine == null){
            Log.e(TAG, "Channels being initialized before FlutterEngine, ensure FlutterBridge.setActivity is called first");
            return false;
        }
        Log.i(TAG, "Attempting to initialize flutter channels");
        if (_channelsInitialized){
            return true;
        }

        // Reads the engine back from the cache, which setActivity has just filled with the same
        // instance.
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get(FLUTTER_ENGINE_ID);
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        _methodChannel = new MethodChannel(dartExecutor, FLUTTER_METHOD_CHANNEL);
        _messageChannel = new BasicMessageChannel<>(dartExecutor, FLUTTER_MESSAGE_CHANNEL, StringCodec.INSTANCE);
        // Replies to Dart through result; each handled name answers once with success or error,
        // and names not listed here go to PSPNFlutterBridge.
        _methodChannel.setMethodCallHandler(
                (call, result) -> {
                    String method = call.method;
                    Log.i(TAG,"On method call triggered:" + method);
                    switch (method) {
                        // These names break out without calling result, so Dart gets no reply to
                        // them from here.
                        case "PSContent":
                        case "Boggle":
                        case "LetterHunt":
                        case "LetterRush": {
                            break;
                        }
                        case "initializeCustomView": {
                            // Opens the Flutter screen with empty params, so FlutterViewActivity
                            // sends nothing on attach.
                            FlutterViewActivity.startActivity(activity, "");
                            result.success(null);
                            break;
                        }
                        case "getBatteryLevel": {
                            int batteryLevel = PSUtil.getBatteryLevel();
                            // A value of -1 from PSUtil.getBatteryLevel means no reading and is
                            // reported as an UNAVAILABLE error.
                            if (batteryLevel != -1) {
                                result.success(batteryLevel);
                            } else {
                                result.error("UNAVAILABLE", "Battery level not available.", null);
                            }
                            break;
                        }
                        case "PSXpromoAds": {
                            PSXpromoAds.handleDartCall(call);
                            result.success(null);
                            break;
                        }
                        case "sendTrackingFlutter": {
                            // Dart sends the tracking fields under short keys. Before the counter
                            // is recorded, a missing s or app becomes an empty string and a
                            // missing or empty co becomes 1.
                            String eventKey = call.argument("k");
                            String eventParam = call.argument("p");
                            String eventCategory = call.argument("c");
                            String eventOpType = call.argument("o");
                            String eventAppOrigin = call.argument("f");
                            String group = call.argument("g");
                            String subEventCategory = call.argument("s");
                            String eventCount = call.argument("co");
                            String path = call.argument("app");

                            if (subEventCategory == null) subEventCategory = "";
                            if (eventCount == null || eventCount.equals("")) eventCount = "1";
                            if (path == null) path = "";
                            try {
                                Track.trackCounter(eventKey, eventParam, eventCategory, eventOpType, eventAppOrigin, group, subEventCategory, eventCount, path);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        }
                        case "showNativeToast": {
                            PSUtil.showMessage((call.argument("msg")));
                            result.success(null);
                            break;
                        }
                        case "logFlutterException": {
                            // Rebuilds a Java exception from the Dart error text and stack string,
                            // keeping only the top frame.
                            String errorMessage = call.argument("e");
                            String stackTraceMessage = call.argument("s");
                            Analytics.sendReport(stackTraceMessage);
                            Exception exception = new Exception(errorMessage);
                            try {
                                if (stackTraceMessage.length() > 0) {
                                    // StackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber)
                                    String filteredStack = stackTraceMessage.split("\n")[0].replace("#0", "").replace(" ", "");
                                    String[] params = filteredStack.split("[\\(\\)\\:]+"); // split by either (, ) or :
                                    if (params.length >= 4) {
                                        String[] names = params[0].split("\\.");
                                        if (names.length >= 2) {
                                            StackTraceElement stackTraceElement = new StackTraceElement(names[0], names[1], params[2], Integer.parseInt(params[3]));
                                            exception.setStackTrace(new StackTraceElement[]{stackTraceElement});
                                        }
                                    }
                                }
                            } catch (Exception ignored) {}
                            // Logged whether or not a frame could be rebuilt, and the call then
                            // answers 1.
                            Analytics.logException(exception);
                            result.success(1);
                            break;
                        }
                        case "updateChosenCountry": {
                            String cc = call.argument("cc");
                            try {
                                User.get().updateChosenCountry(cc);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        }
                        case "updateAgeRange": {
                            String cmin = call.argument("cmin");
                            String cmax = call.argument("cmax");
                            try {
                                User.get().updateAgeRange(cmin, cmax);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        }
                        case "acceptPrivacyPolicy": {
                            try {
                                User.get().acceptPrivacyPolicy();
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        }
                        case "data_privacy": {
                            try {
                                // Passes the whole argument object as its string form; a null
                                // argument throws and is returned to Dart as an error.
                                PSPrivacy.sendDataPrivacyStatesToGame(call.arguments.toString());
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        }
                        case "updateNameEmail": {
                            String name = call.argument("name");
                            String email = call.argument("email");
                            try {
                                UserSupport.get();
                                UserSupport.updateNameEmail(name, email);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        }
                        case "experiment": {
                            String expName = call.argument("name");
                            // Answers with the name of the variant chosen for the experiment Dart
                            // asked about.
                            String group = Experiment.getChosenVariant(expName);
                            Log.i(TAG, "Handling dart call for experiment variant:" + group);
                            result.success(group);
                            break;
                        }
                        case "mopub": {
                            // Answers with the boolean that GameSpecific returns.
                            boolean called = GameSpecific.handleMopubDartCall(call);
                            Log.i(TAG, "Handling dart call for mopub:" + called);
                            result.success(called);
                            break;
                        }
                        default: {
                            // PSPNFlutterBridge replies on its own when it knows the name; only a
                            // false return leads to notImplemented.
                            if (!PSPNFlutterBridge.handleDartCall(call, result)) {
                                result.notImplemented();
                            }
                        }
                    }
                }
        );

        // Set before the config is queued, so the sends made while draining pass the initialized
        // check instead of being dropped.
        _channelsInitialized = true;

        // The config carries the game id, a fixed c of 0 and the user's ids, email and creation
        // value as strings; concatenation turns a null into the text null. If User.get throws,
        // nothing has been put yet and {} is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            User user = User.get();
            jsonObject.put("route","config");
            jsonObject.put("g",""+Constants.GAME_ID);
            jsonObject.put("c",""+0);
            jsonObject.put("pi",""+user.getPsId());
            jsonObject.put("email",""+user.getEmail());
            jsonObject.put("createdAt",""+user.getCreated());
            jsonObject.put("tr",""+user.getTrackingRefId());
            jsonObject.put("gi",""+user.getGameUserInfoHash());
        } catch (Exception ignored){}

        // Inserted at the front so Dart receives the config before any send queued while waiting,
        // then the drain starts.
        addToCriticalQueue(jsonObject.toString(), false, true);
        processCriticalQueue();

        return true;
    }

    /**
     * Creates the list on first use. showBanner is copied from shouldShowBanner at queue time and
     * only for activity entries, so a message entry always stores false.
     */
    private static void addToCriticalQueue(String params, boolean isActivity, boolean addToBeginning){
        FlutterCriticalQueue queue = new FlutterCriticalQueue(params, isActivity);
        queue.showBanner = isActivity && shouldShowBanner;
        if(criticalQueue == null) criticalQueue = new  ArrayList<>();
        if (addToBeginning) criticalQueue.add(0, queue);
        else criticalQueue.add(queue);
    }

    /**
     * Tells FlutterViewActivity whether the screen being created should carry a banner.
     */
    public static boolean getShouldShowBanner(){
        return shouldShowBanner;
    }

    public static void setFlutterBannerPositionTop(boolean flutterBannerPositionTop) {
        FlutterBridge.flutterBannerPositionTop = flutterBannerPositionTop;
    }

    public static boolean getFlutterBannerPositionTop() {
        return flutterBannerPositionTop;
    }

    /**
     * One pending send, not a queue: the params string, whether it opens FlutterViewActivity and
     * whether that activity shows the banner.
     */
    public static class FlutterCriticalQueue{
        public String params;
        public boolean isActivity;
        public boolean showBanner;

        FlutterCriticalQueue(String _params, Boolean _isActivity){
            this.params = _params;
            this.isActivity = _isActivity;
        }
    }
}
