/*
 * Tests adding content from the images list. A logged-in user's add item opens AddContentActivity,
 * which gets a token from the server and opens the add page in a Custom Tab with that token in the
 * URL. The browser's success deep link reaches RedirectAddContentActivity, which shows a toast and
 * forwards to AddContentActivity. That activity finishes and sends AppActivity to the images
 * waiting room. Guests get a login prompt, an unreachable server closes the screen with a message,
 * and other redirects stay put.
 */
package pl.taltalia.android.app.addmeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;

import images.ImageItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.taltalia.android.R;
import pl.taltalia.android.app.AppActivity;
import testing.Screens;
import testing.Server;

@RunWith(RobolectricTestRunner.class)
public class AddContentTest {
    /**
     * The deep link for a finished upload, with the result in its fragment.
     */
    private static final String SUCCESS = "humorapp://memy.humor-pl.example/#result=success";
    /**
     * Application context used for preferences, strings and resolving the deep link.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    /** The images list, from the launcher's images card. */
    private static ActivityController<AppActivity> openList() throws Exception {
        Activity start = Screens.launch().get();
        start.findViewById(R.id.imagesHover).performClick();
        // The list is built from the intent the images card sent, so it opens on images.
        return Robolectric.buildActivity(AppActivity.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    /** The deep link as the browser sends it, to the activity the manifest names for it. */
    private Intent deepLink(String uri) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The VIEW intent is resolved through the package manager, so the activity the manifest
        // declares for this URI receives it. With no matching declaration, resolveActivity returns
        // null and this line throws.
        link.setClassName(context, context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return link;
    }

    private static List<String> titles(AppActivity app) {
        List<String> titles = new ArrayList<>();
        ListView list = app.findViewById(R.id.content_list);
        // A missing list or adapter counts as no titles. Only ImageItem rows are taken, which
        // skips the header and any loading row.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ImageItem) {
                titles.add(((ImageItem) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void addItemOpensTheAddPageWithATokenAndTheRedirectOpensTheWaitingRoom() throws Exception {
        // Stored login data makes the add item open AddContentActivity instead of the login
        // prompt.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("userId", "1").putString("login", "anna_kowal").putString("token", "seed-token-anna").commit();
        ActivityController<AppActivity> app = openList();
        // A search from the action bar first: the waiting room's intent still replaces it.
        Toolbar bar = app.get().findViewById(androidx.appcompat.R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("kot", true);
        // The search intent for the submitted query is delivered to the running activity, so the
        // list is on a search when the add flow starts.
        app.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kot"));
        shadowOf(app.get()).clickMenuItem(R.id.menu_add_meme);
        // The list is stopped and its state saved, as when the tab covers it. The later
        // waiting-room intent therefore arrives at a stopped activity.
        app.pause().stop().saveInstanceState(new Bundle());
        ActivityController<AddContentActivity> add = Robolectric.buildActivity(AddContentActivity.class,
                shadowOf(app.get()).getNextStartedActivity()).setup();
        // The tab is started only once the token arrives from the server, so the test polls for
        // it.
        Server.await(() -> shadowOf(add.get()).peekNextStartedActivity() != null);
        Intent tab = shadowOf(add.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // Custom Tabs intents always carry the session extra, so its presence shows the page opens
        // in a tab.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        String url = tab.getDataString();
        // Past "?pt=" (4 characters) at least one more character must follow, so the token is not
        // empty.
        assertTrue(url, url.startsWith(context.getString(R.string.add_meme_url) + "?pt=") && url.length() > url.indexOf("?pt=") + 4);
        add.pause().stop();

        Activity redirect = Robolectric.buildActivity(RedirectAddContentActivity.class, deepLink(SUCCESS)).setup().get();
        assertEquals(context.getString(R.string.content_added), ShadowToast.getTextOfLatestToast());
        assertTrue(redirect.isFinishing());
        // The redirect's forwarded intent goes to the existing add screen. That screen finishes
        // and starts AppActivity on the images waiting room.
        add.newIntent(shadowOf(redirect).getNextStartedActivity());
        assertTrue(add.get().isFinishing());
        Intent back = shadowOf(add.get()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("WAITING_ROOM", back.getStringExtra(AppActivity.KEY_SORT_TYPE));
        assertEquals("IMAGES", back.getStringExtra(AppActivity.KEY_CONTENT_TYPE));

        // Back from the tab (AppActivity was stopped under it), AppActivity gets the intent, as a singleTop activity does.
        app.newIntent(back).restart().start().resume().postResume();
        // The subtitle switches to the waiting room as soon as the intent is handled; its rows
        // come later.
        assertEquals(context.getString(R.string.waiting_room), app.get().getSupportActionBar().getSubtitle());
        // Waits for the 5 waiting-room images from the server, then checks that every title comes
        // from that room.
        Server.await(() -> titles(app.get()).size() == 5);
        assertTrue(titles(app.get()).stream().allMatch(title -> title.startsWith("Poczekalnia")));
    }

    @Test
    public void guestsTokenErrorsAndOtherRedirects() throws Exception {
        AppActivity guest = openList().get();
        shadowOf(guest).clickMenuItem(R.id.menu_add_meme);
        // Idling runs the pending fragment transaction, so the prompt can be found by its tag.
        shadowOf(guest.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) guest.getSupportFragmentManager().findFragmentByTag("login_alert");
        assertTrue(Screens.texts(prompt.getDialog().getWindow().getDecorView()).contains(context.getString(R.string.login_alert_add_content)));
        assertNull(shadowOf(guest).getNextStartedActivity());

        // No token (the server can't be reached): a message, and the screen closes.
        Server.pointAppAt("http://127.0.0.1:1/api/");
        // The guest activity serves only as the context for the intent. JOKES is the kind passed
        // to createIntent.
        Activity add = Robolectric.buildActivity(AddContentActivity.class, AddContentActivity.Companion.createIntent(guest, "JOKES")).setup().get();
        Server.await(add::isFinishing);
        assertEquals(context.getString(R.string.browser_not_supported), ShadowToast.getTextOfLatestToast());
        // No tab is opened when the token cannot be fetched.
        assertNull(shadowOf(add).getNextStartedActivity());

        // A redirect that is not a success leaves the redirect screen open.
        Activity other = Robolectric.buildActivity(RedirectAddContentActivity.class, deepLink("humorapp://memy.humor-pl.example/#result=error")).setup().get();
        // The error result neither finishes the redirect screen nor forwards an intent.
        assertFalse(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());

        // The success redirect reaching a new instance (the first one is gone) still opens the waiting room.
        Activity redirect = Robolectric.buildActivity(RedirectAddContentActivity.class, deepLink(SUCCESS)).setup().get();
        // The server is still unreachable here, yet the new instance opens the waiting room at
        // once. So the success path needs no server call.
        Activity fresh = Robolectric.buildActivity(AddContentActivity.class, shadowOf(redirect).getNextStartedActivity()).setup().get();
        Intent back = shadowOf(fresh).getNextStartedActivity();
        assertEquals("WAITING_ROOM", back.getStringExtra(AppActivity.KEY_SORT_TYPE));
        assertTrue(fresh.isFinishing());
    }
}
