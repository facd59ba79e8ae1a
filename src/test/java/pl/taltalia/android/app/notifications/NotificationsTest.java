/*
 * Robolectric tests of the notification screen and the unread counter, run against the test server
 * started before each test. startAs writes a session into the default preferences, launches the
 * start screen and waits until it shows the expected unread count. openNotifications clicks the
 * panel's button, builds NotificationActivity from the intent that click started, and waits until
 * its first load ends. The tests then read rows through field, which asks the adapter for a
 * freshly built row, so they see the adapter's data and not a view the ListView laid out earlier.
 */
package pl.taltalia.android.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import app.browser.AssetsLoader;
import app.network.ApiRepository;
import app.network.RequestParams;
import app.notification.NotificationParser;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.taltalia.android.R;
import pl.taltalia.android.app.AppActivity;
import pl.taltalia.android.app.comments.CommentActivity;
import testing.Screens;
import testing.Server;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The application context: the default preferences reached through it are the ones the
     * launched screens read, so values written here become the session they use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every screen these tests launch calls the server, so it has to be running before any
        // helper below is used.
        Server.start();
    }

    /** The start screen of a logged-in user, once the panel shows the server's unread count. */
    private Activity startAs(String userId, String login, String unread) throws Exception {
        // commit writes synchronously, so the session is stored before the screen launches; the
        // token takes the part of the login before the first underscore, e.g. "anna_kowal" gives
        // "seed-token-anna", the same token the first test passes to the server.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("userId", userId).putString("login", login).putString("token", "seed-token-" + login.split("_")[0]).commit();
        Activity start = Screens.launch().get();
        // The check for a non-null view comes first because the counter may not be inflated yet;
        // the wait ends only when the text equals unread exactly, so a stale or default count
        // keeps it waiting.
        Server.await(() -> start.findViewById(R.id.notification_count) != null
                && unread.equals(((TextView) start.findViewById(R.id.notification_count)).getText().toString()));
        return start;
    }

    /** The notification screen as the panel's button opens it, once its list has loaded. */
    private NotificationActivity openNotifications(Activity start) throws Exception {
        start.findViewById(R.id.notifications).performClick();
        // Robolectric records the started intent but does not run the activity, so it is built
        // here from that intent to keep its extras.
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // The swipe-refresh spinner stopping is taken as the sign that the list request has been
        // answered.
        Server.await(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh)).isRefreshing());
        return screen;
    }

    private static TextView field(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so each call reads one position
        // independently of what the ListView has drawn.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void unreadCountComesFromTheServerAndRefreshesWhenTheDrawerOpens() throws Exception {
        Activity start = startAs("1", "anna_kowal", "2");
        start.findViewById(R.id.imagesHover).performClick();
        // The screen opened from the images card shows the same counter view, so the count is
        // checked there as well.
        AppActivity app = Robolectric.buildActivity(AppActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        TextView count = app.findViewById(R.id.notification_count);
        Server.await(() -> "2".equals(count.getText().toString()));
        // Anna reads her notifications elsewhere; the open drawer asks the server again.
        ApiRepository reader = new ApiRepository(app, new NotificationParser());
        // A one-element array lets the callback lambda set the flag, since a lambda can only
        // capture effectively final locals.
        boolean[] read = {false};
        reader.fetch("Notifications", "GetNotifications", RequestParams.unreadCountParams("1", "seed-token-anna"),
                (list, extra) -> read[0] = true, error -> { });
        Server.await(() -> read[0]);
        // The server has been asked again, but the shown count still reads "2": the open screen
        // updates it only when it asks itself.
        assertEquals("2", count.getText().toString());
        // Passing false opens the drawer without animation, so the open takes effect immediately
        // and does not wait on animation frames.
        app.getDrawerLayout().openDrawer(GravityCompat.START, false);
        Server.await(() -> "0".equals(count.getText().toString()));
        // The default of -1 makes this fail if the count was never stored, rather than passing on
        // a missing key.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("notifications", -1));
    }

    @Test
    public void notificationsButtonListsTheUsersNotificationsReadAndUnread() throws Exception {
        NotificationActivity screen = openNotifications(startAs("2", "marek_nowak", "1"));
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ewa_zielinska replied to your comment", field(list, 0, R.id.notification_header).getText().toString());
        assertEquals("ewa_zielinska: Mój kot robi to samo", field(list, 0, R.id.notification_msg).getText().toString());
        // The date must read as a day number, a month word in any alphabet (\p{L}), a four-digit
        // year and a time with two-digit hours, minutes and seconds.
        assertTrue(field(list, 0, R.id.notification_date).getText().toString().matches("\\d+ \\p{L}+ \\d{4}, \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("anna_kowal: Dobre :)", field(list, 1, R.id.notification_msg).getText().toString());
        // Row 0 is unread and gets the medium typeface, while row 1 is read and gets the light
        // one; assertSame works because AssetsLoader hands out shared Typeface instances.
        assertSame(AssetsLoader.getMediumTypeface(), field(list, 0, R.id.notification_header).getTypeface());
        assertSame(AssetsLoader.getLightTypeface(), field(list, 1, R.id.notification_header).getTypeface());
        // A read row drawn into the recycled view of an unread one shows its date light too.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertSame(AssetsLoader.getLightTypeface(), ((TextView) recycled.findViewById(R.id.notification_date)).getTypeface());
    }

    @Test
    public void openingANotificationShowsTheItemsComments() throws Exception {
        NotificationActivity screen = openNotifications(startAs("1", "anna_kowal", "2"));
        ListView list = screen.findViewById(R.id.listview);
        // Clicks the second row, passing position 1 and id 1 the way a real tap would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        ListView commentList = comments.findViewById(R.id.listview);
        // The adapter is null until the comments screen has data, and more than three rows means
        // the comments have arrived as well as the item itself.
        Server.await(() -> commentList.getAdapter() != null && commentList.getAdapter().getCount() > 3);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < commentList.getAdapter().getCount(); i++) {
            View row = commentList.getAdapter().getView(i, null, commentList);
            TextView text = row.findViewById(R.id.content_text);
            TextView title = row.findViewById(R.id.image_title);
            // A row shows either a comment (content_text) or the item's title (image_title); any
            // other row adds an empty entry, and the '|' after each text makes contains match a
            // text's end and not just a fragment.
            shown.append(text != null ? text.getText() : title != null ? title.getText() : "").append('|');
        }
        // Passing the joined texts as the message shows every row's text when an assertion fails.
        assertTrue(shown.toString(), shown.toString().contains("Kot na klawiaturze|"));
        assertTrue(shown.toString(), shown.toString().contains("Zgadzam się w 100%|"));
    }

    @Test
    public void ignoringAThreadFlipsItsRowAndResubscribingFlipsItBack() throws Exception {
        NotificationActivity screen = openNotifications(startAs("1", "anna_kowal", "2"));
        ListView list = screen.findViewById(R.id.listview);
        // Only row 0 offers the subscription option; row 1 hides it completely with GONE.
        assertEquals(View.GONE, field(list, 1, R.id.subscription_option).getVisibility());
        String[] labels = {screen.getString(R.string.notifications_disable_subscription),
                screen.getString(R.string.notifications_reenable_subscription)};
        String[] toasts = {"You will get no more notifications from this thread", "You will be notified about this thread again"};
        // Round i expects labels[i] before the click and labels[1 - i] after it: round 0 ignores
        // the thread and round 1 subscribes again, so the row ends where it started.
        for (int i = 0; i < 2; i++) {
            TextView option = field(list, 0, R.id.subscription_option);
            assertEquals(labels[i], option.getText().toString());
            // Resetting first means getLatestToast stays null until this click's answer produces a
            // toast.
            ShadowToast.reset();
            option.performClick();
            // The option is disabled while the request is pending and enabled again once the
            // answer comes in, which keeps a second click from sending another request.
            assertFalse(option.isEnabled());
            Server.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(option.isEnabled());
            // Reading a newly built row shows that the label change lives in the adapter's data
            // and not only in the clicked view.
            assertEquals(labels[1 - i], field(list, 0, R.id.subscription_option).getText().toString());
        }
    }

    @Test
    public void noNotificationsAndNoNetworkShowTheirMessages() throws Exception {
        // This user has no notifications, so the count to wait for is "0".
        NotificationActivity empty = openNotifications(startAs("3", "ewa_zielinska", "0"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.error_layout).getVisibility());
        assertEquals(empty.getString(R.string.no_notifications), ((TextView) empty.findViewById(R.id.error_text)).getText().toString());
        // The connection image stays hidden because the message is about an empty list, not a
        // network failure.
        assertEquals(View.GONE, empty.findViewById(R.id.connection_image).getVisibility());

        // Clearing drops every key of the first session before the second user's session is
        // written.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        NotificationActivity screen = openNotifications(startAs("1", "anna_kowal", "2"));
        ListView list = screen.findViewById(R.id.listview);
        // The network is removed only after the list has loaded, so it is the click alone that
        // meets the missing connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TextView option = field(list, 0, R.id.subscription_option);
        ShadowToast.reset();
        option.performClick();
        // With no connection the click shows the no-connection toast, leaves the option enabled
        // and leaves the label unchanged, so no request was started.
        assertEquals(screen.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(option.isEnabled());
        assertEquals(screen.getString(R.string.notifications_disable_subscription), field(list, 0, R.id.subscription_option).getText().toString());
    }
}
