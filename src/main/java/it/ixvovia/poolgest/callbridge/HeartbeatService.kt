/*
 * A foreground service that beats on its own single thread: once at each start, then every 60 s.
 * Each beat sends BridgeRepository.heartbeat while SecureStore is paired and stops the service
 * otherwise. onDestroy shuts the thread down.
 */
package it.ixvovia.poolgest.callbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Keeps the bridge alive in the foreground and sends a heartbeat every 60 s while paired. */
class HeartbeatService : Service() {
    private val timer = Executors.newSingleThreadScheduledExecutor()

    override fun onCreate() {
        super.onCreate()
        // The first periodic beat comes 60 s after creation. Each later one comes 60 s after the
        // previous one ends, so beats never overlap.
        timer.scheduleWithFixedDelay(::beat, 60, 60, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists does not add a second one, so repeating it on
        // each start is harmless.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "Call Bridge", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_poolgest)
            .setContentTitle("PoolGest Call Bridge attivo")
            .build()
        // This must follow startForegroundService promptly, or the system ends the app with an
        // error.
        startForeground(1, notification)
        // Every start, flushNow and heartbeatNow included, sends a heartbeat at once.
        timer.execute(::beat)
        // The system restarts the service after killing it and calls this again with a null
        // intent, which sends a fresh beat.
        return START_STICKY
    }

    private fun beat() {
        // Runs on the timer thread, so the network call stays off the main thread.
        if (SecureStore(this).isPaired()) BridgeRepository.heartbeat(this) else stopSelf()
    }

    override fun onDestroy() {
        timer.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "heartbeat"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, HeartbeatService::class.java))
        }

        fun flushNow(context: Context) = start(context)

        fun heartbeatNow(context: Context) = start(context)
    }
}
