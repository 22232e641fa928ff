/*
 * Feeds incoming calls to the two detection paths and checks what reached the PoolGestStub server.
 * The screening path is driven by building a ParcelableCall and calling onScreenCall directly. The
 * broadcast path is driven by sending ACTION_PHONE_STATE_CHANGED and idling the main looper.
 */
package it.ixvovia.poolgest.callbridge

import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.ParcelableCall
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallDetectionTest : BridgeTest() {
    /**
     * Type and number per event, collected as a set so that the send order does not matter.
     */
    private fun sentNumbers() = stub.events.values.map { it.getString("type") + " " + it.getString("phoneNormalized") }.toSet()

    private fun screen(number: String?) {
        // A null number gives the id "null" and leaves the handle unset, as for a hidden caller.
        val call = ParcelableCall.ParcelableCallBuilder().setId(number.toString())
            .setHandle(number?.let { Uri.fromParts("tel", it, null) })
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setChildCallIds(listOf()).setConferenceableCallIds(listOf()).createParcelableCall()
        val service = Robolectric.buildService(CallScreenService::class.java).create().get()
        service.onScreenCall(Call.Details.createFromParcelableCall(call))
        // Every screened call must get a response that neither disallows, rejects nor silences it.
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        assertFalse(response.disallowCall || response.rejectCall || response.silenceCall)
    }

    private fun phoneState(state: String, number: String? = null) {
        context.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        // Idling runs the receiver's onReceive, which is dispatched on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun screenedCallsReachTheServerAndGoThrough() {
        pair()
        screen("333 123 4567")
        // Each send finishes on another thread, so the count is awaited before the next call is
        // screened.
        waitFor { stub.events.size == 1 }
        // A number that already has a plus keeps its own country code instead of getting +39.
        screen("+41446681800")
        waitFor { stub.events.size == 2 }
        assertEquals(setOf("incoming_call +393331234567", "incoming_call +41446681800"), sentNumbers())
        assertEquals("call_screening", BridgeState(context).lastDetectionSource)
    }

    @Test
    fun ringingBroadcastReachesTheServerAndIdleEndsIt() {
        pair()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "06 1234 5678")
        waitFor { stub.events.isNotEmpty() }
        assertEquals(setOf("incoming_call +390612345678"), sentNumbers())
        // callRinging is set by the RINGING broadcast and cleared by the IDLE one, which carries
        // no number.
        assertTrue(BridgeState(context).callRinging)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertFalse(BridgeState(context).callRinging)
    }

    @Test
    fun hiddenNumberIsSentAsUnavailable() {
        pair()
        // A missing handle still yields exactly one event, marked numberUnavailable.
        screen(null)
        waitFor { stub.events.isNotEmpty() }
        assertTrue(stub.events.values.single().getBoolean("numberUnavailable"))
    }
}
