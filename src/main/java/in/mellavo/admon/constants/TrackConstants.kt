/*
 * Defines the string keys used for ad tracking: event names, track types, more detailed sub-types,
 * result values and feature names, all as compile-time constants in one object. Two read-only maps
 * at the end give a set of those keys integer ranks, one map for app-open checks and one for audio
 * ad checks. Several keys appear in both maps with different ranks. Because every key is matched
 * as an exact, case-sensitive string, renaming a value changes what any consumer receives.
 */
package `in`.mellavo.admon.constants

/**
 * As a Kotlin object this is a single instance. Each const val is inlined into calling code at
 * compile time, so code compiled against an older value keeps that value until it is rebuilt.
 */
object TrackConstants {
    /**
     * Feature names such as this one, AD_TRACK_FEATURE_DT_BUILD and the group further down use
     * PascalCase values. Event and reason keys use snake_case, so the two groups can't be told
     * apart by constant name alone, only by value.
     */
    const val AD_TRACK_FEATURE_UID_INTEGRATION = "UIDIntegration"
    const val AD_TRACK_FEATURE_RUNTIME = "feature_runtime"
    const val AD_TRACK_FEATURE_ELIGIBILITY = "feature_eligibility"
    const val AD_TRACK_COUNTRY_ELIGIBILITY = "country_eligibility"
    const val AD_TRACK_RV_IN_IT_ELIGIBILITY = "rv_in_it_eligibility"
    const val AD_TRACK_IMPS_ELIGIBILITY = "imps_eligibility"
    const val AD_TRACK_CONSENT = "consent"
    const val AD_TRACK_APP_OPEN = "app_open"
    const val AD_TRACK_APP_MINIMIZE = "app_minimize"
    const val AD_TRACK_APP_OPEN_TRIGGER = "app_open_trigger"
    const val AD_TRACK_APP_OPEN_INIT = "app_open_init"
    const val AD_TRACK_AUDIO = "audio"
    const val AD_TRACK_APP_RESUME = "app_resume"
    const val AD_TRACK_PNP_STATUS = "pnp_status"
    const val AD_TRACK_UID = "uid"
    const val AD_TRACK_CONFIG_LOADED = "config_loaded"
    const val AD_TRACK_CONFIG_SAVED = "config_saved"
    const val AD_TRACK_CONFIG_DOWNLOAD_ATTEMPT = "config_download_attempt"
    const val AD_TRACK_CONFIG_DOWNLOADED = "config_downloaded"
    const val AD_TRACK_CONFIG_OPTED = "config_opted"
    /**
     * These hold the text "true" and "false", not Booleans, so any check must compare strings. For
     * example, the Boolean true is not equal to AD_TRACK_TRUE.
     */
    const val AD_TRACK_TRUE = "true"
    const val AD_TRACK_FALSE = "false"
    const val AD_TRACK_DEBUG = "debug"
    const val AD_TRACK_FRESH = "fresh"
    const val AD_TRACK_NORMAL = "normal"
    const val AD_TRACK_START = "start"
    const val AD_TRACK_REQUEST_START = "request_start"
    const val AD_TRACK_REQUEST = "request"
    const val AD_TRACK_VIEW_REQUEST = "view_request"
    const val AD_TRACK_GAME_VIEW_REQUEST = "game_view_request"
    const val AD_TRACK_GAME_RETURN = "game_return"
    const val AD_TRACK_AD_CRASHES_BOUNCE = "ad_crashes_bounce"
    const val AD_TRACK_EXCEPTION = "exception"
    const val AD_TRACK_INTERSTITIAL = "interstitial"
    const val AD_TRACK_BANNER = "banner"
    const val AD_TRACK_SUCCESS = "success"
    const val AD_TRACK_FAILED = "failed"
    const val AD_TRACK_AVAILABLE = "available"
    const val AD_TRACK_NOT_AVAILABLE = "not_available"
    const val AD_TRACK_HIDDEN = "hidden"
    const val AD_TRACK_DEFAULT_PHASE = "default_phase"
    const val AD_TRACK_REVERTED = "reverted"
    const val AD_TRACK_HISTORIC_DATA_TRACKING = "historic_data_tracking"
    const val AD_TRACK_HISTORIC_PLACEMENT_TRACKING = "historic_placement_tracking"
    const val AD_TRACK_AUDIOMOB = "audiomob"
    /**
     * The value has an upper-case RV in the middle. Matching is case-sensitive, so
     * "admon_payer_rv_cooldown" would not equal it.
     */
    const val AD_TRACK_ADMON_PAYER_RV_COOLDOWN = "admon_payer_RV_cooldown"
    const val AD_TRACK_PUZZLE_OPEN_COOLDOWN = "puzzle_open_cooldown"
    const val AD_TRACK_DAU_DAYS = "dau_days"
    const val AD_TRACK_CALENDAR_DAY = "calendar_day"
    const val AD_TRACK_MIN_SESSION = "min_session"
    const val AD_TRACK_PAYER_FLAG = "payer_flag"
    const val AD_TRACK_DT_FLAG = "dt_flag"

