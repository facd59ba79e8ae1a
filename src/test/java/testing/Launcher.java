/*
 * Starts the app in Robolectric against the local ApiServer and shows what the first screen holds.
 * Server.start comes first because it also points the app's API URL at the server. The activity is
 * then launched, and logged in when asked. Each step of the login waits in Server.await, which
 * runs the main looper until the screen has changed. Last, it saves a screenshot and prints the
 * visible texts.
 */
package testing;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.taltalia.android.R;

/**
 * The start command (see README): the replacement server, then the app from its launcher intent;
 * with -Dlogin=LOGIN:PASSWORD it logs in through the login form first. It writes what shows to
 * target/start-screen.png and prints the texts that show. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        Server.start();
        Activity activity = Screens.launch().get();
        // Without the property the default "" has no colon, so the login is skipped. The split is
        // at the first colon: "ann:pa:ss" gives login "ann" and password "pa:ss".
        String login = System.getProperty("login", "");
        if (login.contains(":")) {
            activity.findViewById(R.id.login_btn_start).performClick();
            // The form's views exist only after the click has been handled on the looper; await
            // fails the run after 10 s.
            Server.await(() -> activity.findViewById(R.id.login_btn) != null);
            ((EditText) activity.findViewById(R.id.login_edittext)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) activity.findViewById(R.id.password_edittext)).setText(login.substring(login.indexOf(':') + 1));
            activity.findViewById(R.id.login_btn).performClick();
            // Waits for both the stored "login" preference and a shown user-details container, so
            // the screenshot is taken of the logged-in screen.
            Server.await(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("login")
                    && activity.findViewById(R.id.user_details_container) != null
                    && activity.findViewById(R.id.user_details_container).isShown());
        }
        File png = new File("target/start-screen.png");
        Screens.savePng(activity, png);
        System.out.println("Screen: " + png.getAbsolutePath());
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text.replace('\n', ' '));
        }
    }
}
