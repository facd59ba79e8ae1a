/*
 * Gives Java code static access to a set of flow builders and operators, each forwarding its
 * arguments to kotlinx.coroutines.flow.FlowKt. Methods that take a Continuation are suspend
 * functions seen from Java, so they return Object: either the result or the suspension marker. The
 * library itself handles cancellation and threading.
 */
package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Static entry points for flow operators, each delegating to kotlinx.coroutines.flow.FlowKt.
 */
public final class FlowKt {
   public static final <T> Flow<T> catchErrors(Flow<? extends T> flow, Function3<? super FlowCollector<? super T>, ? super Throwable, ? super Continuation<? super Unit>, ?> action) {
      try {
         // catch is a Java keyword, so the operator is looked up by name.
         return (Flow<T>) kotlinx.coroutines.flow.FlowKt.class.getMethod("catch", Flow.class, Function3.class).invoke(null, flow, action);
      } catch (ReflectiveOperationException e) {
         // InvocationTargetException is a ReflectiveOperationException, so an exception thrown by
         // the operator itself also comes out wrapped in IllegalStateException.
         throw new IllegalStateException(e);
      }
   }

   public static final <T> Object catchImpl(
      Flow<? extends T> flow,
      FlowCollector<? super T> collector,
      Continuation<? super Throwable> completion
   ) {
      return kotlinx.coroutines.flow.FlowKt.catchImpl(flow, collector, completion);
   }

   /**
    * The predicate is a suspend lambda, so from Java it takes a Continuation as well and returns
    * Object.
    */
   public static final <T> Flow<T> takeWhile(Flow<? extends T> flow, Function2<? super T, ? super Continuation<? super Boolean>, ?> predicate) {
      return kotlinx.coroutines.flow.FlowKt.takeWhile(flow, predicate);
   }

   public static final <T> Object emitAll(
      FlowCollector<? super T> collector,
      Flow<? extends T> source,
      Continuation<? super Unit> completion
   ) {
      return kotlinx.coroutines.flow.FlowKt.emitAll(collector, source, completion);
   }

   public static final void ensureActive(FlowCollector<?> collector) {
      kotlinx.coroutines.flow.FlowKt.ensureActive(collector);
   }

   /**
    * Like the library's first, this throws NoSuchElementException when the flow ends without
    * emitting.
    */
   public static final <T> Object first(Flow<? extends T> flow, Continuation<? super T> completion) {
      return kotlinx.coroutines.flow.FlowKt.first(flow, completion);
   }

   public static final <T> Flow<T> flow(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ?> block) {
      return kotlinx.coroutines.flow.FlowKt.flow(block);
   }
}
