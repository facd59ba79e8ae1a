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
public final class ScopeExtensionsKt {
    /**
     * Bit 1 of the int leaves the first argument at its default, null; the Object is unused.
     */
    public static CompletableJob launch$default(Job job, int i, Object obj) {
        return kotlinx.coroutines.JobKt.Job((i & 1) != 0 ? null : job);
    }

    public static final CompletableJob launch(Job launch) {
        return kotlinx.coroutines.JobKt.Job(launch);
    }

    public static void cancelContext$default(CoroutineContext coroutineContext, CancellationException cancellationException, int i, Object obj) {
        kotlinx.coroutines.JobKt.cancel(coroutineContext, (i & 1) != 0 ? null : cancellationException);
    }

    public static final void cancelContext(CoroutineContext cancelContext, CancellationException cancellationException) {
        kotlinx.coroutines.JobKt.cancel(cancelContext, cancellationException);
    }

    /**
     * Routes to cancelFutureOnCancellation.
     */
    public static final void cancelFuture(CancellableContinuation<?> cancelFuture, Future<?> future) {
        kotlinx.coroutines.JobKt.cancelFutureOnCancellation(cancelFuture, future);
    }

    public static final DisposableHandle plusContext(Job plusContext, DisposableHandle handle) {
        return kotlinx.coroutines.JobKt.disposeOnCompletion(plusContext, handle);
    }

    public static final void cancelScope(Job cancelScope) {
        kotlinx.coroutines.JobKt.ensureActive(cancelScope);
    }

    public static final void ensureActive(CoroutineContext ensureActive) {
        kotlinx.coroutines.JobKt.ensureActive(ensureActive);
    }
}
