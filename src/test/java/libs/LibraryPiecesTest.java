/*
 * Plain JUnit tests that call Kotlin-compiled helpers from Java: collections, sequences,
 * coroutines, flows, cache options, type tokens, corruption handlers and enum lookups. Calls to
 * the $default variants pass a bitmask whose set bits mark the parameters left at their defaults.
 * The run helper blocks the test thread until a suspending block returns. That lets suspend
 * functions be called with the continuation k.
 */
package libs;

import static org.junit.Assert.*;

import androidx.datastore.core.CorruptionException;
import app.collections.ArraysKt;
import app.collections.CollectionsKt;
import app.collections.MapExtensionsKt;
import app.collections.MapsKt;
import app.coroutines.CoroutineBuildersKt;
import app.coroutines.JobKt;
import app.links.LinkOpenMode;
import app.net.Options;
import app.reflect.TypeToken;
import app.store.NoOpCorruptionHandler;
import app.store.ReplaceFileCorruptionHandler;
import com.bumptech.glide.load.Option;
import enums.EnumEntriesList;
import flow.FlowKt;
import installer.InstallSource;
import java.security.MessageDigest;
import java.util.*;
import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.Flow;
import messaging.MessageType;
import org.junit.Test;
import sequences.SequencesKt;

public class LibraryPiecesTest {

    /**
     * Runs the block under runBlocking with an empty context and returns its result. An exception
     * thrown inside reaches the caller, which the assertThrows checks below rely on.
     */
    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return CoroutineBuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    @Test
    public void collectionsAndSequences() throws Exception {
        List<Integer> nums = Arrays.asList(3, 1, 2);
        // flags 8|16|32: limit, truncated and transform keep their defaults
        assertEquals("<3|1|2>", CollectionsKt.joinToString(nums, "|", "<", ">", 0, null, null, 56, null));
        // Mask 63 is 1+2+4+8+16+32, so all six defaultable parameters fall back to their defaults.
        // That gives a ", " separator with no prefix or postfix.
        assertEquals("3, 1, 2", ArraysKt.joinToString(nums.toArray(), null, null, null, 0, null, null, 63, null));
        assertEquals(3, CollectionsKt.max(nums));
        // Chunking three elements by two leaves a short last chunk holding only 2.
        assertEquals(Arrays.asList(Arrays.asList(3, 1), Arrays.asList(2)), CollectionsKt.chunked(nums, 2));
        // The union removes the duplicate 2 from 3, 1, 2, 2, 4, so it is compared as the set {1,
        // 2, 3, 4}.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4)), CollectionsKt.union(nums, Arrays.asList(2, 4)));
        // Index 3 is past the end of a three-element array, and the call yields null instead of
        // throwing.
        assertNull(ArraysKt.getOrNull(nums.toArray(), 3));
        Map map = MapsKt.mapOf(new Pair<>("a", 1), new Pair<>("b", null));
        assertEquals(1, MapsKt.getValue(map, "a"));
        // Key b is present but maps to null, so the lookup returns null. The absent key c throws
        // instead.
        assertNull(MapExtensionsKt.getOrFail(map, "b"));
        assertThrows(NoSuchElementException.class, () -> MapsKt.getValue(map, "c"));
        Function1<Integer, Integer> times10 = x -> x * 10;
        // The sequence is lazy, so toList drives the mapping in the source order: 3, 1, 2 becomes
        // 30, 10, 20.
        assertEquals(Arrays.asList(30, 10, 20), SequencesKt.toList(SequencesKt.map(SequencesKt.asSequence(nums.iterator()), times10)));
    }

    @Test
    public void coroutineBuildersAndFlows() throws Exception {
        // context and start left at their defaults (mask 3)
        Object sum = CoroutineBuildersKt.runBlocking$default(null, (Function2<CoroutineScope, Continuation, Object>) (scope, k) ->
                CoroutineBuildersKt.async$default(scope, null, null, (s, k2) -> 6, 3, null).await(k), 1, null);
        // Mask 1 leaves runBlocking's context at its default. The async block's 6 comes back
        // through await.
        assertEquals(6, sum);
        Job job = JobKt.Job$default(null, 1, null);
        // Both masks are 1: the job gets no parent and the cancel gets no cause.
        JobKt.cancel$default(job, null, 1, null);
        assertTrue(job.isCancelled());

        // The failing flow throws "boom". catchErrors then emits the message length, 4, which
        // passes takeWhile's x < 5, so the first value of both is 4.
        Flow<Integer> failing = FlowKt.flow((c, k) -> { throw new IllegalStateException("boom"); });
        Flow<Integer> recovered = FlowKt.catchErrors(failing, (c, e, k) -> c.emit(e.getMessage().length(), k));
        Flow<Integer> nums = FlowKt.flow((c, k) -> { c.emit(5, k); return c.emit(7, k); });
        Flow<Integer> both = FlowKt.flow((c, k) -> FlowKt.emitAll(c, FlowKt.takeWhile(recovered, (x, k2) -> x < 5), k));
        assertEquals(4, (int) run((s, k) -> FlowKt.first(both, k)));
        // first takes 5 and stops collecting, so the 7 is never needed.
        assertEquals(5, (int) run((s, k) -> FlowKt.first(nums, k)));
        // takeWhile with x > 5 stops at the first value, 5, so nothing is emitted and first throws
        // NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> run((s, k) -> FlowKt.first(FlowKt.takeWhile(nums, (x, k2) -> x > 5), k)));
    }

