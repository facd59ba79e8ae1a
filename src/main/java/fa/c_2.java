package fa;

import java.util.Iterator;
import java.util.List;

import w9.l_2;

/**
 * Each method forwards to the same-named static on h_2 or f_2 and adds no behaviour.
 */
public final class c_2 extends h_2 {

    public static b_2 a(Iterator $receiver) {
        return f_2.a($receiver);
    }


    public static Iterable c(b_2 $receiver) {
        return h_2.c($receiver);
    }


    public static b_2 d(b_2 $receiver, l_2 transformer) {
        return h_2.d($receiver, transformer);
    }

    public static List e(b_2 $receiver) {
        return h_2.e($receiver);
    }
}
