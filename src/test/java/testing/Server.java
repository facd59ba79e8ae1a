/*
 * Keeps one ApiServer for the whole JVM. start resets its data and points ApiClient at its port.
 * await runs the main looper until a condition holds.
 */
package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;
import app.network.ApiClient;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The replacement server, fresh from its seed for each test, on a free port of this machine so that
 * test runs side by side don't meet: the app's API URL (R.string.api_url, read once by ApiClient)
 * is pointed at it.
 */
public final class Server {
    private static ApiServer server;

    private Server() {
    }

    public static ApiServer start() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is created once and reused, and
            // reset wipes its data.
            server = ApiServer.start(0);
        }
        server.reset();
        pointAppAt("http://127.0.0.1:" + server.port() + "/api/");
        return server;
    }

    public static void pointAppAt(String apiUrl) throws Exception {
        // getInstance runs before the write, so whatever value it sets is replaced.
        ApiClient.getInstance(RuntimeEnvironment.getApplication());
        Field field = ApiClient.class.getDeclaredField("apiUrl");
        field.setAccessible(true);
        // The null target means apiUrl is a static field.
        field.set(null, apiUrl);
    }

    /** Runs the main looper (where Volley delivers) until done holds, for 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle delivers anything still queued before the final check, which fails the test
        // on a timeout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
