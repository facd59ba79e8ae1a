/*
 * Test driver for AppActivity opened by tapping a start screen card. It wraps the activity's
 * controller and offers what a user does on the list: picking drawer entries, searching,
 * scrolling, tapping row icons and refreshing. Every action ends with frame(), which advances the
 * main looper so posted work runs. await polls the test Server until the list has an exact row
 * count. Item indexes skip the header at list position 0. The static api field carries the real
 * server URL from offline(true) to offline(false).
 */
package pl.taltalia.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.drawer.DrawerAdapter;
import app.network.ApiClient;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.taltalia.android.R;
import testing.Screens;
import testing.Server;

/** AppActivity opened from a start screen card, and what a user does on its list. */
public final class Browsing {
    public final ActivityController<AppActivity> controller;
    /**
     * Set only by offline(true); offline(false) points the app back at whatever that call saved.
     */
    private static String api;

    private Browsing(ActivityController<AppActivity> controller) {
        this.controller = controller;
    }

    public AppActivity activity() {
        return controller.get();
    }

    /** Taps the card on the start screen and starts AppActivity with the intent it sent. */
    public static Browsing open(int card) throws Exception {
        Activity start = Screens.launch().get();
        start.findViewById(card).performClick();
        // The activity is built from the intent the card click sent, so it starts on the card's
        // kind and sort.
        return new Browsing(Robolectric.buildActivity(AppActivity.class, shadowOf(start).getNextStartedActivity()).setup());
    }

    public static void logIn(String id, String login) {
        // The token is "seed-token-" plus the login up to its first underscore, so a login ab_cd
        // gives seed-token-ab. A login without '_' makes substring(0, -1) throw.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("userId", id)
                .putString("login", login).putString("token", "seed-token-" + login.substring(0, login.indexOf('_'))).commit();
    }

    /** Points the app at a port where nothing answers, or back at the server. */
    public static void offline(boolean offline) throws Exception {
        // apiUrl is read reflectively as a static field, hence get(null).
        Field url = ApiClient.class.getDeclaredField("apiUrl");
        url.setAccessible(true);
        // Going offline saves the current URL; coming back reuses that saved value.
        api = offline ? (String) url.get(null) : api;
        Server.pointAppAt(offline ? "http://127.0.0.1:1/api/" : api);
    }

    public ListView list() {
        ListView list = activity().findViewById(R.id.content_list);
        // The fragment shows its rows in either a content_list or a gridview, and whichever is
        // present is used.
        return list != null ? list : activity().findViewById(R.id.gridview);
    }

    public int rows() {
        return list().getCount();
    }

    public Browsing await(int rows) throws Exception {
        // Waits for an exact count, so a list that overshoots the target keeps the wait going.
        Server.await(() -> rows() == rows);
        return this;
    }

    public Object item(int index) {
        // Position 0 is the header, so item 0 is list position 1.
        return list().getItemAtPosition(index + 1);
    }

    public String shown(int id) {
        TextView view = activity().findViewById(id);
        // An absent or hidden view reads as "", which lets tests assert that no error is shown.
        return view != null && view.isShown() ? view.getText().toString() : "";
    }

    public void awaitShown(int id, int string) throws Exception {
        Server.await(() -> shown(id).equals(activity().getString(string)));
    }

    public Browsing pick(String key) {
        ListView drawer = activity().findViewById(android.R.id.list);
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Keys are compared exactly, trailing spaces included. A key with no match clicks
            // nothing and only advances the looper.
            if (adapter.getItemKeyAt(i).equals(key)) {
                // The click goes through the adapter's own view for that position, as a real tap
                // on the drawer would.
                drawer.performItemClick(adapter.getView(i, null, drawer), i, i);
            }
        }
        frame();
        return this;
    }

    /** Sends the search intent, as the action bar's search view does. */
    public Browsing search(String query) {
        // Delivered to the running activity, as the system delivers a search to a live activity.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        frame();
        return this;
    }

    public Browsing scrollTo(int position) {
        list().setSelection(position);
        frame();
        return this;
    }

    public Browsing scrollToEnd() {
        // The last position holds the loading row whenever a full page showed one.
        return scrollTo(list().getCount() - 1);
    }

    /** The row of the item at that index, scrolled into view. */
    public View row(int index) {
        scrollTo(index + 1);
        // getChildAt counts only visible children, so the first visible position is subtracted.
        // For example, item 0 at position 1 with position 1 first visible is child 0.
        return list().getChildAt(index + 1 - list().getFirstVisiblePosition());
    }

    public void tap(int index, int id) {
        row(index).findViewById(id).performClick();
        frame();
    }

    /** Taps a row's icon and gives back the intent it started. */
    public Intent started(int index, int id) {
        tap(index, id);
        return shadowOf(activity()).getNextStartedActivity();
    }

    /** Taps vote up, vote down and favourite as a guest, closing each login prompt. */
    public void tapAsGuest() {
        for (int icon : new int[] {R.id.vote_up_ico, R.id.vote_down_ico, R.id.favorites_ico}) {
            // Each guest tap opens the login_alert prompt, which must be dismissed before the next
            // icon. If no prompt appeared, the lookup yields null and the call throws.
            tap(0, icon);
            ((DialogFragment) activity().getSupportFragmentManager().findFragmentByTag("login_alert")).dismiss();
        }
    }

    /** A row's votes up, votes down and favourites. */
    public String counts(int index) {
        View row = row(index);
        // Joined as up|down|favourites, for example "5|1|2".
        return ((TextView) row.findViewById(R.id.vote_up_count)).getText() + "|" + ((TextView) row.findViewById(R.id.vote_down_count)).getText()
                + "|" + ((TextView) row.findViewById(R.id.favorites)).getText();
    }

    /**
     * Calls the current fragment's refresh listener directly, so that fragment must implement
     * OnRefreshListener.
     */
    public Browsing pullToRefresh() {
        ((SwipeRefreshLayout.OnRefreshListener) activity().getCurrentFragment()).onRefresh();
        return this;
    }

    /** Taps the action bar menu's refresh item and gives it back. */
    public MenuItem menuRefresh() {
        // The item is selected as a tap would select it and is returned, so callers can watch its
        // visibility while the reload runs.
        MenuItem refresh = ((Toolbar) activity().findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.menu_refresh);
        activity().onOptionsItemSelected(refresh);
        return refresh;
    }

    public static void frame() {
        // Advances the main looper's clock by 20 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
