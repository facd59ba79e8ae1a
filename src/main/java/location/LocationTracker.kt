/*
 * Location source contract: suspending start and stop, the last location, and event subscription
 * through IEventNotifier.
 */
package location

import android.location.Location
import com.onesignal.common.events.IEventNotifier

interface LocationTracker : IEventNotifier {
    suspend fun start(): Boolean
    suspend fun stop(): Unit
    fun getLastLocation(): Location
}
