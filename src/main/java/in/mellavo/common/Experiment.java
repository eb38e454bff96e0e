/*
 * Holds experiment-to-variant assignments read from the local file expinfo.dat, whose JSON holds
 * an "arr" list of objects with expName and chosenVariant. setContext must be called before get,
 * which lazily creates the singleton and reloads the file on every call into a static map.
 * getChosenVariant reads that map directly, so it returns "0" until get has loaded data.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
    private static Experiment experiment;
    private String chosenVariant = null;
    private String chosenExp = null;
    private static Context context;
    /**
     * Static and shared. Entries are only added or overwritten, so an experiment no longer in the
     * file keeps its last variant.
     */
    private static HashMap<String, String> map = new HashMap<String, String>();

    private Experiment() { }

    public static Experiment get() throws Exception {
        if (context != null) {
            if (experiment == null) {
                experiment = new Experiment();
            }
        } else {
            // context must be set before the experiment can be loaded
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        }

        // The file is read again on each get, not only on first creation.
        experiment.load();
        return experiment;
    }

    public static void setContext(Context newContext){
        context = newContext;
    }

    /**
     * For example, {"arr":[{"expName":"a","chosenVariant":"2"}]} stores a as "2". A missing file
     * or malformed JSON returns false and leaves earlier entries as they were; get ignores the
     * result.
     */
    private boolean load() {
        try
        {
            String response = GameSpecific.loadFromLocalStorage(context, "expinfo.dat", false);
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("arr");

            // iterate through json array and put the HashMap.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject j = jsonArray.getJSONObject(i);
                map.put(j.getString("expName"), j.getString("chosenVariant"));
            }
            return true;
        }
        catch(Exception e)
        {
            Log.i("TileEmpire", "No data for Experiment yet.");
            return false;
        }
    }

    public static String getChosenVariant(String expName) {
        if(map.containsKey(expName)) {
            return map.get(expName);
        } else {
            return "0"; // default variant
        }
    }

    /**
     * Returns the live map, so a caller's changes alter what getChosenVariant returns.
     */
    public static HashMap getExpMap(){
        return map;
    }
}
