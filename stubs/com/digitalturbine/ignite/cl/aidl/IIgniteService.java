/* Stand-in for Digital Turbine Ignite's service (a device installer, not rebuilt): connecting
 * succeeds on the main looper; an install task reports scheduled, downloading (0, 50, 100),
 * installing and installed, a step every 100 ms on the main looper, until it is cancelled, which
 * reports failed. Nothing is really installed. */
package com.digitalturbine.ignite.cl.aidl;

import android.os.Handler;
import android.os.Looper;

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IConnectionCallback;
import com.digitalturbine.ignite.cl.aidl.client.callbacks.IInstallCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IIgniteService {
    private static final int[][] STEPS = {{-1, -1}, {0, 0}, {0, 50}, {0, 100}, {1, -1}, {2, 100}};
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable[]> tasks = new HashMap<>();
    private boolean connected;

    public void connect(IConnectionCallback callback) {
        main.post(() -> {
            connected = true;
            callback.onConnected();
        });
    }

    public void disconnect(IConnectionCallback callback) {
        if (!connected) return;
        connected = false;
        callback.onDisconnected("client disconnected");
    }

    public String install(String packageName, IInstallCallback callback) {
        String taskId = UUID.randomUUID().toString();
        Runnable[] next = new Runnable[1];
        int[] step = {0};
        next[0] = () -> {
            int[] s = STEPS[step[0]++];
            callback.onProgress(taskId, packageName, s[0], s[1]);
            if (step[0] < STEPS.length) {
                main.postDelayed(next[0], 100);
            } else {
                tasks.remove(taskId);
            }
        };
        tasks.put(taskId, new Runnable[]{next[0], () -> callback.onProgress(taskId, packageName, 3, -1)});
        main.post(next[0]);
        return taskId;
    }

    public boolean cancel(String taskId) {
        Runnable[] task = tasks.remove(taskId);
        if (task == null) return false;
        main.removeCallbacks(task[0]);
        task[1].run();
        return true;
    }
}
