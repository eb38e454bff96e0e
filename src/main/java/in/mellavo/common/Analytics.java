/*
 * Routes the game's analytics calls to Firebase Analytics events and user properties, Crashlytics
 * keys, logs and recorded exceptions, and Adjust events, with the purchase path also writing to
 * the Facebook app-events logger. All state is static. init stores the FirebaseAnalytics instance,
 * and the Activity overload also stores the Activity. That Activity is read by purchase,
 * installEvent, triggerAdjustCustomEvent and fetchFirebaseAppInstanceId, so those need
 * init(Activity) first. Once-only Adjust events are gated by boolean flags in the "GamePrefs"
 * preferences file. The Firebase app instance id is fetched asynchronously and handed to the game
 * layer through GameSpecific.sendCallBack.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class Analytics
{
    private static final String CLASS_NAME = "Analytics";
    /**
     * Set true once a FirebaseAnalytics instance is obtained; changed only through SetInitialized
     * so the first-time callback can fire.
     */
    private static boolean isInitialized = false;
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Empty until the asynchronous fetch completes in setFirebaseAppInstanceId; afterwards it
     * holds the last id received.
     */
    public static String firebaseAppInstanceId = "";
    /**
     * Set only by init(Activity); used as the SharedPreferences source, the Facebook logger
     * context and the lifecycle owner of the instance-id listener.
     */
    private static Activity activity = null;

    public static boolean IsInitialized(){
        return isInitialized;
    }

    /**
     * PSUtil.onAnalyticsInitialized runs only on a false-to-true change, so repeated init calls,
     * through either overload, notify once; passing false resets the flag so a later true would
     * notify again.
     */
    private static void SetInitialized(boolean value){

        if(!isInitialized && value){
            PSUtil.onAnalyticsInitialized();
        }
        isInitialized = value;
    }

    /**
     * If getInstance throws, the exception is swallowed and the flag and mFirebaseAnalytics keep
     * their previous values; the activity is stored either way, so the preference-based methods
     * still have it.
     */
    public static void init(Activity activity){
        try
        {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            SetInitialized(true);
        }
        catch(Exception e)
        {
        }

        Analytics.activity = activity;
    }

    public static boolean IsFirebaseInitialized(){
        if(mFirebaseAnalytics != null){
                return true;
        }
        return false;
    }

    /**
     * Same as the Activity overload but leaves the stored activity untouched.
     */
    public static void init(Context context){
        try
        {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            SetInitialized(true);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Failures inside Crashlytics are swallowed, which lets sendReport, Controller and
     * InstallReceiver call this from their own catch blocks without a second exception escaping.
     */
    public static void logException(Exception e){
        try
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Any exception, including one from an uninitialized Firebase instance, is swallowed here.
     */
    public static void setAppOpen(){
        try
        {
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("app_open", params);
        }
        catch(Exception ex)
        {
        }
    }

    public static void setUserId(String value){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(value);
        crashlytics.setCustomKey("rid", value);
    }

    /**
     * The arguments are already Strings, so the ""+ concatenations only change a null argument
     * into the text "null" before it is stored.
     */
    public static void setDeviceInfo(String cpuArch, String deviceWidth, String deviceHeight, String deviceModel, String screenInches, String Country, String isConnectedToInternet){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("cpu_arch", cpuArch);
        crashlytics.setCustomKey("device_width", ""+deviceWidth);
        crashlytics.setCustomKey("device_height", ""+deviceHeight);
        crashlytics.setCustomKey("device_model", deviceModel);
        crashlytics.setCustomKey("country", Country);
        crashlytics.setCustomKey("online", ""+ isConnectedToInternet);
    }

    /**
     * Records the screen both as a Crashlytics key, so a crash report carries the last screen set,
     * and as a view_item event with the name under item_name.
     */
    public static void screenView(String view){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("screen", view);

        Bundle params = new Bundle();
        params.putString("item_name", view);

        mFirebaseAnalytics.logEvent("view_item", params);
    }

    /**
     * Nothing is reported unless forcedTrack is true. The same revenue then goes to Adjust with
     * its currency, to a Firebase purchase event, and to the Facebook purchase log. Both of the
     * last two widen the float to double, so 0.99f arrives as 0.9900000095367432.
     */
    public static void purchase(boolean forcedTrack, float revenue, String currency, String item_name, String item_id, String quantity, String transactionId, String src, String sla){
        if(forcedTrack){
            AdjustEvent adjustEvent = new AdjustEvent("ulj8xp");
            adjustEvent.setRevenue(revenue, currency);
            Adjust.trackEvent(adjustEvent);

            Bundle params = new Bundle();
            params.putDouble("value", revenue);
            params.putString("currency", currency);
            params.putString("transaction_id", transactionId);
            mFirebaseAnalytics.logEvent("purchase", params);

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            // Currency.getInstance needs an ISO 4217 code such as "USD". An unknown code throws
            // IllegalArgumentException, which is not caught here, after the Adjust and Firebase
            // events have already been sent.
            logger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(currency));
        }
    }

    /**
     * Logs begin_checkout with value and currency only.
     */
    public static void purchaseBegin(float value, String currency, String item_name, String item_id, String quantity){
        Bundle params = new Bundle();
        params.putDouble("value", value);
        params.putString("currency", currency);
        mFirebaseAnalytics.logEvent("begin_checkout", params);
    }

    public static void share(String method, String item_name, String content_type, String item_id){
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putString("item_name", item_name);
        params.putString("content_type", content_type);
        params.putString("item_id", item_id);
        mFirebaseAnalytics.logEvent("share", params);
    }

    /**
     * The max_rating argument is sent under the item_name key, next to the numeric rate.
     */
    public static void rating(int rating, String max_rating){
        Bundle params = new Bundle();
        params.putInt("rate", rating);
        params.putString("item_name", max_rating);
        mFirebaseAnalytics.logEvent("rating", params);
    }

    public static void signUp(String method, String uuid, boolean success){
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putString("rid", uuid);
        params.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("sign_up", params);
    }

    /**
     * The method argument is sent under the screen key, together with the success flag.
     */
    public static void login(String uuid, String method, boolean success){
        Bundle params = new Bundle();
        params.putString("screen", method);
        params.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("login", params);
    }

    /**
     * refid is sent under the method key and method under the screen key.
     */
    public static void invite(String refid, String method, int count){
        Bundle params = new Bundle();
        params.putString("method", refid);
        params.putString("screen", method);
        params.putInt("count", count);
        mFirebaseAnalytics.logEvent("invite", params);
    }

    /**
     * The level_start Crashlytics key holds only the most recent level started, so a crash report
     * shows the level in progress.
     */
    public static void levelStart(String refid, String difficulty, String modeName){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("level_start", refid);

        Bundle params = new Bundle();
        params.putString("level", refid);
        mFirebaseAnalytics.logEvent("level_start", params);
    }

    /**
     * The level_end key is overwritten the same way, so comparing it with level_start in a crash
     * report shows whether the last level was finished.
     */
    public static void levelEnd(String refid, String difficulty, String modeName, int score, boolean success){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("level_end", refid);

        Bundle params = new Bundle();
        params.putString("level", refid);
        params.putInt("score", score);
        params.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("level_end", params);
    }

    /**
     * Forwards to Track.trackCounter under the fixed "crash" group, with the count "1" and the
     * remaining label slots as empty strings.
     */
    public static void crashEvent(String category, String name, String value){
        Track.trackCounter("crash", category, name, value, "", "", "", "1", "");
    }

    public static void customEvent(String groupName, String eventName, String label1, String label2, String label3, String label4, String label5, String label6, int count, String value){
        // Joins all ten fields with semicolons in argument order; for example
        // ("ui","tap","a","","","","","",2,"x") gives "ui;tap;a;;;;;;2;x", and a null label
        // appears as the text null.
        String data = groupName + ";" + eventName + ";" + label1 + ";" + label2 + ";" + label3 + ";" + label4 + ";" + label5 + ";" + label6 + ";" + count + ";" + value;
        sendReport(data);
    }

    /**
     * The text goes to the Crashlytics log, which is attached to the next crash or recorded
     * exception rather than reported on its own.
     */
    public static void sendReport(final String data){
        try
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(data);
        }
        catch(Exception e)
        {
            // logException swallows its own failures, so an error here cannot recurse back into
            // sendReport.
            Analytics.logException(e);
        }
    }

    /**
     * A null source drops the event entirely. Other null fields become empty strings, so the
     * bundle always carries all five keys. action is used as the Firebase event name, so it must
     * follow Firebase's event-name rules: letters, digits and underscores, starting with a letter,
     * at most 40 characters. Otherwise the event is not logged.
     */
    public static void install(String action, String source, String medium, String term, String content, String campaign){
        if(source == null) return;

        if(medium == null) medium = "";
        if(term == null) term = "";
        if(content == null) content = "";
        if(campaign == null) campaign = "";

        try
        {
            // This method checks for a missing Firebase instance and returns with a log line.
            if(mFirebaseAnalytics == null){
                Log.i("TileEmpire", "Null objects while tracking installs");
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("source", source);
            bundle.putString("medium", medium);
            bundle.putString("term", term);
            bundle.putString("content", content);
            bundle.putString("campaign", campaign);
            mFirebaseAnalytics.logEvent(action, bundle);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The isOnline argument is stored under the hasRefId key.
     */
    public static void userSyncStart(boolean isOnline){
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasRefId", isOnline);
        mFirebaseAnalytics.logEvent("SyncStartUser", bundle);
    }

    /**
     * callLoadAgain is stored under the hasRefId key, matching the key used by userSyncStart.
     */
    public static void userSyncEnd(boolean callLoadAgain, String name, boolean success){
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasRefId", callLoadAgain);
        bundle.putString("action", name);
        bundle.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("SyncEndUser", bundle);
    }

    /**
     * localGamesLeft is sent under the level key, alongside connectivity read from PSUtil.isOnline
     * at the moment of the call.
     */
    public static void refIdMissing(int localGamesLeft){
        boolean isOnline = PSUtil.isOnline();

        Bundle bundle = new Bundle();
        bundle.putInt("level", localGamesLeft);
        bundle.putBoolean("online", isOnline);
        mFirebaseAnalytics.logEvent("RefIdMissing", bundle);
    }

    /**
     * Sends at most one Adjust install event per syncid, guarded by the preference flag
     * "install_"+syncid. Before sending, it labels the event with evty "logout" if any stored
     * preference key contains the event token, and "install" otherwise. triggerAdjustCustomEvent
     * builds keys as token_refid, so keys it writes with this token count as a match.
     */
    public static void installEvent(String refid, String syncid){
        String eventToken = "yhf394";
        SharedPreferences aPrefs = activity.getSharedPreferences("GamePrefs", 0);
        String dateTrackedKey = "install_" + syncid;

        String eventType = "install";
        //Retrieve all the values
        Map<String,?> keys = aPrefs.getAll();

        // The scan stops at the first matching key; an empty preferences file leaves evty as
        // "install".
        for(Map.Entry<String,?> entry : keys.entrySet()){
            String key = entry.getKey();

            if(key.contains(eventToken)){
                eventType = "logout";
                break;
            }
        }

        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // second call with the same syncid right after this one already sees true and sends
        // nothing.
        if(aPrefs != null && !aPrefs.getBoolean(dateTrackedKey, false)){
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            // These partner parameters carry refid, Constants.GAME_ID, a fixed cli of "0", the app
            // version code and evty, with syncid added last.
            adjustEvent.addPartnerParameter("refid", refid);
            adjustEvent.addPartnerParameter("gid", "" + Constants.GAME_ID);
            adjustEvent.addPartnerParameter("cli", "0");
            adjustEvent.addPartnerParameter("b", ""+ PSUtil.getVersionCode());
            adjustEvent.addPartnerParameter("evty", ""+ eventType);
            adjustEvent.addPartnerParameter("syncid", syncid);
            Adjust.trackEvent(adjustEvent);

            Log.i("TileEmpire", "firing custom install event with refid::"+ refid);
            SharedPreferences.Editor preferencesEditor = aPrefs.edit();
            preferencesEditor.putBoolean(dateTrackedKey, true);
            preferencesEditor.apply();
        }
    }

    /**
     * Fires once per refid through triggerAdjustCustomEvent with a fixed token; clickId is
     * forwarded as the ts parameter.
     */
    public static void incentLevelComplete(String refid, String clickId){
        triggerAdjustCustomEvent(refid, "wy2mbk8", clickId);

    }

    public static void triggerAdjustCustomEvent(String refid, String eventToken, String clickId){
        SharedPreferences aPrefs = activity.getSharedPreferences("GamePrefs", 0);
        // fires only once per event token and refid
        String dateTrackedKey = eventToken + "_" + refid;

        if(aPrefs != null && !aPrefs.getBoolean(dateTrackedKey, false)){
            // The flag is written only after triggerAdjustEvent returns, so an exception from it
            // leaves the pair unflagged and a later call tries again.
            triggerAdjustEvent(refid, eventToken, clickId);

            SharedPreferences.Editor preferencesEditor = aPrefs.edit();
            preferencesEditor.putBoolean(dateTrackedKey, true);
            preferencesEditor.apply();
        }
    }

    /**
     * Sends on every call, with no once-only flag. clickId is attached twice under the name ts, as
     * a callback parameter and as a partner parameter, so it reaches both Adjust server callbacks
     * and partner forwarding.
     */
    public static void triggerAdjustEvent(String refid, String eventToken, String clickId){
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.addPartnerParameter("refid", refid);
        adjustEvent.addPartnerParameter("gid", "" + Constants.GAME_ID);
        adjustEvent.addPartnerParameter("cli", "0");
        adjustEvent.addPartnerParameter("b", ""+ PSUtil.getVersionCode());
        adjustEvent.addCallbackParameter("ts", clickId);
        adjustEvent.addPartnerParameter("ts", clickId);
        Adjust.trackEvent(adjustEvent);

        Log.i("TileEmpire", "firing adjust event with refid::"+ refid);
    }

    public static void alarmErrorEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("type", eventName);
        mFirebaseAnalytics.logEvent("alarm_error", bundle);
    }

    public static void alarmEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("type", eventName);
        mFirebaseAnalytics.logEvent("alarm", bundle);
    }

    /**
     * Uses the same "alarm" event name as alarmEvent, adding a day field taken from type, so both
     * feed one event.
     */
    public static void alarmEventFor(String type, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("day", type);
        bundle.putString("type", eventName);
        mFirebaseAnalytics.logEvent("alarm", bundle);
    }

    /**
     * The arguments map to keys as type to day, eventName to type, game to name and notification
     * to graphic, under the fixed event name alarm_sent_.
     */
    public static void notifSentEventFor(String type, String eventName, String game, String notification) {
        Bundle bundle = new Bundle();
        bundle.putString("day", type);
        bundle.putString("type", eventName);
        bundle.putString("name", game);
        bundle.putString("graphic", notification);
        mFirebaseAnalytics.logEvent("alarm_sent_", bundle);
    }

    /**
     * Uses the same day and type mapping as notifSentEventFor, plus the reason the notification
     * was not sent.
     */
    public static void notifNotSentEventFor(String type, String eventName, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("day", type);
        bundle.putString("type", eventName);
        bundle.putString("reason", reason);
        mFirebaseAnalytics.logEvent("alarm_not_sent_", bundle);
    }

    /**
     * bannerEventFor, interstitialEventFor and videoEventFor each log the given status under one
     * fixed event name per ad format.
     */
    public static void bannerEventFor(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("status", eventName);
        mFirebaseAnalytics.logEvent("BannerAds", bundle);
    }

    public static void interstitialEventFor(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("status", eventName);
        mFirebaseAnalytics.logEvent("interstitialAds", bundle);
    }

    public static void videoEventFor(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("status", eventName);
        mFirebaseAnalytics.logEvent("videoAds", bundle);
    }

    /**
     * Adds the offerwall type to the status so both can be split in reports.
     */
    public static void offerwallEventFor(String eventName, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("status", eventName);
        bundle.putString("offerwallType", type);
        mFirebaseAnalytics.logEvent("offerwallAds", bundle);
    }

    /**
     * The caller's eventName becomes the Firebase event name directly, with spriteId under
     * SpriteName.
     */
    public static void sendFirebaseErrorEvents(String eventName, String spriteId) {
        Bundle bundle = new Bundle();
        bundle.putString("SpriteName", spriteId);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * The caller's eventName becomes the Firebase event name directly, with pos under ScreenName.
     */
    public static void sendFirebasePositionEvents(String eventName, String pos) {
        Bundle bundle = new Bundle();
        bundle.putString("ScreenName", pos);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void sendFirebaseScreenErrorEvent(String sc) {
        Bundle bundle = new Bundle();
        bundle.putString("Updating", sc);
        mFirebaseAnalytics.logEvent("ScreenUpdateError", bundle);
    }

    /**
     * Mirrors the partner parameters of triggerAdjustEvent as Firebase parameters, as ints instead
     * of strings, with gid set to a fixed literal here.
     */
    public static void sendFirebaseCustomEvent(String eventName, String refid) {
        Bundle bundle = new Bundle();
        bundle.putString("refid", refid);
        bundle.putInt("gid", 33);
        bundle.putInt("cli", 0);
        bundle.putInt("b", PSUtil.getVersionCode());
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Like triggerAdjustEvent without refid or ts; sent on every call with no once-only flag.
     */
    public static void triggerAdsAdjustEvents(String eventToken){
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.addPartnerParameter("gid", "" + Constants.GAME_ID);
        adjustEvent.addPartnerParameter("cli", "0");
        adjustEvent.addPartnerParameter("b", ""+ PSUtil.getVersionCode());
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Only this setter checks for a missing Firebase instance; without one the property is dropped
     * with a log line.
     */
    public static void setUserProperty(String key, String value){
        if(mFirebaseAnalytics != null){
            mFirebaseAnalytics.setUserProperty(key, value);
        } else {
            Log.i("TileEmpire", "setUserProperty: firebase analytics not initialized");
        }
    }

    /**
     * The listener is bound to activity, so it runs on the main thread and is removed if that
     * activity stops before the task completes. task.getResult throws when the task failed; that
     * is caught and printed, and the previous id is kept.
     */
    public static void fetchFirebaseAppInstanceId(){
        try
        {
            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(activity, new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try
                    {
                        String value = task.getResult();
                        setFirebaseAppInstanceId(value);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The callback is addressed by the class name "Analytics" and the method name, which the game
     * layer uses to route the id.
     */
    public static void setFirebaseAppInstanceId(String value){
        firebaseAppInstanceId = value;
        GameSpecific.sendCallBack(CLASS_NAME, "setFirebaseAppInstanceId", value);
        Log.d("TileEmpire","Checking Firebase id setted -"+firebaseAppInstanceId);
    }

    /**
     * Returns nothing itself; the id arrives later through setFirebaseAppInstanceId and is then
     * readable from firebaseAppInstanceId.
     */
    public static void getFirebaseAppInstanceId(){
        fetchFirebaseAppInstanceId();
    }

    public static void syncFabricEvent(String eventName, String value){
    }

    public static void updateVirtualCurrency(String name, int amount, String txnId, String source) {
    }
}
