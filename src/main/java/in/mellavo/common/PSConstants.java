/*
 * Holds shared constants: preference file names and keys, event labels passed to Track and
 * Analytics, server base URLs, experiment keys with variant numbers, and negative sentinel codes
 * with their string forms. InstallReferrer uses the misc preference file and key, the install,
 * react, download-source and fb_amm labels; PSPrivacy uses TAG. Many values are written to
 * preferences or sent to servers, so changing a string changes the stored key or reported label
 * rather than just a name in code.
 */
package in.mellavo.common;

public class PSConstants {
    public static final String PACKAGE_NAME = "in.mellavo.common";
    public static final String PREFS_NAME = "GamePrefs";
    public static final String PREF_LAST_SYNC_DAY = "LAST_SYNC_DAY";
    public static final String TAG = "MellaVo";
    public static final String AD_INTELLIGENCE_FILE = "ad_intelligence.json";
    public static final String PREF_CONS_LOGIN_DAYS = "cons_login_days";
    /**
     * These three values are IAB consent key names, so they must keep this exact spelling to match
     * entries written under that standard.
     */
    public static final String PREFS_SMAATO_CONSENT = "IABConsent_CMP";
    public static final String PREFS_SMAATO_CONSENT_PRESENT_KEY = "IABConsent_CMPPresent";
    public static final String PREFS_SMAATO_GDPR_APPLICABLE_KEY = "IABConsent_SubjectToGDPR";
    /**
     * PREFS_MISC names the preference file; PREFS_MISC_INSTALL_REFERRER_KEY is the boolean
     * InstallReferrer sets true after its delayed tracking, so renaming it makes existing installs
     * report their referrer again.
     */
    public static final String PREFS_MISC = "prefs_misc";
    public static final String PREFS_MISC_INSTALL_REFERRER_KEY = "install_referrer";
    public static final int REQ_CODE_SPEECH_INPUT = 100;
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_VIEW = "view";
    public static final String TRACK_HIDDEN = "hidden";
    public static final String TRACK_FAIL = "fail";
    public static final String TRACK_LOAD_FAIL = "load_fail";
    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_VIEW_ERROR = "view_error";
    public static final String TRACK_VIEW_FAIL = "view_fail";
    public static final String TRACK_LOAD_SUCCESS_FAIL = "load_s_fail";
    public static final String TRACK_EXPIRED = "expired";
    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_RESPONSE = "response";
    public static final String TRACK_CLOSE = "close";
    public static final String TRACK_MINIMIZE = "minimize";
    public static final String TRACK_ERROR = "error";
    public static final String TRACK_SUCCESS = "success";
    public static final String TRACK_W2E = "w2e";
    /**
     * InstallReferrer sends install by default and switches to react when the loaded user already
     * has a non-empty ref id.
     */
    public static final String TRACK_INSTALL = "install";
    public static final String TRACK_INSTALL_GROWTH = "install_growth";
    public static final String TRACK_EXCEPTION  = "exception";
    public static final String TRACK_CRASH  = "crash";
    public static final String TRACK_RID  = "rid";
    public static final String TRACK_FIREBASE  = "firebase";
    public static final String TRACK_COUNTRY  = "country";
    public static final String TRACK_CPU_ARCH  = "cpu_arch";
    public static final String TRACK_DEVICE_ID  = "device_id";
    public static final String TRACK_DEVICE_MODEL  = "device_model";
    public static final String TRACK_DEVICE_HEIGHT  = "device_height";
    public static final String TRACK_DEVICE_WIDTH  = "device_width";
    public static final String TRACK_PUSH  = "push";
    public static final String TRACK_LEVEL_START  = "level_start";
    public static final String TRACK_LEVEL_END  = "level_end";
    public static final String TRACK_LEVEL_HIGH  = "level_high";
    public static final String TRACK_TRIGGER_NOTIF  = "trigger_notif";
    public static final String TRACK_SCHEDULED  = "schedule";
    public static final String TRACK_GOOGLE_INSTALL  = "google_install";
    public static final String TRACK_DEBUG  = "debug";
    public static final String TRACK_ALARM  = "alarm";
    public static final String TRACK_ALARM_RECEIVED  = "alarm_received";
    public static final String TRACK_ONLINE  = "online";
    public static final String TRACK_LOCAL  = "local";
    public static final String TRACK_SENT  = "sent";
    public static final String TRACK_NOT_SENT  = "not_sent";
    public static final String TRACK_SCREEN = "screen";
    public static final String TRACK_MOPUB_ILRD = "mopub_ilrd";
    public static final String TRACK_ADMOB_ILRD = "admob_ilrd";
    public static final String TRACK_ADJUST_DEBUG = "pii_debug_adjust";
    public static final String TRACK_AD_TRACKING = "ad_tracking";
    /**
     * Event label for the counter built from the "source" block inside referrer utm_content JSON.
     */
    public static final String TRACK_FB_AMM = "fb_amm";
    public static final String TRACK_INTERSTITIAL = "interstitial";
    public static final String TRACK_BANNER = "banner";
    public static final String TRACK_FIRST_LAUNCH = "first_launch";
    public static final String TRACK_FIRST_LAUNCH_PII = "pii_first_launch";

