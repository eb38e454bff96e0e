/*
 * Connects the game to a cross-promotion ad module that runs in Flutter. Outgoing JSON messages
 * that init, showPlacement and onAppResume build all carry the route "PSXpromoAds" and go through
 * FlutterBridge. Replies from Dart arrive in handleDartCall, which records whether creatives
 * loaded and forwards each reply to the game as a "PSXpromoAds" envelope through
 * GameSpecific.sendCallBack. canShowPSXpromoAds combines two static flags: one set from the
 * initComplete reply, the other from setEligibleForPSXpromoAdsVariables.
 */
package in.mellavo.common;

import android.net.Uri;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class PSXpromoAds
{
    public static String PS_XPROMO_ADS_FLUTTER_CONTROLLER = "PSXpromoAds";

    public static String PS_XPROMO_ADS_FLUTTER_ACTION_INIT = "init";

    public static String PS_XPROMO_ADS_FLUTTER_ACTION_SHOW_PLACEMENT = "showPlacement";

    public static String PS_XPROMO_ADS_FLUTTER_ACTION_ON_APP_RESUME = "onAppResume";


    /**
     * Only the initComplete branch of handleDartCall writes this flag, so it stays false until
     * that reply arrives.
     */
    public static boolean arePSXpromoAdsCreativesAvailable = false;

    public static boolean eligibleForPSXpromoAds = false;

    /**
     * Sent as phylumString by showPlacement, so it stays "" until eligibility data has been
     * parsed.
     */
    public static String phylumForTracking = "";


    public static void initialisePSXpromoAds(boolean isStaging, boolean isLAT, String adId)
    {
        JSONObject jsonToSend = new JSONObject();

        try
        {
            jsonToSend.put("route", PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            jsonToSend.put("action", PS_XPROMO_ADS_FLUTTER_ACTION_INIT);
            jsonToSend.put("platform", 0);
            jsonToSend.put("isTablet", PSUtil.isTablet());
            jsonToSend.put("hostGameId", String.valueOf(33));
            jsonToSend.put("isStaging", isStaging);
            jsonToSend.put("isLAT", isLAT);
            jsonToSend.put("adId", adId);
            jsonToSend.put("allowInstalledApps", true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The message is sent even when a put above failed, carrying only the keys added before
        // the failure.
        FlutterBridge.sendDataToFlutterModule(jsonToSend.toString(), false);
    }

    /**
     * Expects JSON such as {"eligibleForPSXpromoAds":true,"phylumForTracking":"p"}. If parsing or
     * the boolean read fails, both fields keep their old values. If only the string is missing,
     * eligibility is updated and the phylum keeps its old value.
     */
    public static void setEligibleForPSXpromoAdsVariables(String data)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(data);

            eligibleForPSXpromoAds = jsonObject.getBoolean("eligibleForPSXpromoAds");

            phylumForTracking = jsonObject.getString("phylumForTracking");
        }
        catch (Exception e)
        {

        }
    }

    public static boolean canShowPSXpromoAds()
    {
        // Both flags must be true. For example, if the player is eligible but initComplete
        // reported creativesAvailable false, this returns false.
        return eligibleForPSXpromoAds && arePSXpromoAdsCreativesAvailable;
    }

    public static void handleDartCall(MethodCall call)
    {
        // Without a "method" argument this stays "", which matches no case below.
        String method = "";

        if (call.hasArgument("method"))
            method = call.argument("method");

        JSONObject args = new JSONObject();

        if (call.hasArgument("args"))
        {
            String argsData = call.argument("args");

            // Args arrive percent-encoded. For example, %7B%22creativesAvailable%22%3Atrue%7D
            // becomes {"creativesAvailable":true}. If parsing then fails, args stays an empty
            // object.
            argsData = Uri.decode(argsData);

            try
            {
                args = new JSONObject(argsData);
            }
            catch (Exception exx)
            {
                exx.printStackTrace();
            }

        }

        try
        {
            JSONObject jsonObject = new JSONObject();

            JSONObject data = new JSONObject();

            jsonObject.put("handle", "PSXpromoAds");

            // Method names map to case numbers. An unknown name leaves -1, so no case runs and the
            // game still gets {"handle":"PSXpromoAds","data":{}}.
            int whichCase = -1;

            switch (method)
            {
                case "initComplete": whichCase = 0; break;
                case "grantVideoReward": whichCase = 1; break;
                case "closeRewardedVideo": whichCase = 2; break;
                case "redirectToStore": whichCase = 3; break;
            }

            switch (whichCase)
            {
                case 0:

                    // If the key is absent, the flag keeps its previous value and data stays
                    // empty.
                    if(args.has("creativesAvailable"))
                    {
                        try
                        {
                            arePSXpromoAdsCreativesAvailable = args.getBoolean("creativesAvailable");

                            data.put("handle", "initComplete");

                            data.put("adsLoaded", arePSXpromoAdsCreativesAvailable);
                        }
                        catch (Exception e)
                        {
                            // make not available
                            arePSXpromoAdsCreativesAvailable = false;
                        }
                    }

                    break;
                case 1:

                    data.put("handle", "grantVideoReward");

                    break;

                case 2:

                    data.put("handle", "closeRewardedVideo");

                    break;

                case 3:

                    data.put("handle", "redirectToStore");

                    // If the key is absent, it is left out of data. If it is present but getString
                    // fails, it is sent as "".
                    if (args.has("gameIdToRedirectTo"))
                    {
                        String gameIdToRedirectTo = "";
                        try
                        {
                            gameIdToRedirectTo = args.getString("gameIdToRedirectTo");
                        }
                        catch (Exception exa)
                        {

                        }

                        data.put("gameIdToRedirectTo", gameIdToRedirectTo);
                    }

                    break;

            }

            jsonObject.put("data", data);

            // The game receives {"handle":"PSXpromoAds","data":{"handle":<case name>,...}}.
            GameSpecific.sendCallBack("NativeCallbackHandler", "HandleBridgeCall", jsonObject.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void showPlacement()
    {
        JSONObject jsonToSend = new JSONObject();

        try
        {
            jsonToSend.put("route", PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            jsonToSend.put("action", PS_XPROMO_ADS_FLUTTER_ACTION_SHOW_PLACEMENT);

            jsonToSend.put("phylumString", phylumForTracking);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Unlike init, this call and onAppResume use the three-argument send with an extra false.
        FlutterBridge.sendDataToFlutterModule(jsonToSend.toString(), false, false);
    }

    public static void onAppResume()
    {
        JSONObject jsonToSend = new JSONObject();

        try
        {
            jsonToSend.put("route", PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            jsonToSend.put("action", PS_XPROMO_ADS_FLUTTER_ACTION_ON_APP_RESUME);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        FlutterBridge.sendDataToFlutterModule(jsonToSend.toString(), false, false);
    }
}
