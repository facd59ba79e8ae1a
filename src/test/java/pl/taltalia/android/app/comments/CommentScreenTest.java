/*
 * Drives CommentActivity and AddCommentActivity under Robolectric against the test server started
 * before each test, using the clicks, menus and popups a user would use. Static helpers do the
 * shared work: they open the screen for an image id, scroll a row into view, and run the main
 * looper so posted work and fragment transactions complete. Others pick an item from a row's
 * overflow popup or confirm a dialog fragment. Shared preferences hold the logged-in user, and
 * login and post must run before a screen opens because the server's answers depend on that
 * session. The editor tests keep the screen's request in started, run AddCommentActivity on its
 * intent and hand the editor's result back to the screen, which then shows the new text.
 */
package pl.taltalia.android.app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.MessageDialog;
import app.comments.Comment;
import app.comments.NotificationParser;
import app.network.ApiRepository;
import app.network.FileUpload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import pl.taltalia.android.R;
import testing.Gallery;
import testing.Server;

/** The comments screen as the app's comments icons start it, and its editor (AddCommentActivity) as the screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class CommentScreenTest {
    /**
     * Port of this test's server, kept so a test can point the app back at it after using an
     * address that fails.
     */
    private int port;
    /**
     * The last request-for-result the comments screen made, set by editor. sendAndReturn replays
     * its intent so the screen receives the result under the request it sent.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        port = Server.start().port();
        // A device's screen is in touch mode: the list then selects no row (and scrolls to none).
        new Instrumentation().setInTouchMode(true);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the session the app reads from default shared preferences. The token is seed-token-
     * plus the login up to its first underscore, so anna_kowal gives seed-token-anna. commit
     * writes synchronously, so a screen opened right after sees the session.
     */
    static void login(String id, String login) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("userId", id).putString("login", login).putString("token", "seed-token-" + login.replaceAll("_.*", "")).commit();
    }

    /** An image's comments, with the intent ImageListAdapter.openComments builds. */
    static CommentActivity open(int imageId) {
        Intent intent = new Intent(context(), CommentActivity.class);
        // The extras use these literal keys, and the id travels as a String, not an int.
        intent.putExtra("CommentActivity.KEY_CONTENT_TYPE", "Images");
        intent.putExtra("CommentActivity.KEY_CONTENT_ID", Integer.toString(imageId));
        // setup takes the activity through create, start and resume and makes it visible, so its
        // list can be laid out as rows arrive.
        return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
    }

    /** Image 1's comments, once the first rows show. */
    static CommentActivity openRows() throws InterruptedException {
        CommentActivity activity = open(1);
        // Waits until the ListView has at least two child views, so tests can read rows 0 and 1 at
        // once.
        Server.await(() -> list(activity).getChildCount() > 1);
        return activity;
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.listview);
    }

    /** The row at position, scrolled into view as a user would. */
    static View row(Activity activity, int position) {
        ListView list = list(activity);
        // A ListView has child views only for visible positions. A position outside that window is
        // therefore selected, then the list is measured and laid out again at its current size so
        // the children actually change before being read.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        // Children are indexed from the first visible position: position 4 with first visible
        // position 2 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so work posted by clicks, fragment
        // transactions and dialogs finishes before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(Activity activity, int id) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // performIdentifierAction returns false when the id is not in the toolbar's menu or
        // nothing handles it, so a missing item fails the test here.
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** The ids in the row's "more" popup; the one given is then chosen, if there. */
    static List<Integer> more(Activity activity, int position, int choose) {
        row(activity, position).findViewById(R.id.more_ico).performClick();
        idle();
        // The popup is created by the click and read back as Robolectric's latest popup window.
        // Its content view is cast to a ListView whose items are MenuItems.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
        // Passing 0 only reads the ids, since no resource id is 0. indexOf gives the adapter
        // position to click.
        if (ids.contains(choose)) {
            items.performItemClick(null, ids.indexOf(choose), 0);
            idle();
        }
        // Dismissing clears the popup so the next call reads the popup that its own click creates.
        popup.dismiss();
        return ids;
    }

    static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        // Idles first so that a dialog fragment committed by the last click is attached. It
        // returns the first fragment of the type, or null, and the activity must be a
        // CommentActivity for the cast.
        idle();
        for (Fragment f : ((CommentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static void confirm(Activity activity, Class<? extends DialogFragment> type, int button) {
        // If no fragment of the type is shown, shown returns null and this line throws, which
        // fails the test.
        shown(activity, type).getDialog().findViewById(button).performClick();
        idle();
    }

    static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast's text is compared, so a toast with the same text still standing
        // from earlier also ends the wait.
        Server.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A comment on image 1 by the user logged in, sent as AddCommentActivity sends it. */
    static void post(String text, FileUpload picture) throws InterruptedException {
        Map<String, String> p = new HashMap<>();
        // The session comes from what login wrote; the defaults apply when login was not called.
        p.put("id_user", PreferenceManager.getDefaultSharedPreferences(context()).getString("userId", "0"));
        p.put("token", PreferenceManager.getDefaultSharedPreferences(context()).getString("token", ""));
        // Always image 1, the image openRows shows, so the post appears on the screen opened next.
        p.put("id_content", "1");
        p.put("comment", text);
        List<Object> done = new ArrayList<>();
        new ApiRepository(context(), new NotificationParser()).postMultipart("Images", "AddComment", p, picture,
                (result, extra) -> done.add(result), done::add);
        Server.await(() -> !done.isEmpty());
    }

    static FileUpload picture(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 60x40 RGB image in the given ImageIO format name (gif or png in these
        // tests). The bytes are wrapped as an upload in the field image, named a. plus the format.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), format, out);
        return new FileUpload("image", "a." + format, format, out.toByteArray());
    }

    @Test
    public void showsParentAndReplyRows() throws Exception {
        CommentActivity activity = openRows();
        View anna = row(activity, 1), reply = row(activity, 2);
        // Row 0 belongs to a deleted account and shows that login text.
        assertEquals("deleted", text(row(activity, 0), R.id.login_text));
        assertEquals("anna_kowal", text(anna, R.id.login_text));
        assertEquals("Świetne, uśmiałam się!", text(anna, R.id.content_text));
        assertEquals("2", text(anna, R.id.up_number));
        // The date reads as a day number, a month word, a four-digit year, then a time with
        // seconds.
        assertTrue(text(anna, R.id.date_text).matches("\\d+ \\S+ \\d{4}, \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("marek_nowak", text(reply, R.id.login_text));
        assertEquals("Zgadzam się w 100%", text(reply, R.id.content_text));
        // A reply is told apart from its parent only by its larger left padding.
        assertTrue(reply.getPaddingLeft() > anna.getPaddingLeft());
        // Row 3's picture loads asynchronously, so the test waits for a drawable instead of
        // asserting it at once.
        Server.await(() -> ((ImageView) row(activity, 3).findViewById(R.id.picture_container)).getDrawable() != null);
    }

    @Test
    public void showsNoCommentsTheConnectionErrorAndRefreshes() throws Exception {
        // Image 3 has no comments, so the error layout carries the no_comments text rather than a
        // connection error.
        CommentActivity empty = open(3);
        Server.await(() -> empty.findViewById(R.id.error_layout).isShown());
        assertEquals(context().getString(R.string.no_comments), text(empty.findViewById(android.R.id.content), R.id.error_text));

        // Points the app at an address where the connection fails, so the next screen shows the
        // connection error. The test server's own port is restored before the refresh.
        Server.pointAppAt("http://127.0.0.1:1/api/");
        CommentActivity activity = open(1);
        Server.await(() -> activity.findViewById(R.id.connection_image).isShown());
        assertEquals(context().getString(R.string.connection_error), text(activity.findViewById(android.R.id.content), R.id.error_text));
        Server.pointAppAt("http://127.0.0.1:" + port + "/api/");
        menu(activity, R.id.menu_refresh);
        // More than two children and a hidden error layout show that the menu refresh reloaded the
        // list.
        Server.await(() -> list(activity).getChildCount() > 2 && !activity.findViewById(R.id.error_layout).isShown());

        // Pulled down: the spinner's animation, which calls the refresh listener, doesn't run here, so it is called.
        Server.pointAppAt("http://127.0.0.1:1/api/");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        // One down event, moves every 40 pixels down to 400, then an up event make a drag long
        // enough for the layout to enter its refreshing state.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(swipe.isRefreshing());
        // Reads the private field mListener by reflection, which ties this test to that field name
        // inside the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The app points at the failing address again here, so the refresh ends in the error
        // layout.
        Server.await(() -> activity.findViewById(R.id.error_layout).isShown());
    }

    @Test
    public void votesUpAndDownWithTheServersMessage() throws Exception {
        // Logged in as user 1, whose own comment is row 1; row 2 is another user's comment.
        login("1", "anna_kowal");
        CommentActivity activity = openRows();
        row(activity, 2).findViewById(R.id.up_ico).performClick();
        awaitToast("Your vote was counted");
        // Counts change only after the server answers, so they are awaited. The later down vote
        // moves the single vote, leaving up at 0 and down at 1.
        Server.await(() -> "1".equals(text(row(activity, 2), R.id.up_number)));
        row(activity, 2).findViewById(R.id.down_ico).performClick();
        Server.await(() -> "1".equals(text(row(activity, 2), R.id.down_number)) && "0".equals(text(row(activity, 2), R.id.up_number)));

        row(activity, 1).findViewById(R.id.up_ico).performClick();
        awaitToast("You cannot vote for your own comment");
        // A refused vote leaves the icon enabled and the count unchanged.
        assertTrue(row(activity, 1).findViewById(R.id.up_ico).isEnabled());
        assertEquals("2", text(row(activity, 1), R.id.up_number));
    }

    @Test
    public void reportsSubscribesAndDeletesOwnRecentCommentAfterConfirming() throws Exception {
        login("1", "anna_kowal");
        // post runs before the screen opens, so the new comment loads as row 0 and the seeded rows
        // move down by one.
        post("Do usunięcia", null);
        CommentActivity activity = openRows();
        List<Integer> plain = List.of(R.id.menu_report_comment, R.id.menu_sub_comment);
        // An own comment 5 hours old offers the same two items as someone else's comment; 0 only
        // reads them.
        assertEquals("own, 5 hours old", plain, more(activity, 2, 0));
        assertEquals("marek's", plain, more(activity, 3, R.id.menu_report_comment));
        confirm(activity, ReportDialogFragment.class, R.id.report_button);
        awaitToast("Thank you, the report was sent");
        more(activity, 3, R.id.menu_sub_comment);
        confirm(activity, SubscribeDialogFragment.class, R.id.subscribe_button);
        awaitToast("You will be notified about new replies in this thread");

        assertEquals("Do usunięcia", text(row(activity, 0), R.id.content_text));
        // A fresh own comment offers edit and delete instead of report and subscribe.
        assertEquals("own, under 30 minutes", List.of(R.id.menu_edit_comment, R.id.menu_delete_comment),
                more(activity, 0, R.id.menu_delete_comment));
        confirm(activity, DeleteDialogFragment.class, R.id.delete_button);
        awaitToast("The comment was deleted");
        // After the delete, the list reloads and row 0 shows as deleted.
        Server.await(() -> list(activity).getChildCount() > 1 && "deleted".equals(text(row(activity, 0), R.id.login_text)));
    }

    @Test
    public void rowActionsStopAtTheLoginPromptOrTheNoConnectionMessage() throws Exception {
        CommentActivity guest = openRows();
        // With nobody logged in, vote, reply and more each raise the login_alert dialog. Each
        // dialog is dismissed before the next icon is tried, so every find sees a new one.
        for (int icon : new int[] {R.id.up_ico, R.id.reply_ico, R.id.more_ico}) {
            row(guest, 2).findViewById(icon).performClick();
            idle();
            DialogFragment prompt = (DialogFragment) guest.getSupportFragmentManager().findFragmentByTag("login_alert");
            assertNotNull(prompt);
            prompt.dismiss();
            idle();
        }
        menu(guest, R.id.menu_add_comment);
        assertNotNull(guest.getSupportFragmentManager().findFragmentByTag("login_alert"));
        // Adding from the menu also stops at the prompt and starts no editor.
        assertNull(shadowOf(guest).getNextStartedActivity());

        login("1", "anna_kowal");
        CommentActivity offline = openRows();
        // With no active network the app sees no connection, so both clicks show the no_connection
        // toast and start nothing.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(offline, 2).findViewById(R.id.up_ico).performClick();
        row(offline, 2).findViewById(R.id.reply_ico).performClick();
        assertEquals(context().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
        // The sleep and idle give any request time to return, so the unchanged count and enabled
        // icon show that no vote was sent.
        Thread.sleep(500);
        idle();
        assertEquals("0", text(row(offline, 2), R.id.up_number));
        assertTrue(row(offline, 2).findViewById(R.id.up_ico).isEnabled());
    }

    @Test
    public void gifPlaysOnTapOpensFullScreenAndDownloadsOnLongPress() throws Exception {
        login("3", "ewa_zielinska");
        // As user 3, a GIF comment with no text is posted, so it becomes row 0.
        post("", picture("gif"));
        CommentActivity activity = openRows();
        View gif = row(activity, 0);
        // Without gif_autostart, the GIF waits behind a play icon. A tap hides the icon and loads
        // the animation into gif_container.
        assertTrue(gif.findViewById(R.id.play).isShown());
        gif.findViewById(R.id.picture_container).performClick();
        assertFalse(gif.findViewById(R.id.play).isShown());
        Server.await(() -> !gif.findViewById(R.id.gif_loader).isShown()
                && ((ImageView) gif.findViewById(R.id.gif_container)).getDrawable() != null);
        // Once playing, a tap on the GIF opens the same full-screen activity, with the comment
        // parcelled under KEY_COMMENT.
        gif.findViewById(R.id.gif_container).performClick();
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentPhotoFulscreenActivity.class.getName(), fullScreen.getComponent().getClassName());
        Comment comment = fullScreen.getParcelableExtra("KEY_COMMENT");
        assertTrue(comment.getPictureUrl().endsWith(".gif"));

        gif.findViewById(R.id.picture_container).performLongClick();
        // The download dialog is confirmed through the button with id logout_button. That queues
        // one DownloadManager request for the picture URL and shows the download_started toast.
        confirm(activity, DownloadPictureDialogFragment.class, R.id.logout_button);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(comment.getPictureUrl(), shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals(context().getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // With gif_autostart set, a screen opened afterwards starts the GIF with no play icon, and
        // a tap on it goes straight to full screen.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("gif_autostart", true).commit();
        CommentActivity autostart = openRows();
        View playing = row(autostart, 0);
        assertFalse(playing.findViewById(R.id.play).isShown());
        Server.await(() -> !playing.findViewById(R.id.gif_loader).isShown());
        playing.findViewById(R.id.gif_container).performClick();
        assertEquals(CommentPhotoFulscreenActivity.class.getName(), shadowOf(autostart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void authorsNameOrAvatarOpensTheProfilePage() throws Exception {
        CommentActivity activity = openRows();
        // The profile address is the user_profile_url string followed by the login.
        String profile = context().getString(R.string.user_profile_url) + "anna_kowal";
        for (int id : new int[] {R.id.login_text, R.id.avatar_view}) {
            row(activity, 1).findViewById(id).performClick();
            assertEquals(profile, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        row(activity, 0).findViewById(R.id.login_text).performClick();
        // The deleted account's login text starts nothing.
        assertNull("a deleted account has no page", shadowOf(activity).getNextStartedActivity());
    }

    /** The editor the comments screen has just asked for, started with the screen's intent. */
    private ActivityController<AddCommentActivity> editor(CommentActivity comments) {
        // Taking the next request-for-result also removes it, so each call gets the editor request
        // made since the previous call.
        started = shadowOf(comments).getNextStartedActivityForResult();
        assertEquals(AddCommentActivity.class.getName(), started.intent.getComponent().getClassName());
        // The controller is returned instead of the activity, so a test can recreate the editor.
        return Robolectric.buildActivity(AddCommentActivity.class, started.intent).setup();
    }

    private static EditText field(Activity editor) {
        return editor.findViewById(R.id.comment);
    }

    private static void send(Activity editor) {
        Toolbar bar = editor.findViewById(androidx.appcompat.R.id.action_bar);
        // The send item must be visible, and its action view, not the item itself, takes the
        // click.
        assertTrue(bar.getMenu().findItem(R.id.send).isVisible());
        bar.getMenu().findItem(R.id.send).getActionView().performClick();
    }

    /** Sends, waits for the editor to finish and hands its result back to the comments screen. */
    private void sendAndReturn(CommentActivity comments, Activity editor, String toast) throws InterruptedException {
        send(editor);
        awaitToast(toast);
        Server.await(editor::isFinishing);
        // After the editor finishes, its result code and intent are handed to the screen under the
        // request it made, as the framework would on return.
        shadowOf(comments).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static Comment item(CommentActivity comments, int position) {
        return (Comment) list(comments).getAdapter().getItem(position);
    }

    private static void awaitText(CommentActivity comments, int position, String text) throws InterruptedException {
        // Requires at least position + 2 items before reading the one at position; position 4, for
        // example, needs a count of 6 or more.
        Server.await(() -> list(comments).getAdapter().getCount() > position + 1 && text.equals(item(comments, position).getText()));
    }

    @Test
    public void addsATextCommentFromTheMenuAndTheListReloads() throws Exception {
        login("1", "anna_kowal");
        CommentActivity comments = openRows();
        menu(comments, R.id.menu_add_comment);
        AddCommentActivity add = editor(comments).get();
        // An empty editor opened from the menu shows the add_new_comment_text hint.
        assertEquals(context().getString(R.string.add_new_comment_text), field(add).getHint().toString());
        field(add).setText("Nowy komentarz");
        sendAndReturn(comments, add, "The comment was added");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // A new top-level comment is expected first in the list, at position 0.
        awaitText(comments, 0, "Nowy komentarz");
    }

    @Test
    public void addsACommentWithAPictureFromTheGalleryKeptAcrossRecreation() throws Exception {
        login("1", "anna_kowal");
        Gallery gallery = Gallery.install();
        // The gallery serves the PNG bytes behind the returned Uri and counts the streams opened
        // on it.
        Uri picked = gallery.offer("7.png", picture("png").data);
        CommentActivity comments = openRows();
        menu(comments, R.id.menu_add_comment);
        ActivityController<AddCommentActivity> add = editor(comments);

        menu(add.get(), R.id.attach_photo);
        ShadowActivity.IntentForResult picker = shadowOf(add.get()).getNextStartedActivityForResult();
        Intent wanted = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
        assertEquals("image/*", wanted.getType());
        // An OK result with no data Uri, and then with no intent at all, each give the retry
        // toast. The toast is reset in between so the second check cannot pass on the first toast.
        shadowOf(add.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(context().getString(R.string.attachment_error_try_again), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(add.get()).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals(context().getString(R.string.attachment_error_try_again), ShadowToast.getTextOfLatestToast());
        menu(add.get(), R.id.attach_photo);
        picker = shadowOf(add.get()).getNextStartedActivityForResult();
        shadowOf(add.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(add.get().findViewById(R.id.comment_image_container).isShown());
        // recreate destroys and rebuilds the editor, and the chosen picture must still show
        // afterwards.
        add.recreate();
        assertTrue(add.get().findViewById(R.id.comment_image_container).isShown());
        field(add.get()).setText("Z obrazkiem");
        sendAndReturn(comments, add.get(), "The comment was added");
        awaitText(comments, 0, "Z obrazkiem");
        assertTrue(item(comments, 0).getPictureUrl(), item(comments, 0).getPictureUrl().endsWith(".png"));
        // Waits until the new row shows its picture and every stream opened on the gallery Uri has
        // been closed.
        Server.await(() -> row(comments, 0).findViewById(R.id.picture_container).isShown() && gallery.openStreams() == 0);
    }

    @Test
    public void sendingShowsTheVerificationMessageOrTheServersError() throws Exception {
        // User 4's comment is answered with a verification message instead of being added. The
        // editor ends with RESULT_CANCELED, and the screen shows a MessageDialog with
        // verification_needed.
        login("4", "nowy_gracz");
        CommentActivity comments = openRows();
        menu(comments, R.id.menu_add_comment);
        AddCommentActivity add = editor(comments).get();
        field(add).setText("Pierwszy komentarz");
        sendAndReturn(comments, add, "Your comment will appear once your account is verified");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertEquals(context().getString(R.string.verification_needed),
                text(shown(comments, MessageDialog.class).getDialog().getWindow().getDecorView(), R.id.message_text_view));

        // Without a token the server refuses the comment. The editor stays open, enables the field
        // again and shows the server's text in a dialog of its own.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().remove("token").commit();
        menu(comments, R.id.menu_add_comment);
        AddCommentActivity failed = editor(comments).get();
        field(failed).setText("Bez sesji");
        send(failed);
        Server.await(() -> field(failed).isEnabled());
        idle();
        assertFalse(failed.isFinishing());
        // The error dialog is taken as the editor's first fragment.
        MessageDialog error = (MessageDialog) failed.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Log in first", text(error.getDialog().getWindow().getDecorView(), R.id.message_text_view));
    }

    @Test
    public void repliesToACommentUnderItsThread() throws Exception {
        login("2", "marek_nowak");
        CommentActivity comments = openRows();
        row(comments, 1).findViewById(R.id.reply_ico).performClick();
        AddCommentActivity reply = editor(comments).get();
        // Replying to row 1 passes that comment's id, 1, as KEY_PARENT_ID and prefills the field
        // with @ and the author's login.
        assertEquals(1L, started.intent.getLongExtra(AddCommentActivity.KEY_PARENT_ID, 0));
        assertEquals("@anna_kowal: ", field(reply).getText().toString());
        field(reply).append("dzięki!");
        sendAndReturn(comments, reply, "The comment was added");
        awaitText(comments, 4, "@anna_kowal: dzięki!");
        // The reply is awaited at position 4 and must be marked as a child.
        assertTrue(item(comments, 4).isChild());
    }

    @Test
    public void editsOwnCommentWithAndWithoutItsPicture() throws Exception {
        login("1", "anna_kowal");
        post("Pierwsza wersja", null);
        // The picture post is newer, so it loads as row 0 and the text-only post as row 1.
        post("Z obrazkiem", picture("png"));
        CommentActivity comments = openRows();

        more(comments, 1, R.id.menu_edit_comment);
        AddCommentActivity edit = editor(comments).get();
        assertEquals("Pierwsza wersja", field(edit).getText().toString());
        assertFalse(edit.findViewById(R.id.comment_image_container).isShown());
        Toolbar bar = edit.findViewById(androidx.appcompat.R.id.action_bar);
        // Editing a comment without a picture hides the attach item, so no picture can be added
        // during an edit.
        assertFalse(bar.getMenu().findItem(R.id.attach_photo).isVisible());
        field(edit).setText("Druga wersja");
        sendAndReturn(comments, edit, "The comment was changed");
        awaitText(comments, 1, "Druga wersja");

        more(comments, 0, R.id.menu_edit_comment);
        AddCommentActivity withPicture = editor(comments).get();
        assertTrue(withPicture.findViewById(R.id.comment_image_container).isShown());
        // Editing a comment with a picture shows the picture without its remove control, and the
        // picture is still there after the new text is saved.
        assertFalse(withPicture.findViewById(R.id.remove_image_image_view).isShown());
        field(withPicture).setText("Obrazek z podpisem");
        sendAndReturn(comments, withPicture, "The comment was changed");
        awaitText(comments, 0, "Obrazek z podpisem");
        assertTrue(item(comments, 0).hasPicture());
    }
}
