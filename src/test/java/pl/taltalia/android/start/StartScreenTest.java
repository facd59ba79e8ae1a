/*
 * Launches the start screen without a session and checks what a guest sees: a StartActivity
 * running in App, the three cards and the login and register buttons on screen, the login label
 * among the screen's texts, and the user panel hidden.
 */
package pl.taltalia.android.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.taltalia.android.App;
import pl.taltalia.android.R;
import testing.Screens;
import testing.Server;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Before
    public void setUp() throws Exception {
        // Started even for a guest, since the start screen calls the server when it launches.
        Server.start();
    }

    @Test
    public void guestSeesTheThreeCardsAndTheLoginAndRegisterButtons() throws Exception {
        Activity activity = Screens.launch().get();
        assertTrue(activity instanceof StartActivity);
        assertTrue(activity.getApplication() instanceof App);
        for (int id : new int[] {R.id.imagesHover, R.id.gamesHover, R.id.jokesHover, R.id.login_btn_start, R.id.registration_btn_start}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Texts collected from the whole window, so the login label counts wherever it appears.
        List<String> texts = Screens.texts(activity.getWindow().getDecorView());
        assertTrue(texts.contains(activity.getString(R.string.login)));
        assertFalse(activity.findViewById(R.id.user_details_container).isShown());
    }
}
