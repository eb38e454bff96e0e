package `in`.mellavo.admon.util

/**
 * The answer to a download or a request: the body, or the reason it failed (null when there is
 * none).
 */
interface DownloadManagerCallback {
    fun onSuccess(data: String)

    fun onFailure(error: String?)
}
