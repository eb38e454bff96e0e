/*
 * Declares constants: game ids and package ids, key names, a request id and a notification channel
 * id and name. Both arrays hold eleven entries, and their elements can still be changed by any
 * code, since final fixes only the array reference. CROSS_GAME_PROGRESS and ALL_GAMES_DATA hold
 * the same text as DBHelper's column names.
 */
package in.mellavo.pspn;

import com.unity3d.player.R;

public class XPromoConstants {
    public static final int PSGAMEIDS[] = {9,11,8,14,16,10,15,17,20,18,22};
    public static final String PSGamesPackageIds[] = new String[] { "in.mellavo.wordtrip","in.mellavo.tripcross","in.crossy.daily_crossword","in.WordSearch.WordBliss","in.cardgame.solitaire","com.littleengine.wordpal","in.crossword.wordplanet","in.daily_puzzle.crossword","in.mellavo.wordbingo","in.tripeaks.solitaire","in.mellavo.wordsearch"};
    public static final String CROSS_GAME_PROGRESS = "crossGameProgress";
    public static final String GAME_ID_AS_STRING = "game_id";
    public static final String LAST_UPDATE = "last_update";
    public static final String GLOBAL_SHARED_PREF = "wotr_pref";
    public static final String ALL_GAMES_DATA = "allGamesData";
    public static final String PREF_CONTACTS_PERM = "contacts_permission";
    public static final String TRACK_XPROMO = "XPROMO";
    public static final int CONTACTS_REQUEST_ID = 3224;
    /**
     * Unlike the rest, these two are not final, so any code can reassign them.
     */
    public static String NOTIFICATION_CHANNEL_PUSH = "push_notif";
    public static String NOTIFICATION_CHANNEL_PUSH_NAME = "others";
    public static final int CountryCodes = R.animator.design_appbar_state_list_animator;

}
