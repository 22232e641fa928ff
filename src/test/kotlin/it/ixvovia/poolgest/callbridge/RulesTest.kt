/*
 * Covers the bridge's rules without the screen. These are number normalisation, the five-minute
 * guard against repeated captures, how a 401 stops a flush, and which errorCode a heartbeat
 * carries for the permissions and role held.
 */
package it.ixvovia.poolgest.callbridge

import android.app.role.RoleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : BridgeTest() {
    @Test
    fun normalizesToItalianE164() {
        assertEquals("+393331234567", PhoneNormalizer.toE164("333 123-4567"))
        assertEquals("+390612345678", PhoneNormalizer.toE164("0039 (06) 1234.5678"))
        assertEquals("+41446681800", PhoneNormalizer.toE164("+41 44 668 1800"))
        // For example, 12345 becomes +3912345, which has seven digits and is too short. A lone
        // space becomes +39, which has no digits.
        listOf(null, " ", "Privato", "-1", "12345").forEach { assertNull(it, PhoneNormalizer.toE164(it)) }
    }

    @Test
    fun sameOrHiddenNumberWithinFiveMinutesIsNotSentAgain() {
        pair()
        // The same number written two ways, then a hidden one, all within five minutes: only the
        // first goes out.
        BridgeRepository.captureAndFlush(context, "3331234567")
        BridgeRepository.captureAndFlush(context, "+39 333 1234567")
        BridgeRepository.captureAndFlush(context, null)
        assertEquals(1, stub.events.size)
        // A new number and the test call are not held back by the guard, which brings the count to
        // three.
        BridgeRepository.captureAndFlush(context, "3339999999")
        assertTrue(BridgeRepository.sendTest(context))
        assertEquals(3, stub.events.size)
    }

    @Test
    fun flushStopsAtA401AndKeepsTheQueue() {
        pair()
        // Keeps a copy of the token map so it can be put back after the 401.
        val tokens = HashMap(stub.tokens)
        stub.tokens.clear()
        BridgeRepository.captureAndFlush(context, "3331234567")
        BridgeRepository.captureAndFlush(context, "3339999999")
        // flush returns false and keeps both events queued, and the 401's error text becomes
        // lastError.
        assertFalse(BridgeRepository.flush(context))
        assertEquals(2, EventQueue(context).size())
        assertEquals("Dispositivo non autorizzato", BridgeState(context).lastError)

        stub.tokens.putAll(tokens)
        // With the token back, the same two queued events go out in full.
        assertTrue(BridgeRepository.flush(context))
        assertEquals(2, stub.events.size)
    }

    @Test
    fun heartbeatErrorCodeFollowsPermissionsAndRole() {
        pair()
        // Each call overwrites the device's last heartbeat, so values.single() reads the newest
        // one.
        fun errorCode(): String {
            BridgeRepository.heartbeat(context)
            return stub.heartbeats.values.single().getString("errorCode")
        }
        // With nothing granted, the contacts code comes first. Granting contacts brings up the
        // phone code. Holding the screening role then empties it, even though the phone-state and
        // call-log permissions are still missing.
        assertEquals("CONTACTS_PERMISSION_MISSING", errorCode())
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        assertEquals("PHONE_DETECTION_PERMISSION_MISSING", errorCode())
        shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals("", errorCode())
    }
}
