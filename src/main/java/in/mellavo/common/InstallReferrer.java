/*
 * Reads the install referrer from the Play Store once per install, parses its UTM parameters and
 * reports them as an install or react event. setInstallConnectionContext stores the context, then
 * sendInstallTimeStampTracking or startConnection checks a flag in the misc preferences and, if it
 * is unset, connects an InstallReferrerClient with this object as listener. On an OK response the
 * details go to handleReferrer. handleReferrer logs an Analytics event at once, may schedule a
 * referral-code check, and after 30 seconds sends counter tracking and then sets the flag. The
 * context and user are static and shared by every instance.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrer implements InstallReferrerStateListener {
    // A managed context is one where referrer response is stored.
    private static Context context;
    // User json object of the installer
    private static User user;
    /**
     * Set in startConnection and read in the setup callback, so the callback must arrive on the
     * same instance that started the connection.
     */
    InstallReferrerClient referrerClient;

    public static void setInstallConnectionContext(Context c)
    {
        context = c;
    }

    /**
     * Uses the static context, so setInstallConnectionContext must run first; getSharedPreferences
     * is called on it outside any try.
     */
    public static void sendInstallTimeStampTracking()
    {
        InstallReferrer p = new InstallReferrer();
        p.startConnection(context);
    }

    public void startConnection(final Context context) {
        // Replaces the shared static context, so handleReferrer and both timer tasks later use the
        // context passed here.
        InstallReferrer.context = context;

        SharedPreferences misc = context.getSharedPreferences(PSConstants.PREFS_MISC, Context.MODE_PRIVATE);
        // The flag is written only by the delayed task in handleReferrer once its tracking calls
        // return, so until then each call reconnects and reports again.
        boolean done = misc.getBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, false);

        if(done){
            Log.d("TileEmpire", "install referrer data: details already fetched");
            return;
        }

        // A RuntimeException from building or connecting is only logged; the flag stays unset, so
        // a later call retries.
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(this);
        }catch (RuntimeException e){
            Analytics.logException(e);
        }
    }

    /**
     * Only OK reads the details; every other code just logs and leaves the flag unset.
     */
    @Override public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established
                try {
                    Log.v("TileEmpire", "InstallReferrer connected");
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    handleReferrer(response);
                    // The connection is ended after handling, or in the catch below. A
                    // RemoteException skips handling and leaves the flag unset.
                    referrerClient.endConnection();
                }catch (RemoteException e){
                    Analytics.logException(e);
                    referrerClient.endConnection();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app
                Log.w("TileEmpire", "InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established
                Log.w("TileEmpire", "Unable to connect to the service");
                break;
            default:
                Log.w("TileEmpire", "responseCode not found.");
        }
    }

    /*
    * Called to notify that the connection to the Google Play Store service has been lost.
    */
    @Override public void onInstallReferrerServiceDisconnected() {}

    public void handleReferrer(ReferrerDetails referrerDetails)
    {
        String referrer = referrerDetails.getInstallReferrer();
        // Joins the two second counts with an underscore, e.g. click 1600 and begin 1700 give
        // "1600_1700".
        final String timestampTracking = referrerDetails.getReferrerClickTimestampSeconds() + "_" + referrerDetails.getInstallBeginTimestampSeconds();
        String installType = PSConstants.TRACK_INSTALL;

        String utmSource;
        String utmMedium = "";
        String utmTerm = "";
        String utmContent = "";
        String utmCampaign = "";


        // We want to found out whether actually this is a react or install.
        try {
            // Get user
            Controller.setContext(context);
            User.setContext(context);
            Track.setContext(context);
            user = User.get();
            Track.get();
            if(!user.getRefId().equals("")) installType = PSConstants.TRACK_REACT;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // Initialize it
        utmSource = "unknown";

        if(referrer != null)
        {
            try{
                // Splitting runs before decoding each value. For example,
                // "utm_term=ref&utm_content=X1" gives term "ref" and content "X1".
                Log.d("TileEmpire", "install referrer data: referrer: "+referrer);
                // A pair without "=" throws on index 1 and is skipped by the inner catch, "a=b=c"
                // keeps only "b", and a repeated key keeps its last value.
                String[] paramSet = referrer.split("&");
                Map<String, String> stringMap = new HashMap<String, String>();
                for(int i=0; i < paramSet.length;i++)
                {
                    String[] innerParamSet = paramSet[i].split("=");
                    try {
                        stringMap.put(innerParamSet[0], innerParamSet[1]);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Each value is URL-decoded as UTF-8, so "+" becomes a space; absent keys keep the
                // defaults, "unknown" for source and "" for the rest.
                if(stringMap.containsKey("utm_source")) utmSource = URLDecoder.decode(stringMap.get("utm_source"), "UTF-8");
                if(stringMap.containsKey("utm_medium")) utmMedium = URLDecoder.decode(stringMap.get("utm_medium"), "UTF-8");
                if(stringMap.containsKey("utm_term")) utmTerm = URLDecoder.decode(stringMap.get("utm_term"), "UTF-8");
                if(stringMap.containsKey("utm_content")) utmContent = URLDecoder.decode(stringMap.get("utm_content"), "UTF-8");
                if(stringMap.containsKey("utm_campaign")) utmCampaign = URLDecoder.decode(stringMap.get("utm_campaign"), "UTF-8");

                if(utmTerm!=null && utmTerm.equals("ref") && utmContent != null && !utmContent.equals(""))
                {
                    // Waits 10 seconds when a user with a ref id exists, otherwise 30; tryRefCode
                    // reads the static user when the timer fires, not now.
                    int delay = 10000;
                    if(user == null || user.getRefId().equals("")){
                        delay = 30000;
                    }
                    final String refContent = utmContent;
                    // Each Timer runs its task on its own background thread.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Validate refcode
                            tryRefCode(user != null ? user.getRefId() : "", refContent);
                        }
                    }, delay);
                }
            } catch (UnsupportedEncodingException e) {
                // Returning here skips Analytics.install and the delayed tracking and leaves the
                // flag unset; UTF-8 is a charset every Java platform supports.
                Analytics.logException(e);
                e.printStackTrace();
                return;
            } catch (IllegalArgumentException e) {
                // A malformed escape keeps the values read so far.
                Analytics.logException(e);
            }
        }

        // Calls immediate tracking
        Analytics.install(installType, utmSource, utmMedium, utmTerm, utmContent, utmCampaign);
        Log.i("TileEmpire", "Install info:"+installType+";"+utmSource+";"+utmMedium+";"+utmTerm+";"+utmContent+";"+utmCampaign);
        // The anonymous TimerTask can only capture final locals, so each value is copied first.
        final String fInstallType = installType;
        final String fUtmSource = utmSource;
        final String fUtmMedium = utmMedium;
        final String fUtmContent = utmContent;
        final String fUtmCampaign = utmCampaign;
        final Context appContext = context;
        Timer timer = new Timer();
        // After 30 seconds the user and Track data are reloaded; an exception anywhere in the task
        // is logged and skips the flag write, so the next startConnection reports again.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Get fresh user object
                    user = User.get();
                    Track.setContext(appContext);
                    Track.get();
                    // The term sent here is the installer check result, playstore_dl or
                    // unknown_dl, not the parsed utm_term.
                    final String fUtmTerm = (verifyInstallerId(context)) ? PSConstants.TRACK_PLAY_STORE_DL : PSConstants.TRACK_UNKNOWN_DL;
                    // A user without a ref id goes through trackCounter, one with a ref id through
                    // trackCounterImmediate.
                    if(user.getRefId().equals(""))
                    {
                        Track.trackCounter(fInstallType, fUtmSource, fUtmMedium, ""+fUtmTerm, fUtmContent, fUtmCampaign, timestampTracking, "0", "");
                    }else{
                        Track.trackCounterImmediate(fInstallType, fUtmSource, fUtmMedium, ""+fUtmTerm, fUtmContent, fUtmCampaign, timestampTracking, "0", "");
                    }
                    // Send Audience Network Measurement data
                    sendFbAmmTracking(fUtmSource, fUtmContent, fUtmCampaign);
                    Log.i("TileEmpire", "Install - Attempting pending tracking sync:"+user.getRefId());
                    // Saves this into shared preference
                    SharedPreferences misc = context.getSharedPreferences(PSConstants.PREFS_MISC, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = misc.edit();
                    editor.putBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, true);
                    // apply writes in the background; the flag is reached only after both track
                    // calls return, and sendFbAmmTracking catches its own exceptions.
                    editor.apply();
                }catch(Exception e)
                {
                    Analytics.logException(e);
                }
            }
        }, 30000); // Tries after 30 seconds.
    }

    /**
     * Expects content to be JSON such as {"app":"a","t":"x","source":{"data":"d","nonce":"n"}};
     * only when "source" is present does it send one fb_amm counter with source, campaign, data,
     * nonce, t and app in that order. Plain content such as "X1" fails to parse and is only
     * printed.
     */
    private void sendFbAmmTracking(String source, String content, String campaign)
    {
        try {
            JSONObject contentOb = new JSONObject(content);
            String app = (contentOb.has("app") ? contentOb.optString("app") : "");
            String t = (contentOb.has("t") ? contentOb.optString("t") : "");
            if(contentOb.has("source")) // This is the source block
            {
                    // optString on a nested object returns its JSON text, so source may arrive
                    // either as an object or as a JSON string, and both parse here.
                    String sourceJsonStr = contentOb.optString("source");
                    JSONObject sourceOb = new JSONObject(sourceJsonStr);
                    String data = ( sourceOb.has("data") ? sourceOb.optString("data") : "");
                    String nonce = ( sourceOb.has("nonce") ? sourceOb.optString("nonce") : "");
                    Track.trackCounterImmediate(PSConstants.TRACK_FB_AMM, source, campaign, data, nonce, t, app, "0", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch(Exception e){
            Analytics.logException(e);
            e.printStackTrace();
        }
    }

    // This verifies whether the installer id is a google play or not.
    public static boolean verifyInstallerId(Context context) {
        // A list with valid installers package name
        try{
            // True only when the installer package is one of these two names; a null installer or
            // any exception gives false.
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

            // The package name of the app that has installed your app
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // true if your app has been downloaded from Play Store
            return installer != null && validInstallers.contains(installer);
        }catch(Exception e){
            Analytics.logException(e);
            return false;
        }
    }

    // There are two scenarios - (1) When the refer id is available and (2) When the refer id is not yet available
    private void tryRefCode(final String refId, final String refCode)
    {
        // An empty ref id records a "missing" counter and stops; otherwise a "validating" counter
        // is recorded with "auto" as its campaign.
        if(refId.equals("")) {
            Track.trackCounter(PSConstants.TRACK_INSTALL, "code", "missing", "refid", refCode, "", "", "0", "");
            return;
        }else{
            // We have referral id already. Check from server
            Track.trackCounter(PSConstants.TRACK_INSTALL, "code", "validating", "server", refCode, "auto", "", "0", "");
            Log.i("TileEmpire", "Trying refcode:"+refCode);
        }
    }
}
