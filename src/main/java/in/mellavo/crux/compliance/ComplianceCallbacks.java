/*
 * Forwards four compliance events to Unity, each as one string sent through
 * UnityPlayer.UnitySendMessage to the same object and method. The string is an event prefix
 * followed by the response as JSON: a response whose JSON is {"a":1} at onCMPInitialisedCallback
 * goes out as OnInitialised.{"a":1}, so the receiver tells events apart by the prefix.
 */
package in.mellavo.crux.compliance;

import co.mellavo.crux_sdk_android.compliance.ComplianceCMPCallbacks;
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse;

import com.unity3d.player.UnityPlayer;

class ComplianceCallbacks extends ComplianceCMPCallbacks {

    @Override
    public void onCMPInitialisedCallback(CruxNativeResponse response) {
        String prefix = "OnInitialised.";
        // UnitySendMessage finds its target by scene object name, so these strings must match that
        // object and its method exactly.
        UnityPlayer.UnitySendMessage(
                "CruxNativeBridge",
                "HandleComplianceCallback",
                prefix + response.toJSONObject().toString()
        );
    }

    @Override
    public void onCMPResponseCallback(CruxNativeResponse response) {
        String prefix = "OnResponse.";
        UnityPlayer.UnitySendMessage(
                "CruxNativeBridge",
                "HandleComplianceCallback",
                prefix + response.toJSONObject().toString()
        );

    }

    @Override
    public void onConsentsReceivedCallback(CruxNativeResponse response) {
        String prefix = "OnConsent.";
        UnityPlayer.UnitySendMessage(
                "CruxNativeBridge",
                "HandleComplianceCallback",
                prefix + response.toJSONObject().toString()
        );
    }

    @Override
    public void onTCStringResponseCallback(CruxNativeResponse response) {
        String prefix = "OnTCFInfo.";
        UnityPlayer.UnitySendMessage(
                "CruxNativeBridge",
                "HandleComplianceCallback",
                prefix + response.toJSONObject().toString()
        );
    }
}
