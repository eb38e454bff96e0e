/*
 * Hands file downloads and server requests to the platform utility held by the AdmonMediation
 * singleton. Each call runs as a background coroutine through ExecutorUtil, so the caller returns
 * at once and results arrive through the callback. An exception thrown while dispatching is only
 * logged.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object DownloadManager {
    fun downloadFile(
        source: String, callback: DownloadManagerCallback
    ) {
        ExecutorUtil.executeTask(
            {
                AdmonMediation.getInstance().utilPlatform.downloadFile(
                    source,
                    callback
                )
            },
            {
                // This handler only logs. It does not invoke the callback, so the caller hears
                // nothing of this failure.
                Logger.e(
                    "Mediation: Max:", "Could not send request to download file", it
                )
            })
    }

    fun sendRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        ExecutorUtil.executeTask(
            {
                AdmonMediation.getInstance().utilPlatform.sendRequest(
                    url,
                    controller,
                    action,
                    data,
                    userHashParams,
                    callback
                )
            },
            {
                Logger.e(
                    "Mediation: Max:",
                    "Could not send request to fetch from server",
                    it
                )
            }
        )
    }
}
