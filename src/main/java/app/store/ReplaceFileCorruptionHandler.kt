/*
 * Lets a DataStore recover from unreadable data by calling the given function with the exception;
 * if that function throws, handleCorruption throws the same error.
 */
@file:Suppress("INVISIBLE_REFERENCE")
package app.store

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/** [CorruptionHandler] that can use function for replacing corrupted data.  */
class ReplaceFileCorruptionHandler<T>(
   private val produceNewData: (CorruptionException) -> T
) : CorruptionHandler<T> {
   /**
    * The function receives the exception, and its result replaces the corrupted data.
    */
   override suspend fun handleCorruption(exception: CorruptionException): T {
      return produceNewData(exception)
   }
}
