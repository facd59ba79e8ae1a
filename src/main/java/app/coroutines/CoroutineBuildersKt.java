/*
 * The $default methods decode a Kotlin-style default mask and then call the same kotlinx builder
 * as their plain counterparts.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Job;

/**
 * Java-facing coroutine builders. async, launch, withContext and runBlocking forward to
 * kotlinx.coroutines.BuildersKt. Arguments and results pass through unchanged.
 */
public final class CoroutineBuildersKt {
    /**
     * In the $default variants each bit set in the int (1 context, 2 start) leaves that argument
     * at its default; the Object is unused.
     */
    public static Deferred async$default(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int flags, Object proxy) {
        // For example, flags 3 ignores both passed values and uses EmptyCoroutineContext with
        // CoroutineStart.DEFAULT, while flags 1 replaces only the context and keeps the given
        // start.
        return kotlinx.coroutines.BuildersKt.async(scope, (flags & 1) != 0 ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : context, (flags & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
    }

    public static final <T> Deferred<T> async(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {
        return kotlinx.coroutines.BuildersKt.async(scope, context, start, block);
    }

    public static Job launch$default(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int flags, Object proxy) {
        // The mask works as in async$default: bit 1 replaces the context and bit 2 replaces the
        // start.
        return kotlinx.coroutines.BuildersKt.launch(scope, (flags & 1) != 0 ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : context, (flags & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
    }

    public static final Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        return kotlinx.coroutines.BuildersKt.launch(scope, context, start, block);
    }

    public static Object runBlocking$default(CoroutineContext context, Function2 block, int flags, Object proxy) throws InterruptedException {
        // Only bit 1 matters here, since runBlocking has no start argument; with flags 0 the given
        // context is used.
        return kotlinx.coroutines.BuildersKt.runBlocking((flags & 1) != 0 ? kotlin.coroutines.EmptyCoroutineContext.INSTANCE : context, block);
    }

    public static final <T> T runBlocking(CoroutineContext context, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) throws InterruptedException {
        // Blocks the calling thread until the block completes and returns its result.
        return kotlinx.coroutines.BuildersKt.runBlocking(context, block);
    }

    public static final <T> Object withContext(CoroutineContext context, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> continuation) {
        // The result type is Object because a suspending call can return the COROUTINE_SUSPENDED
        // marker, not the value.
        return kotlinx.coroutines.BuildersKt.withContext(context, block, continuation);
    }
}
