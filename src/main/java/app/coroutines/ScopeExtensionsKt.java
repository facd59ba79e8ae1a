package app.coroutines;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

/**
 * Static entry points that forward every call unchanged to CoroutineBuildersImpl, except
 * cancelFuture, which goes to FutureCanceller. No argument is checked or altered here.
 */
public final class ScopeExtensionsKt {
    /**
     * The int and Object arguments are passed through as given; their meaning is decided by the
     * delegate.
     */
    public static CompletableJob launch$default(Job job, int i, Object obj) {
        return CoroutineBuildersImpl.launch$default(job, i, obj);
    }

    public static final CompletableJob launch(Job launch) {
        return CoroutineBuildersImpl.launch(launch);
    }

    public static void cancelContext$default(CoroutineContext coroutineContext, CancellationException cancellationException, int i, Object obj) {
        CoroutineBuildersImpl.cancelContext$default(coroutineContext, cancellationException, i, obj);
    }

    public static final void cancelContext(CoroutineContext cancelContext, CancellationException cancellationException) {
        CoroutineBuildersImpl.cancelContext(cancelContext, cancellationException);
    }

    /**
     * This is the only member that routes to FutureCanceller instead of CoroutineBuildersImpl.
     */
    public static final void cancelFuture(CancellableContinuation<?> cancelFuture, Future<?> future) {
        FutureCanceller.cancelFuture(cancelFuture, future);
    }

    public static final DisposableHandle plusContext(Job plusContext, DisposableHandle handle) {
        return CoroutineBuildersImpl.plusContext(plusContext, handle);
    }

    public static final void cancelScope(Job cancelScope) {
        CoroutineBuildersImpl.cancelScope(cancelScope);
    }

    public static final void ensureActive(CoroutineContext ensureActive) {
        CoroutineBuildersImpl.ensureActive(ensureActive);
    }
}