    const val AD_TRACK_FEATURE_DT_BUILD = "DTBuild"

    // ad_track event base track types
    const val AD_TRACK_INIT_START = "init_start"
    /**
     * The init keys here run in the order start, request, callback, status. The names alone do not
     * fix the order in which events are sent.
     */
    const val AD_TRACK_INIT_REQUEST = "init_request"
    const val AD_TRACK_INIT_CALLBACK = "init_callback"
    const val AD_TRACK_INIT_STATUS = "init_status"

    const val AD_TRACK_LOAD = "load"
    const val AD_TRACK_LOAD_STATUS = "load_status"
    const val AD_TRACK_FAIL = "fail"
    const val AD_TRACK_REQUEST_FAIL = "request_fail"
    const val AD_TRACK_LOAD_FAIL = "load_fail"
    const val AD_TRACK_VIEW_FAIL = "view_fail"
    const val AD_TRACK_VIEW = "view"
    const val AD_TRACK_VIEW_ERROR = "view_error"
    const val AD_TRACK_ERROR = "error"
    const val AD_TRACK_GRANT = "grant"
    const val AD_TRACK_END = "end"
    const val AD_TRACK_COMPLETED = "completed"
    const val AD_TRACK_STOPPED = "stopped"
    const val AD_TRACK_SKIPPED = "skipped"
    const val AD_TRACK_SHOW_AUDIO_CPM = "show_audio_cpm"
    const val AD_TRACK_VIEW_CPM = "view_cpm"
    const val AD_TRACK_NO_AD = "no_ad"
    const val AD_TRACK_CLICK = "click"
    const val AD_TRACK_CLOSE = "close"
    const val AD_TRACK_PAUSE = "pause"
    const val AD_TRACK_RESUME = "resume"
    const val AD_TRACK_MUTE = "mute"
    /**
     * The constant name says COMPLETE but the value is "video_completed". The value is distinct
     * from AD_TRACK_COMPLETED ("completed"), so the two never match each other.
     */
    const val AD_TRACK_VIDEO_COMPLETE = "video_completed"
    const val AD_TRACK_AD_DESTROY = "ad_destroy"
    const val AD_TRACK_AD_FORCE_CLOSE = "ad_force_close"
    const val AD_TRACK_AD_SWITCH = "ad_switch"

    const val AD_TRACK_MULTIPLE_BANNERS = "multiple_banners"
    const val AD_TRACK_MULTIPLE_INTERSTITIALS = "multiple_interstitials"
    const val AD_TRACK_W2E = "w2e"
    const val AD_TRACK_AD_TRIGGER = "ad_trigger"
    const val AD_TRACK_AD_TRIGGER_DETAILED = "ad_trigger_detailed"

