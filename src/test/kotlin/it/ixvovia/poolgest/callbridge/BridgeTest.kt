/*
 * Base class for the Robolectric tests. Before each test it points the bridge at a fresh
 * PoolGestStub through the callbridge.baseUrl property and installs the test WorkManager; after
 * each test it stops the server. Its helpers pair directly through BridgeApi, grant the detection
 * permissions, release unique work, and poll for results produced on other threads.
 */
package it.ixvovia.poolgest.callbridge

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test gets its own stand-in server and test WorkManager. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    val context = RuntimeEnvironment.getApplication()
    /**
     * Only the code PAIR-1 is accepted, and only once per server.
     */
    val stub = PoolGestStub("PAIR-1")

    @Before
    fun startBridge() {
        // Set again before every test, because some tests change it.
        System.setProperty("callbridge.baseUrl", stub.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun stopStub() = stub.stop()

    /**
     * Pairs without the activity or the heartbeat service. json!! fails the test if pairing is
     * refused.
     */
    fun pair() {
        val reply = BridgeApi(context).pair("PAIR-1").json!!
        SecureStore(context).save(reply.getString("deviceId"), reply.getString("token"))
    }

    fun grantDetection() = shadowOf(context).grantPermissions(READ_CONTACTS, READ_PHONE_STATE, READ_CALL_LOG)

    /** Runs the unique work [name] as if its constraints were met. */
    fun runWork(name: String) {
        // single() fails when the name has no work entry or more than one.
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
    }

    /** Waits for background sends, running the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 100 tries 50 ms apart, about five seconds in all, before failing.
        repeat(100) {
            if (condition()) return
            // Idling runs posted main-thread work, such as the activity's runOnUiThread callbacks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        fail("timed out")
    }
}
