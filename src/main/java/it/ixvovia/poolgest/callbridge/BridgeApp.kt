/*
 * Gives WorkManager an unchanged default Configuration through Configuration.Provider, with no
 * custom settings of its own.
 */
package it.ixvovia.poolgest.callbridge

import android.app.Application
import androidx.work.Configuration

/** WorkManager initialises itself from here when no start-up provider has done it. */
class BridgeApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
