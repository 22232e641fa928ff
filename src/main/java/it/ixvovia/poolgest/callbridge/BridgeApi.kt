/*
 * Sends the call bridge's JSON requests to the server: pairing, call events, heartbeats and
 * disconnect. Each public method builds a body and passes it to post, which opens a fresh
 * HttpURLConnection. post adds a bearer token when one is given and turns the reply into a Result.
 * Failures, thrown exceptions included, come back as a Result with ok false rather than
 * propagating, so callers only need to check the Result. Each call blocks its thread until the
 * reply arrives or a timeout fires.
 */
package it.ixvovia.poolgest.callbridge

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject

class BridgeApi(private val context: Context) {
    // The system property points the bridge at another server, such as the stand-in in stubs/.
    private val baseUrl = System.getProperty("callbridge.baseUrl", "https://callbridge-host.example")

    /**
     * ok is true only for a 2xx status whose JSON body has "ok": true. json and error are null
     * when the body is not JSON. When the JSON has no "error" field, error is an empty string, not
     * null.
     */
    data class Result(val ok: Boolean, val code: Int, val json: JSONObject?, val error: String?)

    /**
     * Pairing sends no token, so post sends no Authorization header.
     */
    fun pair(code: String): Result {
        val body = JSONObject()
            .put("code", code)
            .put("displayName", "Telefono reception")
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("operatingSystem", "Android ${Build.VERSION.RELEASE}")
            .put("appVersion", BuildConfig.VERSION_NAME)
        return post("/api/call-bridge/pair", body, null)
    }

    fun sendEvent(event: JSONObject): Result {
        // The token may be null or blank, and post then omits the Authorization header.
        val token = SecureStore(context).getToken()
        return post("/api/call-bridge/event", event, token)
    }

    /**
     * Defaults send an empty errorCode and an empty diagnostics object.
     */
    fun heartbeat(active: Boolean, errorCode: String = "", diagnostics: JSONObject = JSONObject()): Result {
        val store = SecureStore(context)
        val body = JSONObject()
            .put("type", "heartbeat")
            .put("deviceId", store.getDeviceId())
            .put("callDetectionActive", active)
            .put("timestamp", Instant.now().toString())
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("errorCode", errorCode)
            .put("diagnostics", diagnostics)
        return post("/api/call-bridge/heartbeat", body, store.getToken())
    }

    fun disconnect(): Result {
        val store = SecureStore(context)
        val body = JSONObject()
            .put("deviceId", store.getDeviceId())
            .put("timestamp", Instant.now().toString())
        return post("/api/call-bridge/disconnect", body, store.getToken())
    }

    private fun post(path: String, payload: JSONObject, token: String?): Result {
        return try {
            val conn = URL("$baseUrl$path").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Both timeouts are in milliseconds.
            conn.connectTimeout = 3500
            conn.readTimeout = 4500
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null, hence the null-safe
            // read and orEmpty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body gives a null json and so a failed Result.
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Example: status 200 with {"ok":false,"error":"x"} yields ok false, code 200, error
            // "x".
            Result(code in 200..299 && json?.optBoolean("ok") == true, code, json, json?.optString("error"))
        } catch (e: Throwable) {
            // Any Throwable, such as a timeout, is reported with code 0 and the exception's simple
            // class name as the error.
            Result(false, 0, null, e.javaClass.simpleName)
        }
    }
}
