/*
 * Holds the device id and token in one preferences file. The device counts as paired only when
 * both are non-blank, and clear empties the whole file.
 */
package it.ixvovia.poolgest.callbridge

import android.content.Context

/** The pairing with PoolGest, in the app's private preferences. */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)

    fun save(deviceId: String, token: String) {
        // apply writes to disk later, but every instance in the process shares the same cached
        // preferences object, so reads see the values at once.
        prefs.edit().putString("device_id", deviceId).putString("token", token).apply()
    }

    fun getToken(): String? = prefs.getString("token", null)

    fun getDeviceId(): String? = prefs.getString("device_id", null)

    fun isPaired(): Boolean = !getToken().isNullOrBlank() && !getDeviceId().isNullOrBlank()

    fun clear() = prefs.edit().clear().apply()
}
