/*
 * Reacts to each phone-state broadcast. Every one updates the ringing flag. A ringing one that
 * also carries the caller's number is stamped as a phone-state detection, then captured and
 * flushed on a new thread.
 */
package it.ixvovia.poolgest.callbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/** The fallback without the role: READ_PHONE_STATE gives the state, READ_CALL_LOG the number. */
class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any state other than RINGING, such as IDLE or OFFHOOK, counts as not ringing and clears
        // the flag.
        val ringing = intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_RINGING
        BridgeRepository.updateCallState(context, ringing)
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        if (!ringing || number == null) return
        BridgeState(context).apply {
            lastDetectionSource = "phone_state"
            lastDetectionAt = System.currentTimeMillis()
        }
        // The send goes over the network, which the main thread must not do.
        val pending = goAsync()
        Thread {
            try {
                BridgeRepository.captureAndFlush(context.applicationContext, number)
            } finally {
                // finish runs even if the capture throws, so the broadcast's pending result is
                // always released.
                pending.finish()
            }
        }.start()
    }
}
