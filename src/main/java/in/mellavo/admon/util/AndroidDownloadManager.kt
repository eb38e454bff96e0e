/*
 * Sends network requests through one Volley queue that is created lazily. downloadFile GETs a JSON
 * document, while sendRequest builds a signed, encrypted POST. In sendRequest, user hash fields
 * are merged into the data map and Hash signs the sorted entries with HMAC-SHA256, adding hInfo,
 * hTs and hEngine. Security then AES-encrypts the controller, action and data envelope under a key
 * chosen by timestamp, and the answer is decrypted with that same timestamp. Both methods report
 * results only through DownloadManagerCallback, from Volley's listeners.
 */
package `in`.mellavo.admon.util

import android.util.Base64
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import `in`.mellavo.admon.AdmonMediationSettings
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object AndroidDownloadManager {

    /**
     * Created on first use and kept for the life of the process; the synchronized getter keeps two
     * threads from building two queues.
     */
    private var requestQueue: RequestQueue? = null

    @Synchronized
    private fun getRequestQueue(): RequestQueue {
        return requestQueue
            ?: Volley.newRequestQueue(AdmonMediationSettings.getInstance().activity).also { requestQueue = it }
    }

    fun downloadFile(source: String, callback: DownloadManagerCallback) {

        val queue = getRequestQueue()
        // Volley parses the body as a JSON object, so a reply that is not an object fails through
        // the error listener; on success the JSON is turned back into a string.
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET, source, null,
            Response.Listener<JSONObject> { response ->
                Logger.d("Util:", "DownloadManager: Download successful for source " + source)
                callback.onSuccess(response.toString())
            },
            Response.ErrorListener { error ->
                Logger.w("Util:", "DownloadManager: Download failed for source " + source)
                // error.message may be null and is passed on as it is.
                callback.onFailure(error.message)
            })
        queue.add(jsonObjectRequest)
    }

    object Hash {

        /**
         * The key index is ts modulo the list size: with four keys, ts 1,700,000,003 picks index
         * 3.
         */
        private fun getFormattedMessage(msg: String, ts: Int): String {
            val keyData = mutableListOf<String>()
            keyData.add("HMAC_KEY_1_PLACEHOLDER")
            keyData.add("HMAC_KEY_2_PLACEHOLDER")
            keyData.add("HMAC_KEY_3_PLACEHOLDER")
            keyData.add("HMAC_KEY_4_PLACEHOLDER")

            val messageBytes = msg.toByteArray(Charsets.UTF_8)
            // The signing key is picked by the timestamp
            val keyBytes = keyData[ts % keyData.size].toByteArray(Charsets.UTF_8)
            val mac: Mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(keyBytes, "HmacSHA256")
            mac.init(secretKey)

            // Each MAC byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // SHA-256 output.
            return mac.doFinal(messageBytes).joinToString("") {
                String.format("%02x", it)
            }
        }

        // Joins the sorted entries, leaving out the hash fields themselves
        private fun getMessage(data: MutableMap<String, String>): String {
            var msg = ""
            for (key in data.keys.toList().sorted()) {
                if (!(key == "hEngine" || key == "hTs" || key == "hInfo")) {
                    // Each kept entry becomes key-value^, so {b=2, a=1} gives a-1^b-2^; keys sort
                    // in natural String order, which puts uppercase before lowercase.
                    msg += key + "-" + data[key] + "^"
                }
            }
            return msg
        }

        /**
         * Mutates and returns the caller's own map; the hash fields must be written after
         * getMessage runs, so the signature covers only the fields that were present before.
         */
        fun formatData(data: MutableMap<String, String>): Map<String, Any> {
            val msg = getMessage(data)
            // hTs records this timestamp, which is read separately from the one sendRequest sends
            // as ts.
            val ts = MediationUtil.getCurrentTimestamp()
            val hInfo = getFormattedMessage(msg, ts.toInt())

            data["hInfo"] = hInfo
            data["hTs"] = ts.toString()
            data["hEngine"] = "3"

            return data
        }
    }

    object Security {
        private val base64Keys = listOf(
            "QCMkViVeJV5CJiMkTjN2NTN2NDUzMzZCJkJSVUVJQGs=",
            "VyRCJjM0M2I3TiUqIyReJSZiMiYoXiltXygqK1B9eyw=",
            "djN+IVhEQ0BWMzVCTiR2NzZSTVBvbmllYnV3djxVMDs=",
            "QCMkQl41IDdudFJNbnc1OGI3TiYlOHc0N2c1I14kdjI=",
        )

        private val base64IVs = listOf(
            "7QGRcZ1O+Yt6MgZ0/jCgZQ==",
            "RKrEkKy0QzfWSTizf+ThYg==",
            "k52AgPka3PYPBtZaQjakiw==",
            "maGkqF/xx16X5+lOfapsAw==",
        )

        /**
         * These are parallel lists: index i holds the key, IV and cipher built from entry i of
         * base64Keys and base64IVs, so both source lists must keep the same length and order.
         */
        private val keys = mutableListOf<SecretKeySpec>()
        private val ivs = mutableListOf<IvParameterSpec>()
        private val ciphers = mutableListOf<Cipher>()

        init {
            val keysCount = base64Keys.size
            for (i in 0 until keysCount) {
                val keyData = Base64.decode(base64Keys[i], Base64.DEFAULT)
                keys.add(SecretKeySpec(keyData, "AES"))

                val ivsData = Base64.decode(base64IVs[i], Base64.DEFAULT)
                ivs.add(IvParameterSpec(ivsData))

                // A Cipher object holds state, so each key gets its own instance.
                ciphers.add(Cipher.getInstance("AES/CBC/PKCS5Padding"))
            }
        }

        // One cipher per key serves every request and answer, from several threads: one at a time.
        @Synchronized
        fun getEncryptedMessage(msg: String, ts: Int): String {
            val i = ts % base64Keys.size

            val cipher: Cipher = ciphers[i]
            // init resets the cipher on every call, so no state from an earlier encrypt or decrypt
            // carries over.
            cipher.init(Cipher.ENCRYPT_MODE, keys[i], ivs[i])
            // Base64.DEFAULT wraps longer output with line breaks, and the decode side accepts
            // them.
            return Base64.encodeToString(cipher.doFinal(msg.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
        }

        @Synchronized
        fun getDecryptedMessage(encryptedStr: String, ts: Int): String {
            val i = ts % base64Keys.size

            val cipher: Cipher = ciphers[i]
            cipher.init(Cipher.DECRYPT_MODE, keys[i], ivs[i])
            val encryptedMsg = Base64.decode(encryptedStr, Base64.DEFAULT)
            // A wrong key index or altered data makes doFinal throw, usually a padding error;
            // sendRequest catches it and reports failure.
            return cipher.doFinal(encryptedMsg).toString(Charsets.UTF_8)
        }
    }

    fun sendRequest(
        source: String, controller: String, action: String, data: MutableMap<String, String>,
        userHashParams: String, callback: DownloadManagerCallback
    ) {
        val queue = getRequestQueue()

        // This one ts picks the encryption key here and the decryption key for the answer, and it
        // is also sent in the ts field.
        val ts = MediationUtil.getCurrentTimestamp().toInt()
        // If userHashParams is malformed, JSONObject throws before any request is queued.
        val userHash = JSONObject(userHashParams)
        // User hash fields overwrite data entries that have the same key, and the signature then
        // covers them.
        for (key in userHash.keys()) {
            data[key] = userHash.get(key).toString()
        }

        val formattedData = Hash.formatData(data)
        val msg = mapOf(
            "c" to controller,
            "a" to action,
            "d" to formattedData
        )

        // Volley form-encodes these as the POST body; e is fixed at 3, the same value as hEngine.
        val params = mutableMapOf(
            "msg" to Security.getEncryptedMessage(JSONObject(msg).toString(), ts),
            "ts" to ts.toString(),
            "e" to "3"
        )

        val jsonObjectRequest = object : StringRequest(
            Request.Method.POST, source,
            Response.Listener<String> { response ->
                Logger.d("Util:", "DownloadManager: Download successful for source " + source)
                // A body that MediationUtil.isValidString rejects is reported as failure with an
                // empty message, the same as one that cannot be decrypted.
                if (!MediationUtil.isValidString(response)) {
                    callback.onFailure("")
                } else {
                    val decrypted = try {
                        Security.getDecryptedMessage(response, ts)
                    } catch (e: Exception) {
                        null
                    }
                    if (decrypted == null) {
                        callback.onFailure("")
                    } else {
                        callback.onSuccess(decrypted)
                    }
                }
            },
            Response.ErrorListener { error ->
                Logger.w("Util:", "DownloadManager: Download failed for source " + source)
                callback.onFailure(error.message)
            }) {
            // Overriding getParams is how a StringRequest supplies form fields for a POST.
            override fun getParams(): MutableMap<String, String> {
                return params
            }
        }
        queue.add(jsonObjectRequest)
    }
}
