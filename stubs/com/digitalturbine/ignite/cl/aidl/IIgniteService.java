/* Stand-in for Digital Turbine Ignite's service: connecting succeeds on the main looper. */
package com.digitalturbine.ignite.cl.aidl;

import android.os.Handler;
import android.os.Looper;

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IConnectionCallback;

public class IIgniteService {
    private boolean connected;

    public void connect(IConnectionCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            callback.onConnected();
        });
    }

    public void disconnect(IConnectionCallback callback) {
        if (!connected) return;
        connected = false;
        callback.onDisconnected("client disconnected");
    }
}
