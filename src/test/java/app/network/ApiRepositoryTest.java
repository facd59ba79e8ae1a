/*
 * Sends requests through ApiRepository and Volley to the Server, whose port setUp records. fetch
 * records a result in lists or an error in errors. It then waits until either list has an entry,
 * so each test reads index 0. Re-pointing the app's base URL produces an unparsable reply or a
 * refused connection.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import pl.taltalia.android.start.StartActivity;

import app.account.UserJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Server;

/** Requests through the real ApiRepository, Volley and the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ApiRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> lists = new ArrayList<>();
    private final List<ApiError> errors = new ArrayList<>();

    private int port;

    @Before
    public void setUp() throws Exception {
        port = Server.start().port();
    }

    private void fetch(JsonListParser<?> parser, String controller, String action, java.util.Map<String, String> params)
            throws InterruptedException {
        // Both callbacks only append, so the wait ends at whichever answer comes first.
        new ApiRepository(context, parser).fetch(controller, action, params, (result, extra) -> lists.add(result), errors::add);
        Server.await(() -> !lists.isEmpty() || !errors.isEmpty());
    }

    @Test
    public void expiredSessionEndsItAndRestartsAtTheStartWithTheServersMessage() throws Exception {
        // A stored login is seeded so that its removal by the expired session can be seen.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("login", "anna_kowal").commit();
        fetch(new app.notification.CountParser(), "Notifications", "GetUnreadCnt", RequestParams.unreadCountParams("1", "old-token"));
        assertEquals(403, errors.get(0).getCode());
        // The error carries the server's own message, not just the code as text.
        assertNotEquals("403", errors.get(0).getMessage());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("login"));
        // The restart is started from the application, so it is read from the application's
        // shadow.
        assertEquals(StartActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRequestWithNoParametersIsSignedAndAnswered() throws Exception {
        fetch(new images.ImageJsonParser(), "Images", "GetImages", new java.util.HashMap<>());
        // Even with an empty parameter map, the first page of 10 images comes back.
        assertEquals(10, ((List<?>) lists.get(0)).size());
    }

    @Test
    public void unparsableReplyAndFailedConnectionGiveTheirErrors() throws Exception {
        // Pointing at /page/ on the same server gives a reply that UserJsonParser cannot read; it
        // is reported as 400 with the no_connection text.
        Server.pointAppAt("http://127.0.0.1:" + port + "/page/");
        fetch(new UserJsonParser(), "Images", "1", RequestParams.create("a", "b", "c"));
        assertEquals(400, errors.get(0).getCode());
        assertEquals(context.getString(pl.taltalia.android.R.string.no_connection), errors.get(0).getMessage());

        // Cleared so the next wait stops only at the new error.
        errors.clear();
        // Nothing listens on port 1, so the connection fails and is reported as 500.
        Server.pointAppAt("http://127.0.0.1:1/");
        fetch(new UserJsonParser(), "User", "Login", RequestParams.create("a", "b", "c"));
        assertEquals(500, errors.get(0).getCode());
    }
}
