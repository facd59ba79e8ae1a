package location

import android.location.Location
import com.onesignal.common.events.d_2

/**
 * start and stop suspend, so they must be called from a coroutine.
 */
interface LocationTracker : d_2 {
    suspend fun start(): Boolean
    suspend fun stop(): Unit
    fun getLastLocation(): Location
}