    public static final String TRACK_START = "start";
    public static final String TRACK_ANY = "any";
    public static final String TRACK_SCREEN_LOADED = "screen_loaded";
    /**
     * InstallReferrer picks playstore_dl when verifyInstallerId passes and unknown_dl otherwise,
     * sending it in place of utm_term.
     */
    public static final String TRACK_PLAY_STORE_DL = "playstore_dl";
    public static final String TRACK_UNKNOWN_DL = "unknown_dl";
    public static final String TRACK_REACT = "react";
    public static final String TRACK_BIDMACHINE = "bidmachine";
    public static final String TRACK_NATIVE_LOAD_COMPLETE = "native_load_complete";
    public static final String TRACK_LOADTIME = "loadtime";
    public static final String TRACK_SESSION_SUCCESS = "session_success";
    public static final String TRACK_PERF = "perf";
    public static final int TRACK_MOD_VAL = 10000;
    public static final String TRACK_ROUNDED = "rounded";
    public static final int TRACK_ORIGIN_MAX = 100000;
    /**
     * The REST base URLs end without a slash while AD_INTEL_SERVER ends with one, so code joining
     * paths to them must allow for the difference.
     */
    public static final String TRACKING_SERVER = "https://backend.example:11000/rest";
    // Graph API constants
    public static final String GRAPH_API_BASE = "https://graph.facebook.com";
    // 24 hours
    public static final int FRIENDS_FETCH_INTERVAL = 60 * 60 * 24;
    public static final String SHARED_PREFERENCE_KEY = "PS_SHARED_PREF";
    public static final String LOGIN_SERVER = "https://backend.example:9001/rest";
    public static final String LOGIN_SERVER_STAGING = "https://backend.example:12001/rest";
    // Ad intelligence server
    public static final String AD_INTEL_SERVER = "https://adintel.example:2096/";
    public static final String EXP_RENDER_RATE_INTERSTITIALS = "psciRenderRateInterstitials";
    public static final String EXP_BID_MACHINE = "psciBidMachine";
    public static final String RUNTIME_RENDER_RATE_THRESHOLD = "psciMinRRT";
    /**
     * Experiment variant indexes run from 0 for control to 3.
     */
    public static final int EXP_VAR_CONTROL  = 0;
    public static final int EXP_VAR_1  = 1;
    public static final int EXP_VAR_2  = 2;
    public static final int EXP_VAR_3  = 3;
    public static final String BIG_IMAGE = "image_big";
    public static final String SMALL_IMAGE = "image_small";

    public static final int NETWORK_CHECK_INTERVAL = 5;
    /**
     * Each negative code has a matching string, and the four values -1 to -4 are distinct, so no
     * two sentinels collide.
     */
    public static final int NO_FB_CONNECT = -2;
    public static final String NO_FB_CONNECT_STR = "no_fbconnect";
    public static final String NO_INVITABLE_FRIENDS_STR = "no_invitable";
    public static final int NO_INVITABLE_FRIENDS = -3;

    public static final String NOT_FOUND_STR = "not_defined";
    public static final int NOT_FOUND = -1;

    public static final String NO_INVITE_IMAGE_STR = "no_image";
    public static final int NO_INVITE_IMAGE = -4;
}
