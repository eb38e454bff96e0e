/*
 * Exposes compliance actions as static methods over one shared CompliancePlugin, taking the
 * Context and Activity from Crux, so Crux.initialise has to run first. initialise registers a
 * ComplianceCallbacks before calling init; that class relays the plugin's results to Unity. The
 * three show methods post their work to the Activity's UI thread through runOnUiThread, as Android
 * requires for touching views, so they can be called from any thread.
 */
package in.mellavo.crux.compliance;

import co.mellavo.crux_sdk_android.compliance.CompliancePlugin;

import in.mellavo.crux.Crux;

public class ComplianceBridge {
    private static CompliancePlugin compliance = new CompliancePlugin();
    /**
     * Becomes true only once initialiseCMP returns without throwing; nothing here sets it back to
     * false.
     */
    public static boolean isCMPInitialised = false;

    public static void initialise(String tfcId, String advertisementId) {
        compliance.initialiseCallbacks(new ComplianceCallbacks());
        compliance.init(Crux.getContext(), tfcId, advertisementId);
    }

    public static void initialiseCMP() {
        compliance.initialiseCMP(Crux.getContext());
        isCMPInitialised = true;
    }


    public static void showCMPIfNeeded() {
        Crux.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compliance.showCMPIfNeeded(Crux.getActivity());
            }
        });

    }

    public static void showCMPFirstLayer() {
        Crux.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compliance.showCMPFirstLayer(Crux.getActivity());
            }
        });

    }

    public static void showCMPSecondLayer() {
        Crux.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compliance.showCMPSecondLayer(Crux.getActivity());
            }
        });

    }

    public static void getTCStringInCallback() {
        compliance.getTCStringInCallback();
    }

}
