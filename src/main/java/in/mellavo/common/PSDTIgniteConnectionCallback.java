/*
 * Tracks connection changes with the Ignite service, tells PSDTXPromoInstalls about them, and
 * keeps PSDTIgniteSdkWrapper.IsIgniteConnected up to date for GetIsIgniteConnected to read.
 */
package in.mellavo.common;

import android.util.Log;

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IConnectionCallback;

class PSDTIgniteConnectionCallback implements IConnectionCallback {

    @Override
    public void onConnected() {
        Log.d("TileEmpire","Ignite Connected with Ignite Service");
        Track.trackCounter("ignite_auto_update","","","ignite_sdk_connected","","","","","");
        PSDTXPromoInstalls.handleIgniteConnected();
        // The flag is set only after PSDTXPromoInstalls has been notified, so code run inside
        // handleIgniteConnected still reads false.
        PSDTIgniteSdkWrapper.IsIgniteConnected = true;

        Log.e("ignite_sdk", "Isigniteconnected in OnConnected = " + PSDTIgniteSdkWrapper.IsIgniteConnected);
    }

    @Override
    public void onDisconnected(String reason) {
        // If tracking or the disconnect handler throws, the flag keeps its true value; the
        // exception is logged and reported instead of reaching the SDK.
        try {
            Log.d("TileEmpire", "Ignite Disconnected with Ignite Service:" + reason);
            Track.trackCounter("ignite_auto_update", "", "" + reason, "ignite_sdk_disconnected", "  ", "", "", "", "");
            PSDTXPromoInstalls.handleIgniteDisconnected(reason);
            PSDTIgniteSdkWrapper.IsIgniteConnected = false;

            Log.e("ignite_sdk", "Isigniteconnected in OnDisconnected  " + PSDTIgniteSdkWrapper.IsIgniteConnected);
        }
        catch (Exception e){
            Log.e("ignite_sdk", "Ignite disconnection failed  " + PSDTIgniteSdkWrapper.IsIgniteConnected);
            Log.i("ignite_sdk", "Ignite exception " + e);
            Analytics.logException(e);
        }
    }

}
