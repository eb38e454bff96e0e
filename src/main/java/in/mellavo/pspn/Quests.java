/*
 * Holds daily-quest and xpromo notification settings in one lazily created instance, filled from
 * JSON files through PSPNGameSpecific. setContext must come first, since get throws until a
 * Context is set; after that every get reloads the saved files into the same instance before
 * returning it. A key missing from the files leaves the field's current value, so values from an
 * earlier load or the defaults below remain. The static save methods write the files that load
 * reads back.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.util.Log;

import in.mellavo.PSPNGameSpecific;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quests {

    private static Quests quests;
    private static Context context;

    /**
     * Defaults used until a load finds the key: no daily quest notification, unlock time 0, the
     * global cap obeyed, xpromo cap 0 and empty lists.
     */
    private boolean shouldShowDailyQuestNotif = false;
    private boolean isDailyQuestCompleted = false;
    private long dailyQuestUnlockTime = 0;
    private boolean shouldObeyGlobalNotifCap = true;
    private int xpromoNotifCap = 0;
    private JSONObject xpromoNotifInformation = new JSONObject();
    private JSONArray xpromoNotifAlarmsInformation = new JSONArray();
    private boolean shouldSetXpromoAlarm = false;
    private ArrayList<String> xpromoNotifStrings = new ArrayList<String>();
    private ArrayList<Double> xpromoNotifRewards = new ArrayList<Double>();
    private ArrayList<Integer> xpromoNotifRewardType = new ArrayList<Integer>();

    private Quests(){}

    static public Quests get() throws Exception {
        if (context == null) {
            throw new Exception("Quest context must be initialized before asking for game object.");
        }

        if (quests == null) {
            quests = new Quests();
        }

        // Load saved quest state
        quests.load();
        // load's result is ignored: when nothing is saved or parsing fails, get still returns the
        // instance with whatever values it held.
        return quests;
    }

    static public void setContext(Context c) {
        context = c;
    }

    static public boolean isContextSet() {
        return (context != null);
    }

    /**
     * Saves the three daily quest values to notif_tilescapes_quests.json, the first file load
     * reads. The unlock time arrives as an int and is read back with getLong; errors are logged,
     * not thrown.
     */
    static public void saveNotifData(int dailyQuestUnlockTime,boolean shouldShowDailyQuestNotif,boolean isDailyQuestCompleted) {
        try{
            JSONObject notifData = new JSONObject();
            notifData.put("shouldShowDailyQuestNotif", shouldShowDailyQuestNotif);
            notifData.put("isDailyQuestCompleted", isDailyQuestCompleted);
            notifData.put("dailyQuestUnlockTime", dailyQuestUnlockTime);
            PSPNGameSpecific.saveToLocalStorage("notif_tilescapes_quests.json", notifData.toString());
        }
        catch(Exception e)
        {
            PSPNGameSpecific.logException(e);
        }
    }

    static public void saveXpromoNotifData(String data)
    {
        try{
            // Parsing first means only text that forms a JSON object is saved; anything else is
            // logged and nothing is written. load passes this whole object to
            // setUpXpromoNotifInformation, so it is used only if it holds an xpromoNotifs key at
            // its top level.
            JSONObject notifData = new JSONObject(data);
            PSPNGameSpecific.saveToLocalStorage("xpromo_notif_tilescapes_quests.json", notifData.toString());
        }
        catch(Exception e)
        {
            PSPNGameSpecific.logException(e);
        }
    }

    // Load quest state from JSON file in internal storage
    private boolean load() {
        try {
            String jsonString = PSPNGameSpecific.loadFromLocalStorage("notif_tilescapes_quests.json");
            // tilescapes_quests.json is read only when the notif file is missing or empty; if that
            // fallback is empty too, the JSONObject constructor throws and the catch below returns
            // false.
            if(jsonString == null || jsonString.equals("")){
                jsonString = PSPNGameSpecific.loadFromLocalStorage("tilescapes_quests.json");
                if(jsonString == null)
                    return false;
            }

            JSONObject questState = new JSONObject(jsonString);

            // isNull is true for a missing key as well as for JSON null, so each field changes
            // only when its key holds a value.
            if(!questState.isNull("shouldShowDailyQuestNotif"))
                shouldShowDailyQuestNotif = questState.getBoolean("shouldShowDailyQuestNotif");

            if(!questState.isNull("isDailyQuestCompleted"))
                isDailyQuestCompleted = questState.getBoolean("isDailyQuestCompleted");

            if(!questState.isNull("dailyQuestUnlockTime"))
                dailyQuestUnlockTime = questState.getLong("dailyQuestUnlockTime");

            // Get Xpromo specific data
            jsonString = PSPNGameSpecific.loadFromLocalStorage("xpromo_notif_tilescapes_quests.json");
            // The separate xpromo file takes precedence; without it, the xpromoNotifs block is
            // looked for in the quest state object instead.
            if(jsonString != null && !jsonString.equals("")) {
                JSONObject questXpromoNotifInformation = new JSONObject(jsonString);
                setUpXpromoNotifInformation(questXpromoNotifInformation);
            }else{
                setUpXpromoNotifInformation(questState);
            }
        } catch (Exception e) {
            // Fields set before the failing step keep their new values: if dailyQuestUnlockTime
            // holds a non-number, getLong throws after both booleans are set and the xpromo step
            // is skipped.
            PSPNGameSpecific.logException(e);
            Log.i("TileEmpire", "No data for quest yet.");
            return false;
        }
        return true;
    }

    public boolean getShouldShowDailyQuestNotif(){
        return shouldShowDailyQuestNotif;
    }

    public boolean getIsDailyQuestCompleted(){
        return isDailyQuestCompleted;
    }

    public long getDailyQuestUnlockTime(){
        return dailyQuestUnlockTime;
    }

    public JSONArray getXpromoNotifAlarmsInformation(){
        return xpromoNotifAlarmsInformation;
    }

    public int getXpromoNotifCap(){
        return xpromoNotifCap;
    }

    public boolean getShouldObeyGlobalNotifCap(){
        return shouldObeyGlobalNotifCap;
    }

    /**
     * type is a list index: a value at or past the size gives "" here, and 0.0 and 0 in the next
     * two getters, while a negative type passes the check and get throws
     * IndexOutOfBoundsException.
     */
    public String getNotifStringForType(int type){
        if(type < xpromoNotifStrings.size()) {
            return xpromoNotifStrings.get(type);
        }else{
            return "";
        }
    }

    /**
     * Each getter checks only its own list, so lists of different lengths work: with three strings
     * and two rewards, type 2 gets its string and a reward of 0.0.
     */
    public double getNotifRewardForType(int type){
        if(type < xpromoNotifRewards.size()) {
            return xpromoNotifRewards.get(type);
        }else{
            return 0.0;
        }
    }

    public int getNotifRewardType(int type){
        if(type < xpromoNotifRewardType.size()) {
            return xpromoNotifRewardType.get(type);
        }else{
            return 0;
        }
    }

    public boolean isShouldSetXpromoAlarm(){
        return shouldSetXpromoAlarm;
    }

    public void setUpXpromoNotifInformation(JSONObject questState){
        try{
            // Does nothing unless xpromoNotifs holds a value; a value that is not an object makes
            // getJSONObject throw into the final catch, changing nothing. Its inner keys are read
            // only when present, so absent ones keep their values.
            if(!questState.isNull("xpromoNotifs")){

                xpromoNotifInformation = questState.getJSONObject("xpromoNotifs");
                if(!xpromoNotifInformation.isNull("xpromoNotfInformation")){
                    xpromoNotifAlarmsInformation = xpromoNotifInformation.getJSONArray("xpromoNotfInformation");
                }

                if(!xpromoNotifInformation.isNull("xpromoNotifCap")){
                    xpromoNotifCap = xpromoNotifInformation.getInt("xpromoNotifCap");
                }

                if(!xpromoNotifInformation.isNull("globalNotifCap")){
                    // Accepts a boolean, or an integer where only 1 means true, so 0 and 2 both
                    // give false; any other type, such as the string "true", is logged and read as
                    // false. Either way the field is overwritten.
                    Object globalNotifCap = xpromoNotifInformation.get("globalNotifCap");
                    Boolean globalNotifCapBoolean = false;
                    try {
                        if (globalNotifCap instanceof Boolean) {
                            globalNotifCapBoolean = xpromoNotifInformation.getBoolean("globalNotifCap");
                        } else if (globalNotifCap instanceof Integer) {
                            globalNotifCapBoolean = xpromoNotifInformation.getInt("globalNotifCap") == 1 ? true : false;
                        } else {
                            throw new Exception("XpromoNotifs globalNotifCap exception " + globalNotifCap.toString());
                        }
                    }
                    catch(Exception ex){
                        globalNotifCapBoolean = false;
                        PSPNGameSpecific.logException(ex);
                    }
                    shouldObeyGlobalNotifCap = globalNotifCapBoolean;
                }

                if(!xpromoNotifInformation.isNull("shouldSetXpromoAlarm")){
                    shouldSetXpromoAlarm = xpromoNotifInformation.getBoolean("shouldSetXpromoAlarm");
                }

                // A present array replaces its list, and the getters look them up by position.
                // Entry i of each of the three arrays belongs to type i.
                ArrayList<String> newNotifStrings = xpromoNotifStrings;
                ArrayList<Double> newNotifRewards = xpromoNotifRewards;
                ArrayList<Integer> newNotifRewardType = xpromoNotifRewardType;
                if(!xpromoNotifInformation.isNull("notifString")){
                    JSONArray notifStrings = xpromoNotifInformation.getJSONArray("notifString");
                    newNotifStrings = new ArrayList<String>();
                    for(int i=0;i<notifStrings.length();i++){
                        String notifString = notifStrings.getString(i);
                        newNotifStrings.add(notifString);
                    }
                }

                if(!xpromoNotifInformation.isNull("notifRewards")){
                    JSONArray notifRewards = xpromoNotifInformation.getJSONArray("notifRewards");
                    newNotifRewards = new ArrayList<Double>();
                    for(int i=0;i<notifRewards.length();i++){
                        double notifReward = notifRewards.getDouble(i);
                        newNotifRewards.add(notifReward);
                    }
                }

                if(!xpromoNotifInformation.isNull("notifRewardType")){
                    JSONArray notifRewardType = xpromoNotifInformation.getJSONArray("notifRewardType");
                    newNotifRewardType = new ArrayList<Integer>();
                    for(int i=0;i<notifRewardType.length();i++){
                        int rewardType = notifRewardType.getInt(i);
                        newNotifRewardType.add(rewardType);
                    }
                }
                // The lists are swapped in only after all three arrays convert: if notifRewards is
                // [5, "x"], getDouble throws and none of the three lists changes, though the cap
                // and alarm fields set above keep their new values.
                xpromoNotifStrings = newNotifStrings;
                xpromoNotifRewards = newNotifRewards;
                xpromoNotifRewardType = newNotifRewardType;
            }
        }catch(Exception ex){
            PSPNGameSpecific.logException(ex);
        }
    }
}
