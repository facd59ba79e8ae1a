/*
 * Robolectric tests for the logged-in user panel, logout and two login routes, run against the
 * Server started before each test. logInAsAnna seeds the session straight into the default
 * preferences. logIn instead fills the real login form and waits for that screen to finish. Posted
 * main-thread work runs only when idle drains the main looper. Server.await polls conditions that
 * depend on network replies.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.onesignal.OneSignal;

import app.network.ApiRepository;
import app.network.RequestParams;
import app.notification.CountParser;
import app.screens.LogoutDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.taltalia.android.R;
import pl.taltalia.android.app.AppActivity;
import pl.taltalia.android.app.notifications.NotificationActivity;
import pl.taltalia.android.start.StartActivity;
import pl.taltalia.android.start.user.UserSettingsPreferenceActivity;
import testing.Screens;
import testing.Server;

/** The user panel, log out, and log in from the login prompt and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsFragmentTest {
    /**
     * The same default preferences store that the app's session is read from and cleared in, as
     * the logout assertions show.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void logInAsAnna() {
        // commit returns only after the values are stored, so the screen launched next already
        // finds user 1 logged in.
        prefs.edit().putString("userId", "1").putString("login", "anna_kowal").putString("token", "seed-token-anna").putString("gender", "F").commit();
    }

    /** Clicks the panel's log out button: the confirmation dialog that it shows. */
    private static Dialog askToLogOut(AppCompatActivity activity) {
        activity.findViewById(R.id.logout).performClick();
        idle();
        // Finds the confirmation among the shown fragments by its type; get throws if no
        // LogoutDialogFragment was added.
        return ((DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LogoutDialogFragment).findFirst().get()).getDialog();
    }

    /** The start screen, then the images list that its first card opens. */
    private static ActivityController<AppActivity> openImages() throws Exception {
        Activity start = Screens.launch().get();
        start.findViewById(R.id.imagesHover).performClick();
        // Robolectric records the start request but does not run it, so the images screen is built
        // from the intent that the start screen recorded.
        return Robolectric.buildActivity(AppActivity.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    private static void logIn(Intent startIntent, String login, String password) throws Exception {
        Activity activity = Robolectric.buildActivity(StartActivity.class, startIntent).setup().get();
        ((EditText) activity.findViewById(R.id.login_edittext)).setText(login);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        // The login screen finishes itself after a successful login, which is the condition waited
        // for.
        Server.await(activity::isFinishing);
    }

    @Test
    public void userPanelShowsTheUserAndItsButtonsOpenNotificationsAndSettings() throws Exception {
        logInAsAnna();
        Activity activity = Screens.launch().get();
        TextView count = activity.findViewById(R.id.notification_count);
        // Both values arrive asynchronously; with userId 1 the push external id waited for is
        // "user-1".
        Server.await(() -> "2".equals(count.getText().toString()) && "user-1".equals(OneSignal.getExternalId()));
        // The seeded gender F goes with the logged_her form in the label.
        assertEquals(activity.getString(R.string.logged_label, activity.getString(R.string.logged_her), "anna_kowal"),
                ((TextView) activity.findViewById(R.id.logged_as_label)).getText().toString());

        activity.findViewById(R.id.notifications).performClick();
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), notifications.getComponent().getClassName());
        // The user id and token from the stored session reach the notifications screen as extras.
        assertEquals("1", notifications.getStringExtra("KEY_USER_ID"));
        assertEquals("seed-token-anna", notifications.getStringExtra("KEY_TOKEN"));
        activity.findViewById(R.id.settings).performClick();
        assertEquals(UserSettingsPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksFirstThenEndsTheSessionAndReturnsToTheStartScreenAsAGuest() throws Exception {
        logInAsAnna();
        AppCompatActivity activity = (AppCompatActivity) Screens.launch().get();
        Server.await(() -> "user-1".equals(OneSignal.getExternalId()));
        Dialog dialog = askToLogOut(activity);
        // Cancelling must keep the session and close the dialog.
        dialog.findViewById(R.id.cancel_logout_button).performClick();
        idle();
        assertTrue(prefs.contains("login"));
        assertFalse(dialog.isShowing());

        // The first dialog was dismissed, so a fresh one is asked for before confirming.
        askToLogOut(activity).findViewById(R.id.logout_button).performClick();
        idle();
        assertFalse(prefs.contains("login"));
        // Logging out also removes the push external id.
        assertNull(OneSignal.getExternalId());
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        Activity guest = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // The register buttons are visible only to a guest.
        assertTrue(guest.findViewById(R.id.register_button_container).isShown());

        // Once the logout request is in, the server refuses the old token: asked until then.
        int[] code = {200};
        // The one-slot array lets the callbacks write the result. A value of 200 means ask again.
        // The assignment to 0 inside the condition is always true and marks a request in flight,
        // so only one is outstanding. A success sets 200 again, a failure stores its HTTP code,
        // and the wait ends on 403.
        Server.await(() -> {
            if (code[0] == 200 && (code[0] = 0) == 0) {
                new ApiRepository(activity, new CountParser()).fetch("Notifications", "GetUnreadCnt",
                        RequestParams.unreadCountParams("1", "seed-token-anna"), (r, e) -> code[0] = 200, e -> code[0] = e.getCode());
            }
            return code[0] == 403;
        });
    }

    @Test
    public void loginPromptOpensTheLoginFormAndLoggingInReturnsToTheList() throws Exception {
        ActivityController<AppActivity> images = openImages();
        shadowOf(images.get()).clickMenuItem(R.id.menu_add_meme);
        idle();
        images.recreate(); // the prompt outlives a rotation
        idle();
        // Looked up by tag after the recreation, so this is the restored fragment, not the one
        // that was clicked open.
        LoginAlertFragment prompt = (LoginAlertFragment) images.get().getSupportFragmentManager().findFragmentByTag("login_alert");
        assertEquals(images.get().getString(R.string.login_alert_add_content),
                ((TextView) prompt.getDialog().findViewById(R.id.alert_text)).getText().toString());
        prompt.getDialog().findViewById(R.id.login_alert).performClick();
        idle();
        Intent login = shadowOf(images.get()).getNextStartedActivity();
        // These extras ask the start screen to show the login form and record that the request
        // came from the alert.
        assertEquals("LOGIN", login.getStringExtra("StartActivity.KEY_CONTENT"));
        assertEquals("ALERT", login.getStringExtra("StartActivity.KEY_SOURCE"));
        logIn(login, "marek_nowak", "haslo456");
        // The server answers this login as user 2.
        assertEquals("2", prefs.getString("userId", null));
    }

    @Test
    public void loginFromTheDrawerShowsTheUserPanelInTheDrawer() throws Exception {
        ActivityController<AppActivity> images = openImages();
        AppActivity activity = images.get();
        activity.findViewById(R.id.login).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("DRAWER", login.getStringExtra("StartActivity.KEY_SOURCE"));
        logIn(login, "marek_nowak", "haslo456");

        // Pausing and resuming runs the lifecycle callbacks of the list screen after the login
        // screen has finished.
        images.pause().resume();
        idle();
        // The guest buttons in the drawer hide once a user is logged in.
        assertFalse(activity.findViewById(R.id.drawer_buttons_container).isShown());
        TextView count = activity.findViewById(R.id.notification_count);
        TextView label = activity.findViewById(R.id.logged_as_label);
        Server.await(() -> "1".equals(count.getText().toString()) && label.getText().toString().endsWith("marek_nowak"));
        // Opening the drawer reloads the count into the panel that shows.
        count.setText("");
        DrawerLayout drawer = activity.findViewById(R.id.appactivity_layout);
        // Passing false opens the drawer at once, without animation.
        drawer.openDrawer(GravityCompat.START, false);
        // Because the count was blanked first, a "1" here can only come from the reload.
        Server.await(() -> "1".equals(count.getText().toString()));
    }
}
