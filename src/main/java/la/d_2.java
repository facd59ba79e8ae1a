package la;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Static entry points for flow operators, each delegating to its implementation class.
 */
public final class d_2 {
   public static final <T> b_2<T> a(b_2<? extends T> flow, Function3<? super c_2<? super T>, ? super Throwable, ? super Continuation<? super Unit>, ?> action) {
      return h_2.a(flow, action);
   }

   public static final <T> Object b(
      b_2<? extends T> flow,
      c_2<? super T> collector,
      Continuation<? super Throwable> completion
   ) {
      return h_2.b(flow, collector, completion);
   }

   public static final <T> b_2<T> c(b_2<? extends T> flow, Function2<? super T, ? super Continuation<? super Boolean>, ?> predicate) {
      return i_2.a(flow, predicate);
   }

   public static final <T> Object d(
      c_2<? super T> collector,
      b_2<? extends T> source,
      Continuation<? super Unit> completion
   ) {
      return f_2.a(collector, source, completion);
   }

   public static final void e(c_2<?> collector) {
      g_2.a(collector);
   }

   public static final <T> Object f(b_2<? extends T> flow, Continuation<? super T> completion) {
      return j_2.a(flow, completion);
   }

   public static final <T> b_2<T> g(Function2<? super c_2<? super T>, ? super Continuation<? super Unit>, ?> block) {
      return e_2.a(block);
   }
}
