/*
 * Builds analytics events as colon-separated lines and sends them to a tracking server. Events are
 * sent right away when online; otherwise they are queued in a static in-memory list and in the
 * file track_android.dat. Queued lines are later flushed in one HTTP request, handed to Unity, or
 * rewritten to disk by the static sync methods. Track.setContext must be called before get(), and
 * User supplies the ref ids each request carries.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Track
{
	//singleton
	private static Track track;
	private static User user;
	private static Context context;
	private static boolean attemptImmediateSync;


	private long lastSync;

	private static int trackingIndex = 0;
	static final String controller = "track";
	static final String actionSync = "sync";
	private static Controller trackController;
	/**
	 * One tracking line per entry. The copy-on-write list lets the loops below iterate over a
	 * snapshot while other code appends.
	 */
	private static CopyOnWriteArrayList<String> trackingData = new CopyOnWriteArrayList<String>();
	private static HashMap<String, Boolean> trackingMap =new HashMap<String, Boolean>();

	/**
	 * A failure to read User is only logged, so the user field can stay null;
	 * syncPendingImmediateTracking then sends empty ids.
	 */
	private Track()
	{
		lastSync = 0;

		try
		{
			user = User.get();
		}
		catch(Exception e)
		{
			Log.i("TileEmpire", "No tracking data yet");
		}
	}

	/**
	 * Creates the instance on first use and loads the disk queue once. Later calls return the same
	 * instance without rereading the file.
	 */
	public static Track get() throws Exception
	{
		if(context == null)
		{
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		}
		if(track == null)
		{
			track = new Track();
			track.load();
		}
		return track;
	}

	public boolean save()
	{
		// Returns true without writing anything. The queue reaches disk through
		// syncPendingTrackingToDisk and the offline path of trackCounterImmediate.
		return true;
	}

	public static void setContext(Context pContext)
	{
		context = pContext;
	}

	public static boolean attemptSync()
	{
		return attemptImmediateSync;
	}
	private static void setAttemptSync(boolean value)
	{
		attemptImmediateSync = value;
	}

	public long getLastSync()
	{
		return lastSync;
	}

	public CopyOnWriteArrayList<String> getTrackingData()
	{
		return trackingData;
	}
	public int getNumEntries()
	{
		return trackingData.size();
	}

	private void load()
	{
		String trackingDataString;
		try
		{
			trackingDataString = GameSpecific.loadFromLocalStorage(context, "track_android.dat",true);

			// StringTokenizer skips empty tokens, so "a^\n\nb^\n" yields two entries. They are
			// appended to whatever the queue already holds.
			StringTokenizer stringToketizer = new StringTokenizer(trackingDataString, "\n");
			while(stringToketizer.hasMoreTokens())
			{
				trackingData.add(stringToketizer.nextToken());
			}
		}
		catch(Exception e)
		{
			Analytics.logException(e);
		}
	}


	/**
	 * Keeps fields from breaking the colon-separated line or the newline-separated file. For
	 * example, "lvl:3\n" becomes "lvl-3".
	 */
	private static String sanitizeTrackingFields(String s)
	{
		s = s.replace(":", "-");
		s = s.replace("\n", "");

		return s;
	}

	public static void trackCounter(String phyla, String branch, String p1, String p2, String leaf, String cluster, String cuid, String rvalue, String cat)
	{

		trackCounterImmediate(phyla, branch, p1, p2, leaf, cluster, cuid, rvalue, cat);

	}
	public static void trackCounterImmediate(String phyla, String branch, String p1, String p2, String leaf, String cluster, String cuid, String rvalue, String cat)
	{

		try{
			HashMap<String, String> params = new HashMap<String, String>();
			JSONObject data = new JSONObject();
			data.put("c", "track");
			data.put("a", "sync");

			// Events without a phyla are dropped. Other null fields become "", except rvalue,
			// which becomes "0".
			if(phyla == null || phyla.isEmpty())return;

			if(branch ==  null) branch ="";		if(p1 ==  null) p1 ="";		if(p2 ==  null) p2 ="";		if(leaf ==  null) leaf ="";	if(cluster ==  null) 	cluster ="";	if(cuid ==  null) cuid ="";	if(rvalue ==  null) 	rvalue ="0";	if(cat ==  null) cat ="";

			branch = sanitizeTrackingFields(branch);	p1 = sanitizeTrackingFields(p1);	p2 =  sanitizeTrackingFields(p2);	leaf =  sanitizeTrackingFields(leaf);	cluster =  sanitizeTrackingFields(cluster);	cuid =  sanitizeTrackingFields(cuid);	rvalue =  sanitizeTrackingFields(rvalue);		cat =  sanitizeTrackingFields(cat);

			JSONObject trackData = new JSONObject();
			String refId = "";
			String fbid = "";
			try
			{
				user = User.get();
				refId = user.getTrackingRefId() + "";
				fbid = user.getPsId() + "";

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// first launch events are tracked with a placeholder ref id
			if(!phyla.equals("first_launch") && !phyla.equals("pii_first_launch") || !refId.isEmpty()){
				if(refId.isEmpty())
				{
					return;
				}
			}
			else
			{
				refId= "dummy_refid";
			}

			// With refId R, phyla level, branch win, other fields empty, version V and timestamp
			// T, the line is "R:level:win::::::V:T::0:^".
			String trackingLine = refId + ":" + phyla + ":"  + branch + ":" + p1 + ":" + p2 + ":"+  leaf + ":" + cluster + ":" + cuid + ":" + PSUtil.getVersionCode() + ":"+PSUtil.getCurrentTimestamp() + ":" + cat+ ":" + rvalue+ ":"+"^";

			trackData.put("tid", "1");
			trackData.put("gid", "" + Constants.GAME_ID);
			trackData.put("cli", "0");
			trackData.put("or", "1");
			trackData.put("rid", refId);
			trackData.put("gps", fbid);
			trackData.put("tr", trackingLine);
			// An offset of +5:30 is 19800000 ms and is sent as "19800".
			trackData.put("cc_tz", "" + (TimeZone.getDefault().getOffset(PSUtil.getCurrentTimestampMs()))/1000); // cc_tz = timezone in seconds

			data.put("d", trackData);


			params.put("data", data.toString());
			// When online, the event goes straight to the server and is not added to the queue.
			if(PSUtil.isOnline())
			{
				Log.d("MellaVo", "syncing tracking immediately");
				if(trackController == null)
				{
					trackController = new Controller("https://api.example:11000/rest");
				}

				trackController.sendHttpRequest("track", actionSync, params);
			}
			else
			{
				Log.d("MellaVo", "storing tracking locally");

				get();
				trackingData.add(trackingLine);

				// The line is written to disk only while an app activity is showing; otherwise it
				// exists only in memory until the queue is flushed.
				if(PSUtil.isOnAnyAppActivity())
				{
					Log.d("MellaVo", "syncing tracking entry to disk since offline");
					GameSpecific.saveToLocalStorage( context,   trackingLine, "track_android.dat", true);
				}

			}
		}
		catch(Exception e)
		{
			Analytics.logException(e);
		}
	}

	/**
	 * Rewrites the file with every queued line followed by "\n", the format load splits on. The
	 * in-memory queue is kept, and an empty queue leaves the file untouched.
	 */
	public static void syncPendingTrackingToDisk()
	{
		if(!trackingData.isEmpty())
		{
			Log.d("MellaVo", "syncing all tracking to disk");
			StringBuilder inp = new StringBuilder();
			for(String trackingDataLast : trackingData)
			{
				inp.append(trackingDataLast);
				inp.append('\n');
			}

			GameSpecific.saveToLocalStorage( context,   inp.toString(), "track_android.dat", false);
		}
	}
	/**
	 * Each line goes to Unity with '^' turned into '1', and the file is then written empty and the
	 * in-memory queue cleared.
	 */
	public static void syncPendingTrackingToUnity()
	{
		if(!trackingData.isEmpty())
		{
			Log.d("MellaVo", "syncing all tracking to game");

			for(String trackingDataLast : trackingData)
			{
				GameSpecific.syncTrackingToUnity(trackingDataLast.replace('^', '1'));
			}

			GameSpecific.saveToLocalStorage( context,   "", "track_android.dat", false);
			trackingData.clear();
		}
	}

	/**
	 * Sends all queued lines in a single request as one "tr" string joined with no separator, so
	 * each line's trailing "^" lies between entries. Uses the cached user without reloading it.
	 * The queue and file are cleared only after sendHttpRequest returns, so an exception leaves
	 * the queue intact.
	 */
	public static void syncPendingImmediateTracking()
	{
		if(!trackingData.isEmpty())
		{
			try{
				HashMap<String, String> params = new HashMap<String, String>();
				JSONObject data = new JSONObject();
				data.put("c", "track");
				data.put("a", "sync");

				JSONObject trackData = new JSONObject();
				String refId = "";
				String fbid = "";
				try
				{
					if(user != null){
					refId = user.getTrackingRefId() + "";
					fbid = user.getPsId() + "";}

				}
				catch(Exception e)
				{

				}


				trackData.put("tid", "1");
				trackData.put("gid", "" + Constants.GAME_ID);
				trackData.put("cli", "0");
				trackData.put("or", "1");
				trackData.put("rid", refId);
				trackData.put("gps", fbid);
				trackData.put("cc_tz", "" + (TimeZone.getDefault().getOffset(PSUtil.getCurrentTimestampMs()))/1000); // cc_tz = timezone in seconds

				StringBuilder inp = new StringBuilder();
				for(String trackingDataLast : trackingData)
				{
					inp.append(trackingDataLast);
				}
				// The controller is created on first use and reused afterwards.
				trackData.put("tr", inp.toString());

				data.put("d", trackData);


				params.put("data", data.toString());

				if(trackController == null)
				{
					trackController = new Controller("https://track.example/tracking/rest");
				}

				trackController.sendHttpRequest("track", actionSync, params);
				trackingData.clear();
				GameSpecific.saveToLocalStorage( context,   "", "track_android.dat", false);

			}
			catch(Exception e)
			{
				Analytics.logException(e);
			}
		}
	}

	/**
	 * Returns 1 on the first call and counts up to 9999, then wraps: 9999 + 1 = 10000 % 10000 = 0.
	 */
	private static int getNextTrackingIndex()
	{
		trackingIndex++;
		trackingIndex = trackingIndex % 10000;
		return trackingIndex;
	}

	/**
	 * Only logs the result; a "sync" reply does not change the queue.
	 */
	public static void respHandler(String action, JSONObject jsonInput, boolean fromFlutter)
	{
		if(action.equals(actionSync))
		{
			Log.d("TileEmpire", "track sync succesfull");
        }
		else
		{
			Log.i("TileEmpire", "Unknown action received from server." + "Action:" + action + ";Data:" + jsonInput);
		}
	}
}