    // verbose level sub track types
    const val AD_TRACK_NORMAL_INIT = "normal_init"
    const val AD_TRACK_CONSENT_SDK = "consent_sdk"
    const val AD_TRACK_GRANT_APPROVED = "grant_approved"
    /**
     * The name says LAUNCH_COOLDOWN but the value is "launch_cooldown_time". It is also a key in
     * AD_APP_OPEN_TRACKING_PRIORITY, so that map holds the longer string.
     */
    const val AD_TRACK_APP_LAUNCH_COOLDOWN = "launch_cooldown_time"
    const val AD_TRACK_AD_UNIT_INIT = "ad_unit_init"
    const val AD_TRACK_HARD_LAUNCH = "hard_launch"
    const val AD_TRACK_SOFT_LAUNCH = "soft_launch"
    const val AD_TRACK_BANNER_INIT = "banner_init"
    const val AD_TRACK_INTERSTITIAL_INIT = "interstitial_init"
    const val AD_TRACK_W2E_INIT = "w2e_init"
    const val AD_TRACK_SELECTIVE_INIT = "selective_init"
    const val AD_TRACK_SELECTIVE_DE_INIT = "selective_de_init"
    const val AD_TRACK_REVOKE = "revoke"
    const val AD_TRACK_RESET = "reset"
    const val AD_TRACK_DEFAULT_REVERTED = "default_reverted"
    const val AD_TRACK_AD_NOT_AVAILABLE = "ad_not_available"
    const val AD_TRACK_RETRY = "retry"
    const val AD_TRACK_LAUNCH_SWITCH = "launch_switch"
    const val AD_TRACK_ODEEO = "odeeo"
    const val AD_TRACK_PUZZLE_CLEAR = "puzzle_clear"
    const val AD_TRACK_HEALTH = "health"
    const val AD_TRACK_PRICE_CEILING_SET = "price_ceiling_set"
    const val AD_TRACK_DATA_ABSENT = "data_absent"
    const val AD_TRACK_ADVERTISING_TOKEN = "advertising_token"
    const val AD_TRACK_MEMORY = "memory"
    const val AD_TRACK_FLOW_LOGIC = "flow_logic"
    const val AD_TRACK_RUNTIME_INVALID = "runtime_invalid"
    const val AD_TRACK_RUNTIME_VARIANT = "runtime_variant"
    const val AD_TRACK_AD_TRACKING_MAX = "ad_tracking_max"
    const val AD_TRACK_AD_TRACKING_ID = "ad_tracking_id"
    const val AD_TRACK_AD_TRACKING_AUDIO = "ad_tracking_audio"
    const val AD_TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative"
    const val AD_TRACK_SOUND_NOT_ON = "sound_not_on"
    const val AD_TRACK_SOUND_TRACKING = "sound_tracking"
    const val AD_TRACK_PCF_SET = "pcf_set"
    const val AD_TRACK_LOGO_POSITION = "logo_position"
    const val AD_TRACK_GENERATE_IDENTITY = "generate_identity"

    const val AD_TRACK_HISTORIC_DEBUG = "historic_debug"

    /**
     * The mediation and ILRD keys here are plain string constants like the rest. Nothing in this
     * object links them to any other key.
     */
    const val AD_TRACK_MAX_MEDIATION = "max_mediation"
    const val AD_TRACK_MEDIATION_INTEGRATION = "mediation_integration"
    const val AD_TRACK_MEDIATION_INIT = "mediation_init"
    const val AD_TRACK_MEDIATION_ADUNITS = "mediation_adunits"
    const val AD_TRACK_MAX_ILRD = "max_ilrd"
    const val AD_TRACK_AUDIO_ILRD = "audio_ilrd"

    const val AD_TRACK_PHASE_CHANGE = "phase_change"

    const val AD_TRACK_IT_AD_COOLDOWN = "it_ad_cooldown"
    const val AD_TRACK_W2E_AD_COOLDOWN = "w2e_ad_cooldown"
    const val AD_TRACK_PUZZLE_GAP = "puzzle_gap"
    const val AD_TRACK_PUZZLE_GAP_LIMIT = "puzzle_gap_limit"
    const val AD_TRACK_FREQUENCY_GAP = "frequency_gap"

    const val AD_TRACK_GRID_CELL_OVERLAP = "grid_cell_overlap"
    const val AD_TRACK_PUZZLE_LEFT_WORDS = "puzzle_left_words"
    const val AD_TRACK_PUZZLE_NUM = "puzzle_num"

    const val AD_TRACK_PHASE_REVERTED_CHANGE = "phase_reverted_change"

    const val AD_TRACK_USER_EMAIL = "user_email"
    const val AD_TRACK_USER_OPT_OUT = "user_opt_out"
    const val AD_TRACK_FIREBASE_VALIDATION = "firebase_validation"

