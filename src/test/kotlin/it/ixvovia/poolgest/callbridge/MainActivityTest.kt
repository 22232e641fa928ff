/*
 * Drives MainActivity through its buttons under Robolectric. It reads the status TextView to check
 * pairing, the detection requests, the test call and disconnecting against the PoolGestStub
 * server. Buttons are found by label among the window's touchables, and views by the android.R ids
 * that the activity assigns.
 */
package it.ixvovia.poolgest.callbridge

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.app.role.RoleManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BridgeTest() {
    /**
     * lazy builds and resumes the activity on first use, after BridgeTest has set the base URL and
     * the test WorkManager.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun status() = activity.findViewById<TextView>(android.R.id.text1)!!.text.toString()

    /**
     * first throws when no button carries the label.
     */
    private fun click(label: String) = activity.window.decorView.touchables.first { (it as? Button)?.text == label }.performClick()

    private fun pairWith(code: String) {
        activity.findViewById<EditText>(android.R.id.edit)!!.setText(code)
        click("Abbina")
    }

    @Test
    fun pairsWithTheServerCodeAndShowsARefusedOne() {
        pairWith("WRONG")
        // WRONG is refused without using up PAIR-1, and the server's error text reaches the status
        // once the worker returns.
        waitFor { "Codice di abbinamento non valido" in status() }
        pairWith("PAIR-1")
        waitFor { "Abbinato a PoolGest" in status() }
        assertEquals(stub.tokens.keys.single(), SecureStore(context).getToken())
        // Pairing must start HeartbeatService and enqueue exactly one health-check job.
        assertEquals(HeartbeatService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("poolgest-call-health").get().size)
    }

    @Test
    fun showsTheLastCallAndSend() {
        pair()
        BridgeRepository.captureAndFlush(context, "3331234567")
        // The activity is first built here, after the send, so its onResume refresh already shows
        // the masked call, the send and the empty queue.
        assertTrue(status(), "•••4567" in status() && "invio: riuscito" in status() && "coda: 0" in status())
    }

    @Test
    fun asksForTheRoleAndThePermissions() {
        click("Attiva rilevamento")
        val shadow = shadowOf(activity)
        // Reads activities started for result until none are left, since the role request need not
        // come first.
        val started = generateSequence { shadow.nextStartedActivityForResult?.intent?.action }.toList()
        assertTrue(started.toString(), RoleManager.ACTION_REQUEST_ROLE in started)
        // The permissions must be requested in exactly this order.
        assertEquals(listOf(READ_PHONE_STATE, READ_CALL_LOG, READ_CONTACTS), shadow.lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun sendsATestCall() {
        pair()
        click("Chiamata di prova")
        waitFor { "Chiamata di prova inviata" in status() }
        // The test call reaches the server as a single event of type test_call.
        assertEquals("test_call", stub.events.values.single().getString("type"))
    }

    @Test
    fun disconnectRevokesTheToken() {
        pair()
        click("Disconnetti")
        waitFor { "Non abbinato" in status() }
        // The server's only token is revoked, and the local pairing is cleared too.
        assertTrue(stub.tokens.isEmpty())
        assertFalse(SecureStore(context).isPaired())
    }
}
