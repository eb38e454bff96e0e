package in.mellavo.common;

import in.mellavo.pspn.XPromoIgniteHandler;

/**
 * Both methods are no-ops and ignore the package name.
 */
public class PSDTXPromoInstalls {

    public static void cancelTask(String pn) {

    }

    public static void attemptInstall(String pn) {
    }

    public static void handleIgniteConnected() {
        XPromoIgniteHandler.setIgniteConnectionStatus(true);
    }

    public static void handleIgniteDisconnected(String reason) {
        XPromoIgniteHandler.setIgniteConnectionStatus(false);
    }
}
