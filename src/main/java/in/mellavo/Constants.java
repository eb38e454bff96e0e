/*
 * Holds shared compile-time values: the log tag, file and preference names, server endpoints, the
 * notification channel and broadcast action, tracking event names and time units. Some are meant
 * to be joined by their users; UNITY_NATIVE_CALLBACK_MANAGER, a dot and METHOD_UPDATE_USER_CONSENT
 * form the queue name that GameSpecific accepts. The four notification lists hold title and body
 * pairs.
 */
package in.mellavo;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constants {
    /**
     * Tag passed to android.util.Log by AppActivity and GameSpecific.
     */
    public static final String TAG = "TileEmpire";
    public static final String PACKAGE_NAME = "in.mellavo.triple.mahjong.tile";
    /**
     * Names of files in app storage; GAME_DATA_FILE is the one GameSpecific rewrites, through a
     * temporary sibling named gameInfo2.dat.
     */
    public static final String USER_DATA_FILE = "playerInfo.dat";
    public static final String GAME_DATA_FILE = "gameInfo.dat";
    public static final String FIREBASE_NOTIF_INFO_FILE = "firebaseInfo.dat";
    public static final String RUNTIME_CONFIG_FILE = "runtime.dat";
    /**
     * Sentinel for a missing string value; NOT_FOUND below is the integer counterpart, -1.
     */
    public static final String NOT_FOUND_STR = "not_defined";
    public static final String NOTIFICATION_CHANNEL = "TILEEMPIRE";
    public static final String KEY_TRACK_O= "trackO";
    public static final String NOTIF_PREF="notification";
    public static final String SUPPORT_EMAIL = "support@studio.example";
    public static final int NOT_FOUND = -1;
    public static final int MAX_TRACKING_LEN = 600;
    public static final int MAX_TRACKING_FIELD_LEN = 40;
    public static final int GAME_ID = 33;
    /**
     * Bundle key that marks a notification intent; AppActivity ignores intents without it, and
     * setupLocalBuildUpdateNotification writes its payload under the same literal key.
     */
    public  static final String NOTIF_DATA_KEY ="info";
    /**
     * The game and login servers each come as a production constant and a _STAGING counterpart.
     */
    public static final String GAME_SERVER = "https://prod.studio.example/ttr/rest";
    public static final String GAME_SERVER_STAGING = "https://staging.studio.example/ttr/rest";
    public static final String LOGIN_SERVER = "https://prod.studio.example/id/login";
    public static final String LOGIN_SERVER_STAGING = "https://staging.studio.example/id/login";
    public static final String TRACKING_SERVER = "https://track.studio.example/tracking/rest";
    public static final String QUESTS_DATA = "tilescapes_quests.json";
    /**
     * 60 * 60 = 3600; DAY_IN_SECONDS builds on it as 24 * 3600 = 86400, the same as SECONDS_IN_DAY
     * further down.
     */
    public static final int HOUR_IN_SECONDS = 60* 60;
    public static final int DAY_IN_SECONDS = 24* HOUR_IN_SECONDS;
    public static final String GRAPH_API_BASE = "https://graph.facebook.com";
    public static final String AD_INTEL_SERVER = "https://adintel.example:2096/";
    public static final String ONLINE_CHECK_HOST = "ping.example";

    public static final String LAST_DAILY_CHALLENGE_NOTIF_SHOWN = "last_daily_challenge_notif_shown";
    public static final String EXPERIMENTS_FILE = "expinfo.dat";

    public static final String EXP_DAILY_CHALLENGE = "daily_challenge";

    public static final int EXP_VAR_CONTROL = 0;

    public static final int EXP_VAR_1 = 1;
    public static final int EXP_VAR_2 = 2;

    /**
     * Target game object and method for Unity messages; joined with a dot as
     * NativeCallbackHandler.UpdateUserConsent, they give one of the two names GameSpecific allows
     * in the callback queue.
     */
    public static final String UNITY_NATIVE_CALLBACK_MANAGER = "NativeCallbackHandler";
    public static final String METHOD_UPDATE_USER_CONSENT = "UpdateUserConsent";

    public static final int CLIENT = 0;
    public static final int KEEP_ACTIVITY = 1;
    /**
     * SharedPreferences file that holds the adRevFix flag, which stops the game data rewrite from
     * running again once it has completed.
     */
    public static final String PREFS_NAME = "GamePrefs";

    public static final int ADJUST_SEC_0 = 0;
    public static final int ADJUST_SEC_1 = 0;
    public static final int ADJUST_SEC_2 = 0;

    public static final int ADJUST_SEC_3 = 0;

    public static final int ADJUST_SEC_4 = 0;

    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";


    public static final String ADJUST_INCENT_LEVEL_REACHED = "YOUR_ADJUST_EVENT_TOKEN_1";

    public static final String ADJUST_CUSTOM_INSTALL_TOKEN = "YOUR_ADJUST_EVENT_TOKEN_2";
    public static final String ADJUST_PURCHASE_TOKEN = "YOUR_ADJUST_EVENT_TOKEN_3";

    public static final String TRACK_INSTALL_GROWTH = "install_growth";

    public static final String TRACK_GENERIC = "generic";
    public static final String PREFS_MISC = "prefs_misc";
    public static final String PREFS_MISC_INSTALL_REFERRER_KEY = "install_referrer";

    public static final String NOTIFICATION_SHARED_PREFS = "notification_shared_pref";
    /**
     * The leading dot makes this a hidden file name on Android's Linux file system.
     */
    public static final String NOTIF_FILE = ".scheduledAlarms.dat";
    /**
     * Broadcast action set on the local notification intent that GameSpecific builds; that intent
     * is also given an explicit target class.
     */
    public static final String GAME_INTENT = "in.mellavo.tile.match.alarm.action.trigger";

    /**
     * Counted in minutes: GameSpecific multiplies it by 60, so a background gap above 300 seconds
     * calls for a restart.
     */
    public static final int DURATION_FOR_RESTART = 5;

    public static final int PING_CHECK_INTERVAL = 30;

    /**
     * Installer packages of Digital Turbine's preloads: an install from one of them is a DT build.
     */
    public static final List<String> DT_BUILD_INSTALLER_PACKAGE_NAMES = Arrays.asList("com.digitalturbine.ignite", "com.dti.ignite");

    /**
     * Notification slot ids; evening is 2 and afternoon 3, so the values do not follow time-of-day
     * order and no ordering should be read from them.
     */
    public final static int NOTIF_DAILY_MORNING = 1;
    public final static int NOTIF_DAILY_EVENING = 2;
    public final static int NOTIF_DAILY_AFTERNOON = 3;
    public final static int NOTIF_EARLY_LEVELS = 4;

    public final static ArrayList<Pair<String, String>> C_MORNING_NOTIF = new ArrayList<Pair<String, String>>(){{
        add(new Pair<String, String>("Time to work that brain\uD83E\uDDE0", "Play a game!"));
        add(new Pair<String, String>("It's Happy Hour! \uD83D\uDE09", "Relax with a calming game."));
        add(new Pair<String, String>("Good morning! \uD83C\uDF1E", "Let's seize the day with Tile Match!"));
        add(new Pair<String, String>("It's a great day \uD83D\uDE0E", "Tile Match will make it better!"));
    }};
    public final static ArrayList<Pair<String, String>> C_AFTERNOON_NOTIF = new ArrayList<Pair<String, String>>(){{
        add(new Pair<String, String>("Ready to finish your game?", "Let's go! \uD83D\uDCAA"));
        add(new Pair<String, String>("Time to re-energize \uD83D\uDD0B\uFE0F", "Play Tile Match"));
        add(new Pair<String, String>("Time for a boost \u2615\uFE0F", "Energize with Tile Match"));
    }};
    public final static ArrayList<Pair<String, String>> C_EVENING_NOTIF = new ArrayList<Pair<String, String>>(){{
        add(new Pair<String, String>("How about one more level?", "Continue your journey"));
        add(new Pair<String, String>("Keep playing!", "Tile Match misses you."));
        add(new Pair<String, String>("Flex those brain muscles \uD83E\uDD2F\uFE0F", "Challenge yourself with a round of Tile Match"));
    }};
    /**
     * Holds a single entry; setupLocalBuildUpdateNotification reads index 0, so this list must not
     * be empty.
     */
    public final static ArrayList<Pair<String, String>> C_GENERIC = new ArrayList<Pair<String, String>>(){{
        add(new Pair<String, String>("Hey you forgot to feed your brain! \uD83E\uDDE0\uD83D\uDE0F", "Match tiles, solve puzzles and keep your mind sharp! \uD83D\uDE0E\uD83D\uDCD6"));
    }};

    /**
     * Event name strings passed to tracking calls; they are plain labels, and no logic in this
     * file depends on their values.
     */
    public static final String TRACK_FIREBASE = "firebase";
    public static final String TRACK_LEADERBOARD = "leaderboard";
    public static final String TRACK_PAYMENTS = "payments";
    public static final String TRACK_CLOSE = "close";
    public static final String TRACK_VIEW = "view";
    public static final String TRACK_LOAD = "load";
    public static final String TRACK_HINT = "hint";
    public static final int TRACK_MOD_VAL = 10000;
    public static final int TRACK_ORIGIN_MAX = 100000;
    public static final String TRACK_ALARM_RECEIVED_1 = "alarm_received_1";
    public static final String TRACK_PUSH = "push";
    public static final String TRACK_SENT = "sent";
    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_SUCCESS = "success";
    public static final String TRACK_LOAD_FAIL = "load_fail";
    public static final String TRACK_OTHER = "other";
    public static final String TRACK_CRASH = "crash";
    public static final String TRACK_EXCEPTION = "exception";
    public static final String TRACK_DEBUG = "debug";
    public static final String TRACK_CHAPTER_COMPLETE = "chapter_complete";
    public static final String TRACK_APP_OPEN = "app_open";
    public static final String TRACK_GAME = "game";
    public static final String TRACK_DC = "dc";
    public static final String TRACK_DLR = "dlr";
    public static final String TRACK_RACE_LEADERBOARD = "race_lb";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_ERROR = "error";
    public static final String TRACK_INCENT = "incent";
    public static final String TRACK_SCREEN = "screen";
    public static final String TRACK_FAIL = "fail";
    public static final String TRACK_DC_STREAK_LAPSER = "dc_streak_lapser";
    public static final String TRACK_BLOCKED = "blocked";
    public static final String TRACK_NOT_BLOCKED = "not_blocked";
    public static final String TRACK_ONLINE = "online";

    public static final String TRACK_INIT_NOT_DONE = "init_not_complete";
    public static final String TRACK_INSTALL = "install";

    /**
     * Repeats DAY_IN_SECONDS as a literal 86400; SECONDS_IN_HOUR and SECONDS_IN_MINUTE follow as
     * 3600 and 60.
     */
    public static final int SECONDS_IN_DAY = 86400;

    public static final int SECONDS_IN_HOUR = 3600;
    public static final int SECONDS_IN_MINUTE = 60;
    public static final String TRACK_FB_API = "fb_api";
    public static final String NATIVE_TRACK_FILE = "track_android.dat";
    public static final String TRACK_PUZZLE_PREVIEW = "puzzle_preview";
    public static final String TRACK_DEVICE_ID = "device_id";
    public static final String TRACK_DEVICE_MODEL = "device_model";
    public static final String TRACK_DEVICE_WIDTH = "device_width";

    public static final String TRACK_DEVICE_HEIGHT = "device_height";
    public static final String TRACK_COUNTRY = "country";
    public static final String TRACK_CPU_ARCH = "cpu_arch";
    public static final int TRACK_SYNC_INTERVAL = 300;

}
