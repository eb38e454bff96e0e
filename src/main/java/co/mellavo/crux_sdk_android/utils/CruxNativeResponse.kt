/*
 * Pairs a success flag with a JSON payload and serialises them as an object keyed d and s.
 */
package co.mellavo.crux_sdk_android.utils

import org.json.JSONObject

data class CruxNativeResponse(
    val s: Boolean = true,
    val d: JSONObject = JSONObject()
)  {
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        try {
        json.put("d", d)
        json.put("s", s)
        } catch (ex: Exception) {
            // Failures are logged rather than thrown, and the possibly partial object is still
            // returned.
            Log.error(message = "Error in CruxNativeResponse for values : $d", throwable = ex)
        }
        return json
    }

    companion object {
        private var Log: UtilLogger = UtilLogger()
    }

}
