/*
 * Checks the two background paths against the PoolGestStub server: the foreground
 * HeartbeatService's report and the unique WorkManager jobs. Each test pairs first, then drives
 * the service or releases a queued job through the test driver.
 */
package it.ixvovia.poolgest.callbridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BackgroundJobsTest : BridgeTest() {
    @Test
    fun heartbeatServiceReportsHealthAndA401FromTheWorkerUnpairs() {
        pair()
        grantDetection()
        // startCommand triggers the immediate beat on the service's own thread, so waitFor polls
        // for it.
        Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        waitFor { stub.heartbeats.isNotEmpty() }
        val beat = stub.heartbeats.getValue(SecureStore(context).getDeviceId()!!)
        assertTrue(beat.getBoolean("callDetectionActive"))
        // grantDetection grants only the permissions and no role is added, so the heartbeat
        // reports the fallback.
        assertEquals("ROLE_DISABLED_FALLBACK_ACTIVE", beat.getString("errorCode"))
        assertTrue(beat.getJSONObject("diagnostics").getBoolean("fallbackActive"))

        // Emptying the token map makes every later authorised request get a 401.
        stub.tokens.clear()
        BridgeRepository.scheduleHealthCheck(context)
        runWork("poolgest-call-health")
        assertFalse(SecureStore(context).isPaired())
    }

    @Test
    fun retryWorkerSendsWhatTheServerRefusedBefore() {
        pair()
        // No server answers at this address, so the send fails and the event stays queued.
        System.setProperty("callbridge.baseUrl", "http://127.0.0.1:1")
        BridgeRepository.captureAndFlush(context, "333 123 4567")
        assertEquals(1, EventQueue(context).size())

        System.setProperty("callbridge.baseUrl", stub.url)
        // Releases the retry job that the failed send enqueued under this unique name.
        runWork("poolgest-call-events")
        assertEquals(0, EventQueue(context).size())
        assertEquals("+393331234567", stub.events.values.single().getString("phoneNormalized"))
    }
}
