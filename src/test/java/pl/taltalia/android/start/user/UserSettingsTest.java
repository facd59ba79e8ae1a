/*
 * Robolectric tests of the account settings reached from the user panel. openSettings stores a
 * session, waits until the start screen has saved the user's e-mail, then clicks the settings
 * button and builds UserSettingsPreferenceActivity from the intent it started. clickRow taps a row
 * and runs pending main-looper work; openForm expects that tap to start SettingsActivity and
 * builds it, and save fills whichever form is shown, clicks save and returns the toast that
 * follows. The avatar test serves generated pictures through Gallery and hands them back as the
 * chooser's result.
 */
package pl.taltalia.android.start.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.taltalia.android.R;
import testing.Gallery;
import testing.Screens;
import testing.Server;

/** Account settings from the user panel; rows 0-3: avatar, e-mail, password, GIF autostart. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    private UserSettingsPreferenceActivity openSettings() throws Exception {
        // The default preferences of the application are shared with the screens, so this session
        // is the one the settings screen uses.
        prefs.edit().putString("userId", "1").putString("login", "anna_kowal").putString("token", "seed-token-anna").commit();
        Activity start = Screens.launch().get();
        // Opening settings only after the e-mail is stored means the user's initial data has
        // already arrived.
        Server.await(() -> prefs.contains("email"));
        start.findViewById(R.id.settings).performClick();
        return Robolectric.buildActivity(UserSettingsPreferenceActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static void clickRow(UserSettingsPreferenceActivity settings, int row) {
        ListView list = settings.getListView();
        // getChildAt(row) works as a position only while the list is not scrolled, with its first
        // row at index 0.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // Runs the work the tap posted, so an activity it starts is recorded before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form that a settings row opens, in SettingsActivity. */
    private static Activity openForm(UserSettingsPreferenceActivity settings, int row) {
        clickRow(settings, row);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The row has to start SettingsActivity; the same activity serves both the e-mail and the
        // password forms.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Fills the form's fields, clicks save and waits for the answer: the toast shown then. */
    private static String save(Activity form, String... values) throws InterruptedException {
        // The e-mail form is recognised by its new_email field and takes two values; otherwise the
        // password form takes three, so values must give at least that many, in field order.
        int[] fields = form.findViewById(R.id.new_email) != null ? new int[] {R.id.new_email, R.id.password}
                : new int[] {R.id.old_password, R.id.new_password, R.id.repeat_new_password};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        // Resetting first keeps an earlier toast from being read as this save's answer.
        ShadowToast.reset();
        form.findViewById(R.id.save).performClick();
        // The wait ends when a success finishes the form or when the progress bar disappears after
        // an error answer.
        Server.await(() -> form.isFinishing() || !form.findViewById(R.id.progress_bar).isShown());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aGuestGetsThePlainSettingsScreen() throws Exception {
        // Built with no session and no intent, so the screen takes its guest form with a single
        // row.
        UserSettingsPreferenceActivity settings = Robolectric.buildActivity(UserSettingsPreferenceActivity.class).setup().get();
        assertTrue(Screens.texts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.guest_settings_title)));
        assertEquals(1, settings.getListView().getAdapter().getCount());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheAvatar() throws Exception {
        UserSettingsPreferenceActivity settings = openSettings();
        Gallery gallery = Gallery.install();
        pick(settings, gallery.offer("7.png", picture("png")));
        // openStreams() reaching 0 means every stream opened on the picture has been closed again.
        Server.await(() -> prefs.getBoolean("avatar", false) && gallery.openStreams() == 0);
        assertTrue(prefs.getString("avatarUrl", "").contains("/files/up/a1_"));
        assertEquals("Your avatar was changed", ShadowToast.getTextOfLatestToast());
        // The row shows the uploaded 4:3 picture in place of the square default.
        ImageView avatar = settings.getListView().getChildAt(0).findViewById(R.id.avatar_change_view);
        // The test picture is 120 by 90 pixels, so a bitmap passing fourToThree is the uploaded
        // picture and not the square default.
        Server.await(() -> avatar.getDrawable() instanceof BitmapDrawable && fourToThree(((BitmapDrawable) avatar.getDrawable()).getBitmap()));

        // A GIF goes up byte for byte.
        pick(settings, gallery.offer("8.gif", picture("gif")));
        Server.await(() -> prefs.getString("avatarUrl", "").endsWith(".gif") && gallery.openStreams() == 0);
    }

    /** Taps the avatar row and picks the picture in the chooser it opens. */
    private static void pick(UserSettingsPreferenceActivity settings, Uri picture) {
        clickRow(settings, 0);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The chooser carries the real request under EXTRA_INTENT, and that request must ask for
        // any image type.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Delivers the picked picture's Uri as the chooser's result, as though the user had chosen
        // it.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static byte[] picture(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 120 by 90 RGB image encoded by ImageIO in the given format, so each call yields a real
        // file of that type.
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private static boolean fourToThree(Bitmap b) {
        // Cross-multiplying avoids integer division: 120 x 3 = 360 = 90 x 4, so 120 by 90 passes,
        // while 100 by 100 fails with 300 against 400.
        return b.getWidth() * 3 == b.getHeight() * 4;
    }

    @Test
    public void changeEmailAndChangePasswordCheckTheirFieldsThenSaveAndClose() throws Exception {
        UserSettingsPreferenceActivity settings = openSettings();
        Activity email = openForm(settings, 1);
        // An e-mail of a single space counts as missing.
        assertEquals(email.getString(R.string.type_new_email), save(email, " ", "tajne123"));
        assertEquals(email.getString(R.string.type_password), save(email, "a@example.com", ""));
        assertEquals(email.getString(R.string.invalid_mail), save(email, "a@", "tajne123"));
        assertEquals(email.getString(R.string.invalid_password), save(email, "a@example.com", "tajn"));
        // A well-formed but wrong password is rejected by the server, whose text is shown and
        // which leaves the form open.
        assertEquals("Wrong password", save(email, "a@example.com", "zle-haslo"));
        assertFalse(email.isFinishing());
        assertEquals("Your e-mail was changed", save(email, "anna.nowa@example.com", "tajne123"));
        assertTrue(email.isFinishing());
        // The new e-mail is also written to the preferences.
        assertEquals("anna.nowa@example.com", prefs.getString("email", null));

        // The same settings screen is reused; row 2 opens the password form.
        Activity password = openForm(settings, 2);
        assertEquals(password.getString(R.string.type_old_password), save(password, "", "nowe-haslo", "nowe-haslo"));
        assertEquals(password.getString(R.string.type_new_password), save(password, "tajne123", "", "nowe-haslo"));
        assertEquals(password.getString(R.string.confirm_new_password), save(password, "tajne123", "nowe-haslo", ""));
        // The new password "nowe" is rejected before the two copies are compared.
        assertEquals(password.getString(R.string.invalid_password), save(password, "tajne123", "nowe", "nowe"));
        assertEquals(password.getString(R.string.passwords_not_identical), save(password, "tajne123", "nowe-haslo", "inne-haslo"));
        assertEquals("The current password is wrong", save(password, "zle-haslo", "nowe-haslo", "nowe-haslo"));
        assertFalse(password.isFinishing());
        assertEquals("Your password was changed", save(password, "tajne123", "nowe-haslo", "nowe-haslo"));
        assertTrue(password.isFinishing());
    }

    @Test
    public void gifAutostartSwitchAsksTheServerAndShowsTheNewState() throws Exception {
        UserSettingsPreferenceActivity settings = openSettings();
        // A default of true makes this pass only when false is actually stored.
        assertFalse(prefs.getBoolean("gif_autostart", true));
        clickRow(settings, 3);
        Server.await(() -> prefs.getBoolean("gif_autostart", false));
        assertEquals("GIFs will start by themselves", ShadowToast.getTextOfLatestToast());
        // The switch on row 3 shows the new state after the server has answered.
        assertTrue(((Switch) settings.getListView().getChildAt(3).findViewById(R.id.toggle)).isChecked());
    }
}
