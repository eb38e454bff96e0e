/*
 * Holds the player's identity fields, read from the JSON file playerInfo.dat under
 * scriptsData.UserWrapper. User.get returns a single shared instance and reloads the file on every
 * call; it requires setContext first. The id getters reload again whenever their value is empty.
 * The remaining methods send choices to the game through GameSpecific.sendCallBack or open the
 * privacy screen through FlutterBridge. getBaseMap turns the loaded fields into request
 * parameters.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;

import org.json.JSONObject;

public class User
{
	private static final String CLASS_NAME = "User";
	//singleton
	private static User user;
	private static Context context;

	private String refId;
	private String  syncId;
	private String      trackingRefId;
	private String    gpsid = "";
	private String xpromoId = "";
	private String name = "";
	private String email = "";
	private String gender = "";
	private String fbid = "";

	/**
	 * load sets this to true when the file reads as ""; nothing in this class sets it back.
	 */
	public static boolean isFirstLaunch;


	/**
	 * load does not fill isPayer or curDevice, so their getters return these defaults.
	 */
	private String  isPayer = "0";
	private String curDevice = "";
	private String    deviceId = "";
	private String  deviceHash = "";

	private String infoHash = "";
	private String gameUserInfoHash = "";
	private String xpromoHash = "";

	private String       created = "";

	private String chosenName = "";
	private String chosenEmail = "";

	private User()
	{
		refId = "";

		syncId = "";
		trackingRefId = "";
	}

	/**
	 * Each call rereads the file. If the read fails partway, fields parsed before the failing key
	 * are updated and the rest keep their earlier values.
	 */
	public static User get() throws Exception
	{
		if(context==null)
		{
			throw new Exception("User context must be initialized before asking for user object.");
		}
		if(user == null)
		{
			user = new User();
		}
		user.load();
		return user;
	}

	public static void setContext(Context pContext)
	{
		context = pContext;
	}
	
	/**
	 * Returns true both for an empty file and for a full parse. Returns false when the JSON is
	 * malformed or any listed key is missing.
	 */
	private boolean load()
	{
		try{
			String userDataString = GameSpecific.loadFromLocalStorage(context, "playerInfo.dat",false);
			if(userDataString.equals(""))
			{
				Log.d("TileEmpire", "no data in user file");
				isFirstLaunch = true;
				return true;
			}
			JSONObject userData =new JSONObject(userDataString);
			// Expects {"scriptsData":{"UserWrapper":{...}}}. Every key read below must be present,
			// because getString throws on a missing key.
			userData = userData.getJSONObject("scriptsData");
			userData = userData.getJSONObject("UserWrapper");

			refId = userData.getString("refId");
			name = userData.getString("name");
			email = userData.getString("email");
			gender = userData.getString("gender");
			fbid = userData.getString("fbId");
			deviceId = userData.getString("deviceId");
			infoHash = userData.getString("infoHash");
			created = userData.getString("created");
			// The file keys "gi" and "xh" hold these two hashes, and getBaseMap sends them back
			// under the same short keys.
			gameUserInfoHash =	userData.getString("gi");
			xpromoHash =	userData.getString("xh");


			trackingRefId =	userData.getString("trackingRefId");

			syncId =	userData.getString("syncId");
			xpromoId =	userData.getString("xpromoId");

			gpsid = userData.getString("gpsid");
			deviceHash = userData.getString("deviceHash");

			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i("TileEmpire", "No data for user yet.");

		}
		return false;
		
	}

	/**
	 * Returns syncId, the same value as getSyncId. The refId field is returned by getPsId.
	 */
	public String getRefId()
	{
		if(syncId == null || syncId.isEmpty())
		{
			load();
		}
		return syncId;
	}

	public String getPsId()
	{
		if(refId == null || refId.isEmpty())
		{
			load();
		}
		return refId;
	}
	public String getSyncId()
	{
		if(syncId == null || syncId.isEmpty())
		{
			load();
		}
		return syncId;
	}

	/**
	 * Trackers call this on every event, so an empty value triggers a file reread each time until
	 * the file contains the id.
	 */
	public String getTrackingRefId()
	{
		if(trackingRefId == null || trackingRefId.isEmpty())
		{
			load();
		}
		return trackingRefId;
	}

	public String getXpromoId()
	{
		if(xpromoId == null || xpromoId.isEmpty())
		{
			load();
		}
		return xpromoId;
	}

	public String getName()
	{
		return name;
	}
	public String getEmail()
	{
		return email;
	}
	public String getGender()
	{
		return gender;
	}
	public String getFbid()
	{
		return fbid;
	}

	public String getCurDevice()
	{
		return curDevice;
	}
	public String getDeviceId()
	{
		return deviceId;
	}
	public String getDeviceHash()
	{
		return deviceHash;
	}

	public String getInfoHash()
	{
		return infoHash;
	}
	public String getCreated()
	{
		return created;
	}
	public String getIsPayer()
	{
		return isPayer;
	}
	public String getGameUserInfoHash()
	{ return gameUserInfoHash; }
	public String getXpromoHash()
	{ return xpromoHash; }

	/*
	* Returns purchase token in the form refId_index_timestamp.
	*/
	public static String getPurchaseToken(int index)
	{
		// The refId part is syncId (through getRefId), or "unknown" when no instance exists yet.
		// For example, syncId s1, index 3 and timestamp T give "s1_3_T".
		String refId = "unknown";
		if(user != null)
			refId = user.getRefId();

		return (refId + "_" + index + "_" + PSUtil.getCurrentTimestamp());
	}

	/**
	 * Reads the static instance directly, so User.get must have run before this is called. Each id
	 * getter may reload the file.
	 */
	public static HashMap<String, String> getBaseMap()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("refId", user.getPsId());
		params.put("syncId", user.getSyncId());
		params.put("xpromoId", user.getXpromoId());
		params.put("trackingRefId", user.getTrackingRefId());
		params.put("name", user.getName());
		params.put("email", user.getEmail());
		params.put("gender", user.getGender());
		params.put("fbid", user.getFbid());
		params.put("curDevice", user.getCurDevice());
		params.put("deviceId", user.getDeviceId());
		params.put("infoHash", user.getInfoHash());
		params.put("deviceHash", user.getDeviceHash());
		params.put("gi", user.getGameUserInfoHash());
		params.put("xh", user.getXpromoHash());
		// The file key "created" is sent under the name "createdAt".
		params.put("createdAt", user.getCreated());

		return params;
	}

	public String getChosenName()
	{
		return 	chosenName;
	}

	public String getChosenEmail()
	{
		return 	chosenEmail;
	}

	/**
	 * Stores the values on this instance and forwards them to the game under the short keys "cn"
	 * and "ce".
	 */
	public void updateNameEmail(String pChosenName,  String pChosenEmail)
	{
		chosenName = 	pChosenName;

		chosenEmail = 	pChosenEmail;

		JSONObject userData = new JSONObject();
		try{
			userData.put("cn", this.chosenName);
			userData.put("ce", this.chosenEmail);
		}catch (Exception ignored){}

		GameSpecific.sendCallBack(CLASS_NAME, "updateNameEmail",userData.toString());
	}

	/**
	 * Arguments p2 to p6 go out as r, tr, cc, su and law. The game id is sent as a string under
	 * "g", and "c" is always "0".
	 */
	public static void showPrivacy(String theme, String p2, String p3, String p4, String p5, String p6)
	{
		JSONObject userData = new JSONObject();
		try{
			userData.put("route", "privacy");
			userData.put("theme", theme);
			userData.put("r", p2);
			userData.put("tr", p3);
			userData.put("g", "" + Constants.GAME_ID);
			userData.put("c", "0");
			userData.put("cc", p4);
			userData.put("su", p5);
			userData.put("law", p6);
		}catch (Exception ignored){}

		FlutterBridge.sendDataToFlutterModule(userData.toString(), true, true);
	}

	public void updateChosenCountry(String pCountryCode)
	{
		JSONObject userData = new JSONObject();
		try{
			userData.put("cc", pCountryCode);
		}catch (Exception ignored){}

		GameSpecific.sendCallBack(CLASS_NAME, "updateChosenCountry",userData.toString());
	}

	public void updateAgeRange(String minCal,  String maxCal)
	{
		JSONObject userData = new JSONObject();
		try{
			userData.put("cmin", minCal);
			userData.put("cmax", maxCal);
		}catch (Exception ignored){}

		GameSpecific.sendCallBack(CLASS_NAME, "updateAgeRange",userData.toString());
	}

	public void acceptPrivacyPolicy()
	{
		JSONObject userData = new JSONObject();

		// Sends an empty JSON object, "{}", as the payload.
		GameSpecific.sendCallBack(CLASS_NAME, "acceptPrivacyPolicy",userData.toString());
	}

}
