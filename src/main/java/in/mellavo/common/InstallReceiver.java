/*
 * Forwards install-referrer broadcasts to Adjust's own referrer receiver, creating a new one per
 * broadcast and sending any failure to the log and to Crashlytics via Analytics.logException.
 */
package in.mellavo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        try
        {
            AdjustReferrerReceiver obj = new AdjustReferrerReceiver();
            obj.onReceive(context, intent);
        }
        catch(Exception e)
        {
            Log.i("TileEmpire","Failed to send install tracking to Adjust");
            Analytics.logException(e);
        }
    }
}
