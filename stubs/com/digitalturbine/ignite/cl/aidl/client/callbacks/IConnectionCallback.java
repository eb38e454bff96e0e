/* Stand-in for Digital Turbine Ignite: the connection callback. */
package com.digitalturbine.ignite.cl.aidl.client.callbacks;

public interface IConnectionCallback {
    void onConnected();

    void onDisconnected(String reason);
}
