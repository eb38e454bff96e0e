/*
 * Receives privacy calls from the Flutter side and passes them to GameSpecific.
 * handleMoPubDartCall reads the "a" argument and, only for "updateMopubConsentStatus", revokes or
 * grants consent from the "optedOut" string, then reports the choice back to the game. The boolean
 * result tells the caller whether the call was handled.
 */
package in.mellavo.common;

import android.util.Log;

import java.util.Locale;

import in.mellavo.GameSpecific;

import io.flutter.plugin.common.MethodCall;

public class PSPrivacy {

    public static void sendDataPrivacyStatesToGame(String data) {
        // Android Flutter channel sends it this way.
        Log.d(PSConstants.TAG, "Flutter call back to native:" + data);
        GameSpecific.updateUserPrivacyDataFromDart(data);
    }

    public static boolean handleMoPubDartCall (MethodCall call) {
        boolean handled = false;
        String action = call.argument("a");
        // A missing action or any other action name returns false.
        if (action == null)
            return false;
        switch (action) {
            case "updateMopubConsentStatus":
                handled = updateCurrentConsentStatusFromDart(call.argument("optedOut"), call.argument("optReason"));
        }
        return handled;
    }

    private static final String FLUTTER_ROUTE_NAME = "data_privacy";

    private static boolean updateCurrentConsentStatusFromDart(String optedOut, String optReason)
    {
        Log.d(PSConstants.TAG, "CCPA: " + FLUTTER_ROUTE_NAME.toUpperCase(Locale.ROOT) + ": CONSENT: got call from dart to native: " + optedOut + ":" + optReason);
        // Only the exact string "true" opts out, so "TRUE" or "1" grant consent; a missing
        // optedOut throws from equals.
        boolean isOptedOut = optedOut.equals("true");
        if (isOptedOut)
            GameSpecific.RevokeMopubConsent();
        else
            GameSpecific.GrantMopubConsent();

        GameSpecific.updateUserChosenConsentStatusToGame(isOptedOut, optReason);
        return true;
    }
}
