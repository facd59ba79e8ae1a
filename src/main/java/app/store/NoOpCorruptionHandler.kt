/*
 * Makes a DataStore fail on unreadable data: handleCorruption never returns, so the
 * CorruptionException reaches whoever asked for the data.
 */
@file:Suppress("INVISIBLE_REFERENCE")
package app.store

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/** Rethrows the exception on corruption.  */
class NoOpCorruptionHandler<T> : CorruptionHandler<T> {
    /**
     * Throwing makes the DataStore read fail instead of replacing the data.
     */
    override suspend fun handleCorruption(ex: CorruptionException): T {
        throw ex
    }
}
