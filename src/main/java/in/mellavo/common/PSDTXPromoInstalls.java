package in.mellavo.common;

import in.mellavo.pspn.XPromoConstants;
import in.mellavo.pspn.XPromoIgniteHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Installs the studio's other games through Ignite and reports each task's progress to
 * XPromoIgniteHandler, which forwards it to the popup.
 */
public class PSDTXPromoInstalls {

    /**
     * pn is the task id that the install reported.
     */
    public static void cancelTask(String pn) {
        if (PSDTIgniteSdkWrapper.igniteService != null) {
            PSDTIgniteSdkWrapper.igniteService.cancel(pn);
        }
    }

    /**
     * Without a connected Ignite service the install fails at once.
     */
    public static void attemptInstall(String pn) {
        if (PSDTIgniteSdkWrapper.igniteService == null || !PSDTIgniteSdkWrapper.IsIgniteConnected) {
            XPromoIgniteHandler.updateInstallState("", pn, XPromoIgniteHandler.PHASE_FAILED, XPromoIgniteHandler.PROGRESS_UNKNOWN);
            return;
        }
        PSDTIgniteSdkWrapper.igniteService.install(pn, (taskId, packageName, phase, progress) -> {
            // A late report of an earlier phase does not take the popup back.
            if (phase < XPromoIgniteHandler.getLastProgressPhase(packageName)) {
                return;
            }
            XPromoIgniteHandler.updateInstallState(taskId, packageName, phase, progress);
        });
    }

    /**
     * The studio's games that are not installed yet are the ones Ignite can offer.
     */
    public static void handleIgniteConnected() {
        XPromoIgniteHandler.setIgniteConnectionStatus(true);
        List<String> available = new ArrayList<>();
        for (String packageName : XPromoConstants.PSGamesPackageIds) {
            if (!PSUtil.isAppInstalled(packageName)) {
                available.add(packageName);
            }
        }
        XPromoIgniteHandler.setAvailablePackages(available);
    }

    public static void handleIgniteDisconnected(String reason) {
        XPromoIgniteHandler.setIgniteConnectionStatus(false);
        XPromoIgniteHandler.setAvailablePackages(new ArrayList<>());
    }
}