    /**
     * The explicit String type on this group changes nothing, because a const val initialised with
     * a string literal is already a String.
     */
    const val AD_TRACK_FEATURE_MULTIPLE_BANNERS: String = "MultipleBanner"
    const val AD_TRACK_FEATURE_EARLY_COHORT: String = "EarlyCohort"
    const val AD_TRACK_FEATURE_PRICE_CEILING_BANNER: String = "PriceCeilingBanner"
    const val AD_TRACK_FEATURE_SELECTIVE_INIT: String = "SelectiveInit"
    const val AD_TRACK_FEATURE_LIMITED_AD_TYPES_INIT: String = "LimitedAdTypesInit"
    const val AD_TRACK_FEATURE_RV_CACHING: String = "RVCaching"
    const val AD_TRACK_FEATURE_RV_PAYER_COOLDOWN: String = "RVPayerCoolDown"
    const val AD_TRACK_FEATURE_RV_AFTER_REWARD: String = "RVAfterReward"
    const val AD_TRACK_FEATURE_AUDIO_AD: String = "AudioAd"
    const val AD_TRACK_FEATURE_APP_OPEN: String = "AppOpen"
    const val AD_TRACK_FEATURE_AD_SURFACING: String = "AdSurfacing"
    const val AD_TRACK_FEATURE_REDUCED_REWARDED_VIDEO = "ReducedRewardedVideo"
    const val AD_TRACK_FEATURE_IT_CACHING_V3: String = "ITCachingV3"
    const val AD_TRACK_FEATURE_FORCE_CLOSE: String = "ForceClose"
    const val AD_TRACK_FEATURE_AUDIO_MEDIATED_LAYER: String = "AudioMediatedLayer"

    /**
     * This is a plain val rather than const because mapOf is not a compile-time constant. The map
     * is built when the object is first initialised and cannot be modified through the Map
     * interface. Ranks run from 0 to 3, and the three cooldown keys tie at 3. For example, a
     * lookup of "puzzle_gap" returns 2, and a lookup of a key not listed returns null. The
     * trailing comma after the last pair is allowed Kotlin syntax.
     */
    val AD_APP_OPEN_TRACKING_PRIORITY = mapOf(
        AD_TRACK_MIN_SESSION to 0,
        AD_TRACK_FREQUENCY_GAP to 1,
        AD_TRACK_PUZZLE_GAP to 2,
        AD_TRACK_IT_AD_COOLDOWN to 3,
        AD_TRACK_W2E_AD_COOLDOWN to 3,
        AD_TRACK_APP_LAUNCH_COOLDOWN to 3,
    )

    /**
     * The value has the plural "ads" ("audio_ads_seen_limit") even though the name says AD_SEEN.
     * These const vals are inlined, so declaring them after AD_APP_OPEN_TRACKING_PRIORITY and
     * before the audio map does not affect how either map is initialised.
     */
    const val AD_TRACK_AUDIO_AD_COOLDOWN = "audio_ad_cooldown"
    const val AD_TRACK_AUDIO_AD_SEEN_LIMIT = "audio_ads_seen_limit"

    /**
     * This map has eleven keys with ranks from 0 to 7, and four cooldown keys share rank 4. The IT
     * and W2E cooldown keys rank 4 here but 3 in AD_APP_OPEN_TRACKING_PRIORITY, so a rank is only
     * meaningful within its own map. For example, "sound_not_on" maps to 1 here and is absent from
     * the app-open map.
     */
    val AD_AUDIO_AD_TRACKING_PRIORITY = mapOf(
        AD_TRACK_PNP_STATUS to 0,
        AD_TRACK_SOUND_NOT_ON to 1,
        AD_TRACK_GRID_CELL_OVERLAP to 2,
        AD_TRACK_PUZZLE_GAP_LIMIT to 3,
        AD_TRACK_AUDIO_AD_COOLDOWN to 4,
        AD_TRACK_IT_AD_COOLDOWN to 4,
        AD_TRACK_W2E_AD_COOLDOWN to 4,
        AD_TRACK_PUZZLE_OPEN_COOLDOWN to 4,
        AD_TRACK_PUZZLE_LEFT_WORDS to 5,
        AD_TRACK_AUDIO_AD_SEEN_LIMIT to 6,
        AD_TRACK_AD_NOT_AVAILABLE to 7,
    )


}
