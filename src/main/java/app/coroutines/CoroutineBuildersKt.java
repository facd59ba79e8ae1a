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
 * Java-facing coroutine builders. async, launch and withContext forward to BuildersDelegate, and
 * runBlocking forwards to RunBlockingDelegate. Arguments and results pass through unchanged.
 */
public final class CoroutineBuildersKt {
    /**
     * The $default variants hand the int and Object arguments to the delegate untouched.
     */
    public static Deferred async$default(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart coroutineStart, Function2 function2, int i, Object obj) {
        return BuildersDelegate.async$default(coroutineScope, coroutineContext, coroutineStart, function2, i, obj);
    }

    public static final <T> Deferred<T> async(CoroutineScope async, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {
        return BuildersDelegate.async(async, context, start, block);
    }

    public static Job launch$default(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart coroutineStart, Function2 function2, int i, Object obj) {
        return BuildersDelegate.launch$default(coroutineScope, coroutineContext, coroutineStart, function2, i, obj);
    }

    public static final Job launch(CoroutineScope launch, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        return BuildersDelegate.launch(launch, context, start, block);
    }

    public static Object runBlocking$default(CoroutineContext coroutineContext, Function2 function2, int i, Object obj) {
        return RunBlockingDelegate.runBlocking$default(coroutineContext, function2, i, obj);
    }

    /**
     * Returns the block's result directly rather than a Deferred or Job.
     */
    public static final <T> T runBlocking(CoroutineContext context, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {
        return RunBlockingDelegate.runBlocking(context, block);
    }

    /**
     * Returns Object rather than T because a suspending call, given its Continuation, may return a
     * suspension marker instead of the result.
     */
    public static final <T> Object withContext(CoroutineContext coroutineContext, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> function2, Continuation<? super T> continuation) {
        return BuildersDelegate.withContext(coroutineContext, function2, continuation);
    }
}