    @Test
    public void optionsAsCacheKey() throws Exception {
        Option<Integer> size = Option.memory("size", 1);
        // The disk option's updater writes the key and then the value's bytes into the digest.
        Option<String> name = Option.disk("name", "x", (key, value, md) -> { md.update(key); md.update(value.getBytes()); });
        Options a = new Options().put(size, 2).put(name, "n");
        Options b = new Options().put(name, "n").put(size, 2);
        Options c = new Options();
        c.putAll(a);
        // a and b put the same entries in opposite orders; equality, hash code and digest all
        // ignore that order. putAll copies a's entries into c.
        assertEquals(a, b);
        assertEquals(a, c);
        assertEquals(a.hashCode(), b.hashCode());
        // An empty Options returns the option's default, 1.
        assertEquals(1, (int) new Options().get(size));
        assertEquals(digest(a), digest(b));
        assertNotEquals(digest(a), digest(new Options().put(name, "m")));
        assertNotEquals(a, new Options().put(size, 3).put(name, "n"));
    }

    /**
     * Hashes whatever updateDiskCacheKey writes with SHA-256. The result is turned into a string
     * so that assertEquals compares the digest contents, not array identity.
     */
    private static String digest(Options options) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        options.updateDiskCacheKey(md);
        return Arrays.toString(md.digest());
    }

    @Test
    public void typeToken() {
        // The anonymous subclass fixes List<String> as its type argument, which the token reads as
        // its type.
        TypeToken<List<String>> token = new TypeToken<List<String>>() {};
        assertEquals(List.class, token.getRawType());
        assertEquals("java.util.List<java.lang.String>", token.toString());
        assertEquals(token, TypeToken.get(token.getType()));
        assertNotEquals(token, TypeToken.get(List.class));
        // A raw anonymous TypeToken carries no type argument and throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new TypeToken() {});
    }

    @Test
    public void corruptionHandlers() throws Exception {
        CorruptionException ex = new CorruptionException("bad", null);
        ReplaceFileCorruptionHandler<String> replace = new ReplaceFileCorruptionHandler<>(e -> "fresh " + e.getMessage());
        // The replacement handler returns what its function builds from the exception, here "fresh
        // bad".
        assertEquals("fresh bad", run((s, k) -> replace.handleCorruption(ex, k)));
        CorruptionException thrown = assertThrows(CorruptionException.class,
                () -> run((s, k) -> new NoOpCorruptionHandler<String>().handleCorruption(ex, k)));
        assertEquals("bad", thrown.getMessage());
    }

    @Test
    public void enumLookups() {
        // Lookups match these strings, not the constant names, so "IN_APP_WEBVIEW" yields null.
        assertEquals(LinkOpenMode.IN_APP_WEBVIEW, LinkOpenMode.Companion.fromString("WebView"));
        assertEquals(LinkOpenMode.REPLACE_CONTENT, LinkOpenMode.Companion.fromString("replacement"));
        assertNull(LinkOpenMode.Companion.fromString("IN_APP_WEBVIEW"));
        assertEquals(InstallSource.APP_STORE, InstallSource.fromInstaller("com.android.vending"));
        // A null installer maps to the constant whose toString is "1".
        assertEquals("1", InstallSource.fromInstaller(null).toString());
        assertEquals(MessageType.IAM, MessageType.fromString("iam"));
        // The uppercase "IAM" does not match and yields NOTIFICATION.
        assertEquals(MessageType.NOTIFICATION, MessageType.fromString("IAM"));
        EnumEntriesList<InstallSource> entries = new EnumEntriesList<>(InstallSource.values());
        assertEquals(InstallSource.APP_STORE, entries.get(3));
        assertEquals(1, entries.indexOf(InstallSource.USER_SIDELOAD));
        // get(3) works and get(4) throws, so the list holds exactly the four constants in
        // declaration order.
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(4));
    }
}
