/*
 * Builds its screen in code and ties each button to an action: pairing with a code, asking for the
 * screening role and permissions, sending a test call, and disconnecting. Network work goes to one
 * background thread. Its result text becomes message, and refresh then rebuilds the status from
 * BridgeState, SecureStore, CallRole and EventQueue. refresh also runs on every resume, so the
 * status catches up after the role or permission screens close.
 */
package it.ixvovia.poolgest.callbridge

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.concurrent.Executors

/** The app's start: pairing, the bridge's state, detection, a test call and disconnecting. */
class MainActivity : Activity() {
    /**
     * A single thread, so background tasks run one at a time in click order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var code: EditText
    private lateinit var status: TextView
    /**
     * Text of the last background result. It is shown first in the status and left out while it is
     * empty.
     */
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // R.java holds no layout, so the screen is built here.
        code = EditText(this).apply { id = android.R.id.edit; hint = "Codice di abbinamento" }
        // The android.R ids edit and text1 let findViewById reach the code field and the status
        // line.
        status = TextView(this).apply { id = android.R.id.text1 }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        listOf(
            status, code, button("Abbina", ::pair), button("Attiva rilevamento", ::enableDetection),
            button("Chiamata di prova", ::sendTest), button("Disconnetti", ::disconnect),
        ).forEach(layout::addView)
        setContentView(layout)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { action() }
    }

    /** Network calls run off the main thread; the screen then shows what came back. */
    private fun background(task: () -> String) = worker.execute {
        val result = task()
        runOnUiThread {
            message = result
            refresh()
        }
    }

    private fun pair() {
        // Read on the main thread before handing off, since the view belongs to that thread.
        val value = code.text.toString().trim()
        background {
            val result = BridgeApi(this).pair(value)
            // A refusal shows the server's error text. When that text is blank or missing, it
            // shows HTTP and the status code instead, for example HTTP 400.
            if (result.ok) {
                // The pairing is stored before the service starts, because each beat stops the
                // service when nothing is paired.
                SecureStore(this).save(result.json!!.getString("deviceId"), result.json.getString("token"))
                BridgeRepository.resetCaptureGuard(this)
                HeartbeatService.start(this)
                BridgeRepository.scheduleHealthCheck(this)
                "Abbinamento riuscito"
            } else {
                "Abbinamento non riuscito: " + (result.error?.ifBlank { null } ?: "HTTP ${result.code}")
            }
        }
    }

    private fun enableDetection() {
        // The role is asked for only when it is not held. The permissions are asked for every
        // time, and the system shows no prompt for those already granted.
        if (!CallRole.isActive(this)) {
            // A null RoleManager skips the role request.
            getSystemService(RoleManager::class.java)?.let {
                startActivityForResult(it.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1)
            }
        }
        requestPermissions(arrayOf(READ_PHONE_STATE, READ_CALL_LOG, READ_CONTACTS), 2)
    }

    private fun sendTest() = background {
        if (BridgeRepository.sendTest(this)) "Chiamata di prova inviata" else "Chiamata di prova non inviata"
    }

    private fun disconnect() = background {
        // Disconnect runs first, while the pairing is still stored. The store is then cleared
        // whatever the call returned.
        BridgeApi(this).disconnect()
        SecureStore(this).clear()
        // Stopping the service ends its periodic beats.
        stopService(Intent(this, HeartbeatService::class.java))
        "Disconnesso da PoolGest"
    }

    private fun refresh() {
        val state = BridgeState(this)
        // Inactive detection comes first. Otherwise the screening role is reported ahead of the
        // phone-state fallback.
        val detection = when {
            !CallRole.isDetectionActive(this) -> "non attivo"
            CallRole.isActive(this) -> "filtro chiamate"
            else -> "solo stato del telefono"
        }
        // A successful last send wins over any stored error. No success and no error reads as
        // nessuno.
        val send = when {
            state.lastSendOk -> "riuscito"
            state.lastError == null -> "nessuno"
            else -> "non riuscito (${state.lastError})"
        }
        // Empty lines are filtered out, such as the empty message before any action.
        status.text = listOf(
            message,
            if (SecureStore(this).isPaired()) "Abbinato a PoolGest" else "Non abbinato",
            "Rilevamento: $detection",
            "Ultima chiamata: ${state.lastCallMasked?.let { "$it, ${time(state.lastEventAt)}" } ?: "nessuna"}",
            "Ultimo invio: $send",
            "Ultimo contatto col server: ${time(state.lastServerAt)}",
            "Eventi in coda: ${EventQueue(this).size()}",
        ).filter(String::isNotEmpty).joinToString("\n")
    }

    /**
     * 0 marks a time never set and is shown as mai.
     */
    private fun time(at: Long) = if (at == 0L) "mai" else DateFormat.getDateTimeInstance().format(at)
}
