/*
 * Handles each call the system passes to screening. An incoming call is stamped in BridgeState as
 * a call-screening detection, and its number goes to BridgeRepository.capture. Other directions
 * only get the response.
 */
package it.ixvovia.poolgest.callbridge

import android.telecom.Call
import android.telecom.CallScreeningService

/** Sees incoming calls while the app holds the call-screening role. */
class CallScreenService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        if (details.callDirection == Call.Details.DIRECTION_INCOMING) {
            BridgeState(this).apply {
                lastDetectionSource = "call_screening"
                lastDetectionAt = System.currentTimeMillis()
            }
            // A hidden caller has no handle, so capture receives null. CallDetectionTest expects
            // that to become an event marked numberUnavailable.
            BridgeRepository.capture(this, details.handle?.schemeSpecificPart)
        }
        // The bridge only watches: every call goes through, never blocked, rejected or silenced.
        respondToCall(details, CallResponse.Builder().build())
    }
}
