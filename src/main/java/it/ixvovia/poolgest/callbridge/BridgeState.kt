/*
 * Keeps the bridge's status in the "bridge_state" SharedPreferences. Each property reads or writes
 * its own key directly, with no caching, so separate instances over the same app share the same
 * values. Writes use apply, so they are visible in memory at once and reach disk later. Unset keys
 * read as false, 0 or null.
 */
package it.ixvovia.poolgest.callbridge

import android.content.Context

class BridgeState(context: Context) {
    private val prefs = context.getSharedPreferences("bridge_state", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var lastCallMasked: String?
        get() = prefs.getString("last_call", null)
        set(value) = prefs.edit().putString("last_call", value).apply()

    var lastEventAt: Long
        get() = prefs.getLong("last_event", 0)
        set(value) = prefs.edit().putLong("last_event", value).apply()

    var lastSendOk: Boolean
        get() = prefs.getBoolean("last_send_ok", false)
        set(value) = prefs.edit().putBoolean("last_send_ok", value).apply()

    var lastServerAt: Long
        get() = prefs.getLong("last_server", 0)
        set(value) = prefs.edit().putLong("last_server", value).apply()

    var lastError: String?
        get() = prefs.getString("last_error", null)
        set(value) = prefs.edit().putString("last_error", value).apply()

    var lastDetectionSource: String?
        get() = prefs.getString("last_detection_source", null)
        set(value) = prefs.edit().putString("last_detection_source", value).apply()

    var lastDetectionAt: Long
        get() = prefs.getLong("last_detection_at", 0)
        set(value) = prefs.edit().putLong("last_detection_at", value).apply()

    var callRinging: Boolean
        get() = prefs.getBoolean("call_ringing", false)
        set(value) = prefs.edit().putBoolean("call_ringing", value).apply()

    /**
     * A value of 0 means no change has been recorded yet. updateCallState relies on that.
     */
    var callStateChangedAt: Long
        get() = prefs.getLong("call_state_changed_at", 0)
        set(value) = prefs.edit().putLong("call_state_changed_at", value).apply()
}
