/*
 * Turns detected calls into queued events and delivers them to the server. enqueue checks pairing,
 * normalizes the number and drops repeat captures. It then stores the event in EventQueue and
 * records a masked number in BridgeState. flush posts each queued event, removes the ones that
 * succeed and leaves failures for a unique WorkManager retry. heartbeat reports detection
 * permissions and queue diagnostics, and clears SecureStore on a 401. capture, captureAndFlush,
 * sendTest and flush are synchronized on this object, so an enqueue followed by a flush cannot
 * interleave with another.
 */
package it.ixvovia.poolgest.callbridge

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object BridgeRepository {
    /**
     * A single thread runs the background flushes from capture one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @Synchronized
    fun capture(context: Context, rawPhone: String?, test: Boolean = false) {
        // Nothing is sent or scheduled when the device is unpaired or the call is a duplicate.
        if (!enqueue(context, rawPhone, test)) return

        HeartbeatService.flushNow(context)
        executor.execute { flush(context) }
        // The retry is scheduled at once, whether or not the background flush later succeeds.
        scheduleRetry(context)
    }

    @Synchronized
    fun captureAndFlush(context: Context, rawPhone: String?) {
        if (!enqueue(context, rawPhone, false)) return

        // This flush runs on the calling thread and blocks. A retry is scheduled only if some
        // event failed.
        HeartbeatService.start(context)
        val sent = flush(context)
        if (!sent) scheduleRetry(context)
    }

    @Synchronized
    fun sendTest(context: Context): Boolean {
        // Test events skip the duplicate guard. The result covers the whole queue, so an older
        // event that fails makes this false.
        if (!enqueue(context, "+393331234567", true)) return false

        val sent = flush(context)
        if (!sent) scheduleRetry(context)
        return sent
    }

    private fun enqueue(context: Context, rawPhone: String?, test: Boolean): Boolean {
        val store = SecureStore(context)
        if (!store.isPaired()) return false

        val normalized = PhoneNormalizer.toE164(rawPhone)
        if (!test && isDuplicateCapture(context, normalized)) return false

        // A null normalized number is sent as an empty phoneNormalized with numberUnavailable
        // true. flush uses eventId to remove the event after delivery.
        val event = JSONObject()
            .put("version", 1)
            .put("type", if (test) "test_call" else "incoming_call")
            .put("eventId", UUID.randomUUID().toString())
            .put("deviceId", store.getDeviceId())
            .put("phoneNormalized", normalized ?: "")
            .put("numberUnavailable", normalized == null)
            .put("timestamp", Instant.now().toString())
            .put("t1DeviceMs", System.currentTimeMillis())

        EventQueue(context).add(event)
        BridgeState(context).apply {
            // Only the masked form of the number is kept in BridgeState.
            lastCallMasked = mask(normalized)
            lastEventAt = System.currentTimeMillis()
        }
        return true
    }

    @Synchronized
    fun flush(context: Context): Boolean {
        val queue = EventQueue(context)
        val state = BridgeState(context)
        var allSent = true
        queue.all().forEach { event ->
            val result = BridgeApi(context).sendEvent(event)
            if (result.ok) {
                queue.remove(event.optString("eventId"))
                state.lastSendOk = true
                state.lastServerAt = System.currentTimeMillis()
                state.lastError = null
            } else {
                allSent = false
                state.lastSendOk = false
                // The fallback applies only when no JSON body was parsed, for example "HTTP 503".
                state.lastError = result.error ?: "HTTP ${result.code}"
                // Unauthorized: stop sending the rest of the queue
                if (result.code == 401) {
                    // Events after this one stay queued.
                    return allSent
                }
            }
        }
        return allSent
    }


    fun scheduleRetry(context: Context) {
        // Retries wait for a connected network. They run expedited, or as normal work when the
        // expedited quota is used up.
        val request = OneTimeWorkRequestBuilder<EventRetryWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // REPLACE keeps at most one pending retry under this name, and a new request replaces the
        // old one.
        WorkManager.getInstance(context).enqueueUniqueWork("poolgest-call-events", ExistingWorkPolicy.REPLACE, request)
    }

    fun scheduleHealthCheck(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval.
        val request = PeriodicWorkRequestBuilder<HeartbeatWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE keeps an existing schedule and applies this request's settings to it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("poolgest-call-health", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun heartbeat(context: Context): Boolean {
        val roleActive = CallRole.isActive(context)
        val fallbackActive = CallRole.hasPhoneFallback(context)
        val contactsActive = context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val detectionActive = roleActive || fallbackActive
        // Checks run in order, and a missing contacts permission outranks the rest. Example:
        // contacts granted, role off, READ_PHONE_STATE and READ_CALL_LOG granted gives
        // "ROLE_DISABLED_FALLBACK_ACTIVE" with detection active.
        val errorCode = when {
            !contactsActive -> "CONTACTS_PERMISSION_MISSING"
            detectionActive && roleActive -> ""
            detectionActive -> "ROLE_DISABLED_FALLBACK_ACTIVE"
            else -> "PHONE_DETECTION_PERMISSION_MISSING"
        }
        val queue = EventQueue(context)
        val state = BridgeState(context)
        val diagnostics = JSONObject()
            .put("roleActive", roleActive)
            .put("fallbackActive", fallbackActive)
            .put("contactsActive", contactsActive)
            .put("queueSize", queue.size())
            .put("lastDetectionAt", state.lastDetectionAt)
            .put("lastDetectionSource", state.lastDetectionSource ?: "")
            .put("callRinging", state.callRinging)
            .put("callStateChangedAt", state.callStateChangedAt)
        val result = BridgeApi(context).heartbeat(detectionActive, errorCode, diagnostics)
        // Writes the same lastSendOk that flush writes, so whichever runs last wins.
        state.lastSendOk = result.ok
        if (result.ok) {
            state.lastServerAt = System.currentTimeMillis()
            state.lastError = null
        } else {
            state.lastError = result.error ?: "HTTP ${result.code}"
        }
        if (result.code == 401) {
            // Clears SecureStore, the store this class reads the token and device id from.
            SecureStore(context).clear()
        }
        return result.ok
    }

    private fun mask(value: String?): String {
        // Example: "+393331234567" gives "•••4567", and a number of four characters or fewer gives
        // "••••".
        if (value == null) return "Privato"
        return if (value.length > 4) "•••${value.takeLast(4)}" else "••••"
    }

    // Treats a capture as duplicate if the same (or an unavailable) number was seen in the last five minutes
    private fun isDuplicateCapture(context: Context, normalized: String?): Boolean {
        val prefs = context.getSharedPreferences("bridge_capture_guard", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val numberKey = normalized ?: "__unavailable__"
        val lastNumber = prefs.getString("phone", "") ?: ""
        val lastAt = prefs.getLong("at", 0L)
        // Example: A at t0 is stored. A at t0+2min is a duplicate. B at t0+3min is new. An
        // unavailable number within five minutes of any stored capture is a duplicate. With
        // nothing stored, lastAt is 0, so no capture counts as a duplicate.
        val duplicate = now - lastAt <= 5 * 60 * 1000 && (lastNumber == numberKey || numberKey == "__unavailable__")
        // Only non-duplicates refresh the stored time, so repeated calls do not extend the window.
        if (!duplicate) prefs.edit().putString("phone", numberKey).putLong("at", now).apply()
        return duplicate
    }

    fun resetCaptureGuard(context: Context) {
        // After clearing, the next capture cannot count as a duplicate.
        context.getSharedPreferences("bridge_capture_guard", Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun updateCallState(context: Context, ringing: Boolean) {
        val state = BridgeState(context)
        // A callStateChangedAt of 0 means no change was recorded yet. The first call therefore
        // always records, even a not-ringing one matching the false default.
        if (state.callRinging == ringing && state.callStateChangedAt > 0) return
        state.callRinging = ringing
        state.callStateChangedAt = System.currentTimeMillis()
        // Every real change in ringing state triggers an immediate heartbeat.
        HeartbeatService.heartbeatNow(context)
    }
}
