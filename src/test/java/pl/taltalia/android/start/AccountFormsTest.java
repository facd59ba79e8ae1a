/*
 * Robolectric tests of the start screen's login, password recovery and registration forms, and of
 * the user data the screen fetches for a stored session. open launches the start screen and clicks
 * the button that shows a form; type fills its fields, and click presses a button, waits for the
 * answer and returns the texts of the message dialogs that answer raised, dismissing each one.
 * logIn and register are built on top of click, and marked tells whether a field was given the
 * error background. The server returned by Server.start is kept so the mail it records can be
 * checked.
 */
package pl.taltalia.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.taltalia.android.R;
import testing.Screens;
import testing.Server;

/** Log in, recover, register from the start screen; its initial data. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {
    /**
     * Default preferences of the application, which the screens use to store the session and the
     * user's data.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ApiServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Kept so that a test can read the messages the server recorded in its outbox.
        server = Server.start();
    }

    private void open(int button) throws Exception {
        activity = Screens.launch().get();
        activity.findViewById(button).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks posted on the main looper, so the form opened by a click is on screen
        // before fields are typed into.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Clicks the button and waits for the answer: the texts of the message dialogs shown, closed. */
    private List<String> click(int button) throws InterruptedException {
        // ShadowDialog keeps every dialog shown during the test, so only those added after this
        // count belong to this click.
        int before = ShadowDialog.getShownDialogs().size();
        activity.findViewById(button).performClick();
        // The wait ends when the button is gone, because a success replaced the screen, or enabled
        // again, because the answer has been handled; the null check comes first so isEnabled is
        // never called on a missing view.
        Server.await(() -> activity.findViewById(button) == null || activity.findViewById(button).isEnabled());
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            messages.add(((TextView) dialog.findViewById(R.id.message_text_view)).getText().toString());
            // Dismissing each dialog keeps one answer's messages from covering the next form
            // action.
            dialog.dismiss();
        }
        return messages;
    }

    private List<String> logIn(String login, String password) throws InterruptedException {
        type(R.id.login_edittext, login);
        type(R.id.password_edittext, password);
        return click(R.id.login_btn);
    }

    /** Fills the register form (-1: no choice) and sends it. */
    private List<String> register(String email, String login, String password, int sex, int content, boolean terms)
            throws InterruptedException {
        type(R.id.email_edittext, email);
        type(R.id.login_edittext, login);
        type(R.id.password_edittext, password);
        ((RadioGroup) activity.findViewById(R.id.radio_sex)).check(sex);
        ((RadioGroup) activity.findViewById(R.id.radio_send_content_email)).check(content);
        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(terms);
        return click(R.id.register_btn);
    }

    private boolean marked(int field) {
        // Robolectric records the resource id a drawable was created from, so this is true only
        // when the field's background is the input_error drawable.
        return shadowOf(activity.findViewById(field).getBackground()).getCreatedFromResId() == R.drawable.input_error;
    }

    private List<String> text(int id) {
        // A one-element list, so it can be compared directly with the list that click returns.
        return List.of(activity.getString(id));
    }

    /** Back leaves the start screen, laying no earlier screen over the new one. */
    private void assertBackLeaves() {
        activity.onBackPressed();
        idle();
        // The activity finishing shows that back closed the start screen instead of bringing back
        // an earlier screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginStoresTheSessionAndShowsTheUserPanel() throws Exception {
        open(R.id.login_btn_start);
        // An empty list means the login raised no message dialog.
        assertTrue(logIn("anna_kowal", "tajne123").isEmpty());
        Server.await(() -> activity.findViewById(R.id.user_details_container) != null
                && activity.findViewById(R.id.user_details_container).isShown());
        assertEquals("1", prefs.getString("userId", null));
        assertBackLeaves();
    }

    @Test
    public void loginFormChecksEachFieldAndShowsTheServersError() throws Exception {
        open(R.id.login_btn_start);
        // Each call breaks one field of an otherwise valid pair, so every message, and the field
        // marked with it, belongs to a single check.
        assertEquals(text(R.string.all_data_required), logIn("", "tajne123"));
        assertTrue(marked(R.id.login_edittext));
        assertEquals(text(R.string.all_data_required), logIn("anna_kowal", ""));
        assertTrue(marked(R.id.password_edittext));
        assertEquals(text(R.string.invalid_login), logIn("1anna", "tajne123"));
        assertTrue(marked(R.id.login_edittext));
        assertEquals(text(R.string.invalid_password), logIn("anna_kowal", "tajne"));
        assertTrue(marked(R.id.password_edittext));
        // This text comes from the server and not from the app's resources, so this pair passes
        // the form's own checks and is rejected by the server.
        assertEquals(List.of("Wrong login or password"), logIn("anna_kowal", "zle-haslo"));
        // A failed login leaves no session in the preferences.
        assertFalse(prefs.contains("login"));
    }

    @Test
    public void recoveryFromCantLogInSendsTheLoginOrEmailAndReturnsHome() throws Exception {
        open(R.id.login_btn_start);
        // Opens the recovery form; the list of messages is not needed here.
        click(R.id.cannot_login);
        type(R.id.email_or_login_edit, "not an e-mail");
        assertEquals(text(R.string.invalid_login_mail), click(R.id.confirm_btn));
        assertTrue(marked(R.id.email_or_login_edit));
        type(R.id.email_or_login_edit, "nobody@example.com");
        // The server rejects an unknown address with its own text, shown in a dialog.
        assertEquals(List.of("No account has this login or e-mail"), click(R.id.confirm_btn));
        type(R.id.email_or_login_edit, "anna_kowal");
        assertTrue(click(R.id.confirm_btn).isEmpty());
        // The start screen's login button returning means the recovery form has closed.
        Server.await(() -> activity.findViewById(R.id.login_btn_start) != null);
        assertEquals(activity.getString(R.string.change_pass_info), ShadowToast.getTextOfLatestToast());
        // The last mail the server recorded is addressed to the account found by the login.
        assertTrue(server.outbox.get(server.outbox.size() - 1).startsWith("To anna@example.com"));
        assertBackLeaves();
    }

    @Test
    public void registerStoresTheSessionAndShowsCompleteRegistration() throws Exception {
        open(R.id.registration_btn_start);
        assertTrue(register("jan@example.com", "jan_nowy", "sekret99", R.id.male, R.id.content_yes, true).isEmpty());
        Server.await(() -> activity.findViewById(R.id.complete_registration) != null
                && activity.findViewById(R.id.complete_registration).isShown());
        assertEquals("jan_nowy", prefs.getString("login", null));
        // The user panel stays hidden while the complete-registration view is shown.
        assertFalse(activity.findViewById(R.id.user_details_container).isShown());
        assertBackLeaves();
    }

    @Test
    public void everyCheckOfTheRegisterFormAndTheServersErrorsShowTheirMessages() throws Exception {
        open(R.id.registration_btn_start);
        // No sex chosen yet: once chosen, the choice stays for later attempts.
        assertEquals(text(R.string.sex_required), register("jan@example.com", "jan_nowy", "sekret99", -1, R.id.content_no, true));
        assertEquals(text(R.string.invalid_mail), register("jan@", "jan_nowy", "sekret99", R.id.female, R.id.content_no, true));
        assertEquals(text(R.string.invalid_login), register("jan@example.com", "1jan", "sekret99", R.id.female, R.id.content_no, true));
        assertEquals(text(R.string.invalid_password), register("jan@example.com", "jan_nowy", "krot", R.id.female, R.id.content_no, true));
        // The password equals the login here, which triggers the identical message.
        assertEquals(text(R.string.identical), register("jan@example.com", "jan_nowy", "jan_nowy", R.id.female, R.id.content_no, true));
        assertEquals(text(R.string.send_content_on_email_required),
                register("jan@example.com", "jan_nowy", "sekret99", R.id.female, -1, true));
        assertEquals(text(R.string.register_error_terms),
                register("jan@example.com", "jan_nowy", "sekret99", R.id.female, R.id.content_no, false));
        // The server reports both problems in one answer, shown as two dialogs in this order.
        assertEquals(List.of("This login is taken", "This e-mail address is taken"),
                register("anna@example.com", "anna_kowal", "sekret99", R.id.female, R.id.content_no, true));
        assertFalse(prefs.contains("login"));
    }

    @Test
    public void startScreenStoresTheUsersInitialData() throws Exception {
        prefs.edit().putString("userId", "3").putString("login", "ewa_zielinska").putString("token", "seed-token-ewa").commit();
        // The returned controller is not needed, since the test only reads what the screen stores.
        Screens.launch();
        // The e-mail appearing in the preferences marks the arrival of the user's initial data.
        Server.await(() -> prefs.contains("email"));
        assertEquals("ewa@example.com", prefs.getString("email", null));
        assertTrue(prefs.getBoolean("avatar", false));
        // The avatar URL points at the local test server.
        assertTrue(prefs.getString("avatarUrl", "").startsWith("http://127.0.0.1:"));
        assertTrue(prefs.getBoolean("gif_autostart", false));
    }
}
