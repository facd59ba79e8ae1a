package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

/** The replacement server on the port that R.string.api_url names, fresh from its seed for each test. */
public final class Server {
    private static ApiServer server;

    private Server() {
    }

    public static ApiServer start() throws Exception {
        if (server == null) {
            server = ApiServer.start(8099);
        }
        server.reset();
        return server;
    }

    /** Runs the main looper (where Volley delivers) until done holds, for 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
