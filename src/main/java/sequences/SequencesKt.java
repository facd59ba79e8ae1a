/*
 * Gives Java callers raw-typed static access to Kotlin sequences. A typical chain wraps an
 * Iterator with asSequence, transforms it lazily with map and collects it with toList or walks it
 * through asIterable. The transformer runs only as elements are pulled, and a sequence made from
 * an iterator can be walked only once.
 */
package sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Each method forwards to its static in kotlin.sequences.SequencesKt and adds no behaviour.
 */
public final class SequencesKt {

    public static Sequence asSequence(Iterator $receiver) {
        return kotlin.sequences.SequencesKt.asSequence($receiver);
    }

    public static Iterable asIterable(Sequence $receiver) {
        return kotlin.sequences.SequencesKt.asIterable($receiver);
    }

    public static Sequence map(Sequence $receiver, Function1 transformer) {
        return kotlin.sequences.SequencesKt.map($receiver, transformer);
    }

    public static List toList(Sequence $receiver) {
        return kotlin.sequences.SequencesKt.toList($receiver);
    }
}
