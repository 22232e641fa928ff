/*
 * Two WorkManager jobs. Each maps a false result from BridgeRepository.flush or heartbeat to
 * Result.retry, so WorkManager runs it again later with backoff, and a true result to success.
 */
package it.ixvovia.poolgest.callbridge

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** The work of BridgeRepository.scheduleRetry: retried while the queue still holds events. */
class EventRetryWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = if (BridgeRepository.flush(applicationContext)) Result.success() else Result.retry()
}

/** The periodic work of BridgeRepository.scheduleHealthCheck. */
class HeartbeatWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = if (BridgeRepository.heartbeat(applicationContext)) Result.success() else Result.retry()
}
