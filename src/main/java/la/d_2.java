package la;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

/**
 * Static entry points for flow operators, each delegating to kotlinx.coroutines.flow.FlowKt.
 */
public final class d_2 {
   public static final <T> Flow<T> a(Flow<? extends T> flow, Function3<? super FlowCollector<? super T>, ? super Throwable, ? super Continuation<? super Unit>, ?> action) {
      try {
         // catch is a Java keyword, so the operator is looked up by name.
         return (Flow<T>) FlowKt.class.getMethod("catch", Flow.class, Function3.class).invoke(null, flow, action);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   public static final <T> Object b(
      Flow<? extends T> flow,
      FlowCollector<? super T> collector,
      Continuation<? super Throwable> completion
   ) {
      return FlowKt.catchImpl(flow, collector, completion);
   }

   public static final <T> Flow<T> c(Flow<? extends T> flow, Function2<? super T, ? super Continuation<? super Boolean>, ?> predicate) {
      return FlowKt.takeWhile(flow, predicate);
   }

   public static final <T> Object d(
      FlowCollector<? super T> collector,
      Flow<? extends T> source,
      Continuation<? super Unit> completion
   ) {
      return FlowKt.emitAll(collector, source, completion);
   }

   public static final void e(FlowCollector<?> collector) {
      FlowKt.ensureActive(collector);
   }

   public static final <T> Object f(Flow<? extends T> flow, Continuation<? super T> completion) {
      return FlowKt.first(flow, completion);
   }

   public static final <T> Flow<T> g(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ?> block) {
      return FlowKt.flow(block);
   }
}
