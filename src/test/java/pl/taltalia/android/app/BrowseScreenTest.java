/*
 * Tests AppActivity as opened from the start screen's cards, through Browsing against the test
 * Server. state renders the action bar title and subtitle and the drawer's entries into one
 * string, so a single assertion checks which kind and sort are selected. The tests pick drawer
 * entries, search, press Back and recreate the activity, checking that the titles, the offered
 * sorts and the list follow.
 */
package pl.taltalia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import app.drawer.DrawerAdapter;
import app.drawer.DrawerItem;
import app.games.Game;
import app.games.GamesFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.taltalia.android.R;
import testing.Server;

/** AppActivity from the start screen's cards: titles, the drawer, search, Back and recreation. */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreenTest {
    /**
     * The title and subtitle, then a separator, the three kinds, a second separator and the image
     * sorts, with IMAGES and NEW selected.
     */
    private static final String IMAGES_NEW = "Obrazki/Najnowsze | IMAGES* GAMES JOKES | WAITING_ROOM RANDOM POPULAR_24 POPULAR_7 POPULAR_14 BEST POPULAR NEW*";

    @Before
    public void setUp() throws Exception {
        // The screens load pages from this server, so it must run before any card is opened.
        Server.start();
    }

    /** The title and subtitle, then the drawer's kinds and sorts, the selected ones with a '*'. */
    private static String state(Browsing screen) {
        AppActivity activity = screen.activity();
        List<String> keys = new ArrayList<>();
        DrawerAdapter adapter = (DrawerAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            DrawerItem item = adapter.getDrawerItem(i);
            // Type 0 entries are separators and print as "|". The other keys are trimmed because
            // some, such as "RANDOM ", carry a trailing space.
            keys.add(item.getType() == 0 ? "|" : adapter.getItemKeyAt(i).trim() + (item.getSelected() ? "*" : ""));
        }
        return activity.getSupportActionBar().getTitle() + "/" + activity.getSupportActionBar().getSubtitle() + " " + String.join(" ", keys);
    }

    @Test
    public void cardsOpenTheirKindSortedNew() throws Exception {
        int[] cards = {R.id.imagesHover, R.id.gamesHover, R.id.jokesHover};
        String[] kinds = {"IMAGES Obrazki", "GAMES Gry", "JOKES Dowcipy"};
        for (int i = 0; i < 3; i++) {
            // Each card opens its kind on the NEW sort with 12 rows: header, ten items and the
            // loading row.
            AppActivity activity = Browsing.open(cards[i]).await(12).activity();
            assertEquals(kinds[i] + " NEW Najnowsze", activity.getContentType() + " " + activity.getSupportActionBar().getTitle() + " "
                    + activity.getSortType() + " " + activity.getSupportActionBar().getSubtitle());
        }
    }

    @Test
    public void drawerSwitchesKindAndSortAmongThoseOfferedAndTheTitlesFollow() throws Exception {
        Browsing screen = Browsing.open(R.id.imagesHover).await(12);
        assertEquals(IMAGES_NEW, state(screen));
        // This sort returns 7 rows. Only the start of the state is checked, up to the selected
        // sort.
        screen.pick("POPULAR_24").await(7);
        assertTrue(state(screen).startsWith("Obrazki/Popularne 24 h | IMAGES* GAMES JOKES | WAITING_ROOM RANDOM POPULAR_24* "));
        // The 9 games of the month fit one page: no loading row after them.
        screen.pick("GAMES").await(12).pick("MONTH").await(10);
        // Games offer their own sorts, with MONTH and no waiting room, random or popular-by-days
        // entries.
        assertEquals("Gry/Gry miesiąca | IMAGES GAMES* JOKES | MONTH* BEST POPULAR NEW", state(screen));
        // The key is given with its trailing space because pick compares keys exactly.
        screen.pick("JOKES").await(12).pick("RANDOM ").await(12);
        assertEquals("Dowcipy/Losowe | IMAGES GAMES JOKES* | WAITING_ROOM RANDOM* MONTH BEST POPULAR NEW", state(screen));

        Browsing.logIn("1", "anna_kowal");
        // Logged in, games also offer FAVORITES and ADDED_BY_USER. Two rows are the header and the
        // one game added by this user.
        screen = Browsing.open(R.id.gamesHover).await(12).pick("ADDED_BY_USER").await(2);
        assertEquals("Gry/Dodane przeze mnie | IMAGES GAMES* JOKES | FAVORITES ADDED_BY_USER* MONTH BEST POPULAR NEW", state(screen));
    }

    @Test
    public void drawerButtonsOpenLoginRegisterAndSettings() throws Exception {
        AppActivity activity = Browsing.open(R.id.imagesHover).activity();
        int[] buttons = {R.id.login, R.id.register, R.id.ads_settings};
        // Each expected value is the short class name plus the KEY_CONTENT and KEY_SOURCE extras.
        // The settings intent carries neither, hence "null null".
        String[] opened = {".start.StartActivity LOGIN DRAWER", ".start.StartActivity REGISTER DRAWER", ".start.user.UserSettingsPreferenceActivity null null"};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes each intent, so each pass of the loop reads the one
            // its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(opened[i], intent.getComponent().getShortClassName() + " " + intent.getStringExtra("StartActivity.KEY_CONTENT")
                    + " " + intent.getStringExtra("StartActivity.KEY_SOURCE"));
        }
    }

    @Test
    public void searchShowsTheKindsResultsAndBackReturnsToTheListBefore() throws Exception {
        // Searching games for "ping" yields two rows: the header and Ping-pong.
        Browsing screen = Browsing.open(R.id.gamesHover).await(12).pick("BEST").await(12).search("ping").await(2);
        assertEquals("Ping-pong", ((Game) screen.item(0)).getTitle());
        assertTrue(state(screen).startsWith("Gry/Wyniki wyszukiwania "));
        screen.activity().onBackPressed();
        // Back leaves the search and reloads the BEST list, 12 rows with subtitle Najlepsze.
        screen.await(12);
        assertEquals("Gry/Najlepsze | IMAGES GAMES* JOKES | MONTH BEST* POPULAR NEW", state(screen));
    }

    @Test
    public void backWalksThroughTheKindsAndSortsVisited() throws Exception {
        // The picks do not wait for rows, since only the drawer state is checked. Picking GAMES
        // selects NEW, so the first Back returns to Games sorted new.
        Browsing screen = Browsing.open(R.id.imagesHover).pick("GAMES").pick("BEST");
        screen.activity().onBackPressed();
        assertEquals("Gry/Najnowsze | IMAGES GAMES* JOKES | MONTH BEST POPULAR NEW*", state(screen));
        screen.activity().onBackPressed();
        assertEquals(IMAGES_NEW, state(screen));
        screen.activity().onBackPressed();
        // After the first card's list, Back finishes the activity.
        assertTrue(screen.activity().isFinishing());
    }

    @Test
    public void recreationKeepsTheKindSortAndList() throws Exception {
        Browsing screen = Browsing.open(R.id.imagesHover).await(12);
        // Recreation keeps the images list at its 12 rows.
        screen.controller.recreate();
        assertEquals(12, screen.rows());
        screen.pick("GAMES").await(12).pick("BEST").await(12);
        String first = ((Game) screen.item(0)).getTitle();
        screen.controller.recreate();
        // The list, ending in its loading row, comes back from the saved state, not the server.
        assertEquals(12, screen.rows());
        // The first game's title matches the one before recreation, so the games list was kept.
        assertEquals(first, ((Game) screen.item(0)).getTitle());
        assertTrue(screen.activity().getCurrentFragment() instanceof GamesFragment);
        assertEquals("Gry/Najlepsze | IMAGES GAMES* JOKES | MONTH BEST* POPULAR NEW", state(screen));
    }
}
