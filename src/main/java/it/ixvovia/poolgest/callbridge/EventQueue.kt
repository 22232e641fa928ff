/*
 * Keeps the whole queue as one JSON array string in preferences. Each method reads and parses the
 * full array, and add and remove write the full array back.
 */
package it.ixvovia.poolgest.callbridge

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Events waiting to be sent, oldest first. commit() writes them to disk so they outlive the process. */
class EventQueue(context: Context) {
    private val prefs = context.getSharedPreferences("event_queue", Context.MODE_PRIVATE)

    fun add(event: JSONObject) = save(all() + event)

    fun all(): List<JSONObject> {
        val events = JSONArray(prefs.getString("events", "[]"))
        return List(events.length()) { events.getJSONObject(it) }
    }

    /**
     * Drops every event with that eventId. An id that is not in the queue leaves it unchanged but
     * still rewrites it.
     */
    fun remove(eventId: String) = save(all().filter { it.optString("eventId") != eventId })

    fun size(): Int = all().size

    private fun save(events: List<JSONObject>) = prefs.edit().putString("events", JSONArray(events).toString()).commit()
}
