/*
 * Bridges a Dart method channel to native cross-promotion installs and a popup module.
 * handleDartCall splits a comma-separated args string and dispatches on the method name.
 * startInstall either launches or opens a store page for blacklisted packages, or starts an
 * install and asks the popup to show. Progress reported through updateInstallState is forwarded to
 * the popup, and the per-package state is cleared when a task reaches phase 2 or 3. All state is
 * static and shared, and view requests made before Dart reports initStatus 1 are held (only the
 * first) and replayed by handleInitStatus.
 */
package in.mellavo.pspn;

import in.mellavo.common.PSDTXPromoInstalls;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterPopupBridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class XPromoIgniteHandler {
    public static final String MSG_OFFLINE_ERROR = "Looks like you’re not connected to the internet. Please try again when you’re online.";
    public static final String MSG_DOWNLOAD_QUEUED = "Download already queued";
    public static final String MSG_DOWNLOAD_AWAITED = "Another download in progress";

    public static final int PROGRESS_UNKNOWN = -1;
    public static final int PHASE_SCHEDULED = -1;
    public static final int PHASE_DOWNLOADING = 0;
    public static final int PHASE_INSTALLING = 1;
    public static final int PHASE_INSTALLED = 2;
    public static final int PHASE_FAILED = 3;
    public static final int INIT_STATUS_UNKNOWN = -1;
    public static final int INIT_STATUS_FAIL = 0;
    public static final int INIT_STATUS_SUCCESS = 1;

    public static final int DEFAULT_AUTO_CLOSE_DURATION = 0;

    public static final String TRACK_XPROMO = "Xpromo";
    public static final String TRACK_STI_V2 = "sti_v2";

    private static final String FLUTTER_ROUTE = "pspn";
    private static final String FLUTTER_CONTROLLER = "dtignite";
    private static final String FLUTTER_ACTION_UPDATE = "update";
    private static final String FLUTTER_ACTION_VIEW = "view";
    private static final String FLUTTER_ACTION_INIT = "init";

    /**
     * Set from outside through setIgniteConnectionStatus and read back by the connectionStatus
     * Dart call.
     */
    private static boolean isIgniteConnected = false;
    /**
     * Becomes true only when Dart reports initStatus 1; until then showModalPopup buffers into
     * pendingViewParams instead of sending.
     */
    private static boolean isModalInitialized = false;
    /**
     * Packages with an install started here and not yet reported as phase 2 or 3; any entry makes
     * startInstall show a queued or awaited message.
     */
    private static Set<String> activeInstallations = new HashSet<>();
    private static String packagesEncoded = "";
    /**
     * Maps a package name to a suffix used in tracking action names; updateBlacklistedPackages
     * replaces the whole map.
     */
    private static Map<String, String> blacklistedPackages = new HashMap<>();
    /**
     * Holds only phase 0 or 1 per package while its task is in progress.
     */
    private static Map<String, Integer> lastProgressPhase = new HashMap<>();
    private static JSONObject pendingViewParams;

    public static void handleDartCall(MethodCall call, MethodChannel.Result result) {
        String method = call.argument("method");
        String args = call.argument("args");
        // Limit -1 keeps trailing empty fields, so "a,," yields three entries and the length
        // checks below count them.
        String [] splitArgs = args.split(",", -1);
        switch (method) {
            case "initModalView" :
                if(splitArgs.length >= 2) {
                    int duration = DEFAULT_AUTO_CLOSE_DURATION;
                    try {
                        // A non-numeric duration such as "abc" leaves the default 0.
                        duration = Integer.parseInt(splitArgs[1]);
                    } catch (Exception ignored) {}
                    initModalView(splitArgs[0], duration);
                }
                result.success(null);
                break;
            case "startInstall" :
                boolean fromModal = false;
                boolean singleTap = true;
                // With fewer than five fields no install is attempted, yet the call still answers
                // true.
                if(splitArgs.length >= 5) {
                    try {
                        // parseBoolean gives true only for "true" in any letter case; "1" or "yes"
                        // give false.
                        fromModal = Boolean.parseBoolean(splitArgs[3]);
                        singleTap = Boolean.parseBoolean(splitArgs[4]);
                    } catch (Exception ignored) {}
                    startInstall(splitArgs[0], splitArgs[1], splitArgs[2], fromModal, singleTap);
                }
                result.success(true);
                break;
            case "connectionStatus" :
                result.success(getIgniteConnectionStatus());
                break;
            case "packagesAvailable" :
                result.success(getAvailablePackages());
                break;
            case "cancelTask":
                if(splitArgs.length >= 2) {
                    cancelTask(splitArgs[0], splitArgs[1]);
                }
                result.success(true);
                break;
            case "updateBlacklist":
                // Gets the raw args rather than splitArgs, because the method splits
                // comma-separated name:suffix pairs itself.
                updateBlacklistedPackages(args);
                result.success(null);
                break;
            case "initStatus" :
                int initStatus = INIT_STATUS_UNKNOWN;
                if(splitArgs.length >= 1) {
                    try {
                        // "1" marks the modal ready; an unparsable value stays -1, which
                        // handleInitStatus ignores.
                        initStatus = Integer.parseInt(splitArgs[0]);
                    } catch (Exception ignored) {}
                    handleInitStatus(initStatus);
                }
                result.success(null);
                break;
            default : break;
        }
    }

    public static void initModalView(String env, int duration) {
        // Sending init does not set isModalInitialized; views stay buffered until the initStatus
        // call reports success.
        FlutterPopupBridge.initializePopupEngine();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route", FLUTTER_ROUTE);
            jsonObject.put("controller", FLUTTER_CONTROLLER);
            jsonObject.put("action", FLUTTER_ACTION_INIT);

            JSONObject initParams = new JSONObject();
            initParams.put("duration", duration);
            initParams.put("isTablet", PSUtil.isTablet());
            initParams.put("env", env);
            initParams.put("gameId", 33);
            jsonObject.put("initParams", initParams);

            FlutterPopupBridge.sendDataToPopupModule(jsonObject.toString(), false, true);
        } catch(Exception ignored) {}
    }

    public static void startInstall(String packageName,
                                    String location,
                                    String rewardCoins,
                                    boolean fromModal,
                                    boolean singleTap) {

        // Blacklisted packages bypass the install flow, and the tracked action is gp_installed_ or
        // gp_fallback_ plus the mapped suffix, e.g. suffix x gives gp_installed_x.
        if (blacklistedPackages.containsKey(packageName)) {
            if (PSUtil.isAppInstalled(packageName)) {
                // The source is tracked as "modal" or "other" and the tap mode as "1" for single
                // tap or "2" otherwise.
                trackStiActions("gp_installed_" + blacklistedPackages.get(packageName), location,
                        !fromModal ? "other" : "modal", !singleTap ? "2" : "1", packageName);
                PSUtil.launchAnotherGame(packageName);
            } else {
                trackStiActions("gp_fallback_" + blacklistedPackages.get(packageName), location,
                        !fromModal ? "other" : "modal", !singleTap ? "2" : "1", packageName);
                // The market URI opens the store listing for the package when it is not installed.
                PSUtil.openUrl("market://details?id=" + packageName);
            }
            return;
        }

        if (!PSUtil.isOnline()) {
            PSUtil.showMessage(MSG_OFFLINE_ERROR);
            return;
        }

        // A busy queue only informs and tracks; it does not return, so the popup is still
        // requested below.
        if (activeInstallations.size() > 0) {
            if (activeInstallations.contains(packageName)) {
                PSUtil.showMessage(MSG_DOWNLOAD_QUEUED);
            } else {
                PSUtil.showMessage(MSG_DOWNLOAD_AWAITED);
            }
            trackStiActions("download_queue", location,
                    !fromModal ? "other" : "modal", !singleTap ? "2" : "1", packageName);
        }

        // When both flags are false nothing is registered and only the popup is shown; a package
        // already active is never submitted twice.
        if (!activeInstallations.contains(packageName) && (fromModal || singleTap)) {
            activeInstallations.add(packageName);
            PSDTXPromoInstalls.attemptInstall(packageName);
        }

        try {
            JSONObject stateInfo = new JSONObject();
            stateInfo.put("packageName", packageName);
            stateInfo.put("source", location);
            // A non-numeric reward throws here and skips showModalPopup, though any install above
            // has already started.
            stateInfo.put("reward", Integer.parseInt(rewardCoins));
            stateInfo.put("fromModal", fromModal);
            stateInfo.put("singleTap", singleTap);
            showModalPopup(stateInfo);
        } catch (Exception ignored) {}
    }

    public static void cancelTask(String tak_id, String package_name) {
        // Only the task id reaches the installer.
        PSDTXPromoInstalls.cancelTask(tak_id);
    }

    public static void updateBlacklistedPackages(String packages) {
        // An empty string keeps the existing map; otherwise "a.b:x,c.d" rebuilds it with only a.b
        // mapped to x, because c.d has no colon.
        if (!packages.equals("")) {
            // A fresh map means packages left out of the new list are no longer blacklisted.
            blacklistedPackages = new HashMap<>();
            String[] splitPkgs = packages.split(",", -1);
            for (String pkg : splitPkgs) {
                String [] splitParts = pkg.split(":", -1);
                if (splitParts.length == 2) {
                    blacklistedPackages.put(splitParts[0], splitParts[1]);
                }
            }
        }
    }

    public static void setIgniteConnectionStatus(boolean connected) {
        isIgniteConnected = connected;
    }

    public static boolean getIgniteConnectionStatus() {
        return isIgniteConnected;
    }

    public static void setAvailablePackages(List<String> packages) {
        // Joined so the packagesAvailable call can return one string, e.g. [a, b] becomes "a,b".
        packagesEncoded = String.join(",", packages);
    }

    public static String getAvailablePackages() {
        return packagesEncoded;
    }

    /**
     * Forwards each progress report to the popup as an update message, then records phases 0 and
     * 1, while phases 2 and 3 end the task and free the package for a new startInstall.
     */
    public static void updateInstallState(String taskId, String packageName, int phase, int progress) {

        try {
            JSONObject stateInfo = new JSONObject();
            stateInfo.put("taskId", taskId);
            stateInfo.put("packageName", packageName);
            stateInfo.put("phase", phase);
            stateInfo.put("progress", progress);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route", FLUTTER_ROUTE);
            jsonObject.put("controller", FLUTTER_CONTROLLER);
            jsonObject.put("action", FLUTTER_ACTION_UPDATE);
            jsonObject.put("stateInfo", stateInfo);
            FlutterPopupBridge.sendDataToPopupModule(jsonObject.toString(), false, true);
        } catch(Exception ignored) {}

        // Phase -1 (scheduled) is sent to the popup but not recorded.
        if (phase == PHASE_DOWNLOADING || phase == PHASE_INSTALLING) {
            lastProgressPhase.put(packageName, phase);
        }

        if (phase == PHASE_INSTALLED || phase == PHASE_FAILED) {
            activeInstallations.remove(packageName);
            lastProgressPhase.remove(packageName);
        }
    }

    /**
     * Returns -1 for packages with no recorded phase, including ones never started and ones
     * already finished or failed.
     */
    public static Integer getLastProgressPhase(String packageName) {
        return lastProgressPhase.containsKey(packageName) ?
                lastProgressPhase.get(packageName) : PHASE_SCHEDULED;
    }

    public static void trackStiActions(String action, String location, String modal, String singleTap, String pkg) {
        // The two trailing empty strings fill the remaining counter fields.
        Track.trackCounter(TRACK_XPROMO, TRACK_STI_V2, action, location, modal, singleTap, pkg, "", "");
    }

    /**
     * Before init only the first request is kept and later ones are dropped; after init each
     * request is sent at once as a view action.
     */
    private static void showModalPopup(JSONObject viewParams) {
        try {
            if (!isModalInitialized) {
                if (pendingViewParams == null) { // Keep the first request until the modal is ready
                    pendingViewParams = viewParams;
                }
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("route", FLUTTER_ROUTE);
                jsonObject.put("controller", FLUTTER_CONTROLLER);
                jsonObject.put("action", FLUTTER_ACTION_VIEW);
                jsonObject.put("viewParams", viewParams);
                FlutterPopupBridge.sendDataToPopupModule(jsonObject.toString(), false, true);
            }
        } catch (Exception ignored){}
    }

    private static void handleInitStatus(int initStatus) {
        // Any status other than 1, including 0 (fail), leaves the modal uninitialized, so requests
        // keep buffering.
        if (initStatus == INIT_STATUS_SUCCESS) {
            isModalInitialized = true;
            if (pendingViewParams != null) {
                // isModalInitialized is already true, so this call sends the buffered request
                // instead of storing it again, and the buffer is then cleared.
                showModalPopup(pendingViewParams);
                pendingViewParams = null;
            }
        }
    }
}
