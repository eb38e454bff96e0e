/* Stand-in for Digital Turbine Ignite: progress of one install task. Phases: -1 scheduled,
 * 0 downloading, 1 installing, 2 installed, 3 failed; progress in percent, -1 when unknown. */
package com.digitalturbine.ignite.cl.aidl.client.callbacks;

public interface IInstallCallback {
    void onProgress(String taskId, String packageName, int phase, int progress);
}
