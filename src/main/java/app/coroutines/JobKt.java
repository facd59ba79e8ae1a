/*
 * Gives Java callers static methods with the same signatures as kotlinx.coroutines.JobKt,
 * including the $default forms that Kotlin uses for calls that leave out defaulted arguments. Each
 * method makes one library call and returns its result, so behaviour and exceptions are the
 * library's own.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

/**
 * Static entry points that forward every call unchanged to kotlinx.coroutines.JobKt. No
 * argument is checked or altered here.
 */
public final class JobKt {
    /**
     * Bit 1 of the int leaves the first argument at its default, null; the Object is unused.
     */
    public static CompletableJob Job$default(Job parent, int flags, Object proxy) {
        return kotlinx.coroutines.JobKt.Job((flags & 1) != 0 ? null : parent);
    }

    public static final CompletableJob Job(Job parent) {
        return kotlinx.coroutines.JobKt.Job(parent);
    }

    /**
     * Same mask rule as Job$default: with flags 1 the given cause is dropped and null is sent, so
     * the context is cancelled with no cause.
     */
    public static void cancel$default(CoroutineContext context, CancellationException cause, int flags, Object proxy) {
        kotlinx.coroutines.JobKt.cancel(context, (flags & 1) != 0 ? null : cause);
    }

    public static final void cancel(CoroutineContext context, CancellationException cause) {
        kotlinx.coroutines.JobKt.cancel(context, cause);
    }

    public static final void cancelFutureOnCancellation(CancellableContinuation<?> continuation, Future<?> future) {
        kotlinx.coroutines.JobKt.cancelFutureOnCancellation(continuation, future);
    }

    public static final DisposableHandle disposeOnCompletion(Job job, DisposableHandle handle) {
        return kotlinx.coroutines.JobKt.disposeOnCompletion(job, handle);
    }

    public static final void ensureActive(Job job) {
        kotlinx.coroutines.JobKt.ensureActive(job);
    }

    public static final void ensureActive(CoroutineContext context) {
        kotlinx.coroutines.JobKt.ensureActive(context);
    }
}
