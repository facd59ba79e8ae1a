/*
 * Robolectric tests of the games list, driven through Browsing against the Server.
 * Browsing.await(n) waits for n rows. A first page of 10 games therefore shows 12 rows: the
 * header, 10 games and the loading row. The tests cover paging, refreshes, empty search and sort
 * results, connection errors with retry, guest actions, and votes and favourites.
 */
package app.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;

import app.loading.LoadingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.taltalia.android.R;
import pl.taltalia.android.app.Browsing;
import testing.Server;

/** The games list: rows are a header, the games and, after a full page of 10, a loading row. */
@RunWith(RobolectricTestRunner.class)
public class GamesListTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    @Test
    public void pagesFollowOnScrollingRefreshesStartAgainAndEmptySortsAndSearchesSayWhy() throws Exception {
        Browsing.logIn("3", "ewa_zielinska");
        Browsing screen = Browsing.open(R.id.gamesHover).await(12);
        // Items are indexed without the header, so the ten games are 0 to 9 and the loading row is
        // 10.
        assertTrue(screen.item(10) instanceof LoadingItem);
        // The second page holds the last 2 games: no loading row follows them.
        screen.scrollToEnd().await(13);
        // A pull to refresh drops back to the first page's 12 rows before paging to 13 again.
        screen.pullToRefresh().await(12).scrollToEnd().await(13);
        MenuItem refresh = screen.menuRefresh();
        // The menu refresh also returns to the first page, and the item's visibility is part of
        // the condition, so the wait lasts until it shows again.
        Server.await(() -> screen.rows() == 12 && refresh.isVisible());
        // 12 games hold an "e".
        screen.search("e").await(12).scrollToEnd().await(13).scrollToEnd();
        // The 12 matches fill 13 rows, so the last scroll asks for a third page that comes back
        // empty.
        screen.awaitShown(R.id.error_bottom, R.string.no_more_search_results);
        // A search with no match at all gets the full-screen message instead of the bottom one.
        screen.search("zyrafa").awaitShown(R.id.error_text, R.string.no_search_results);
        // User 3 has no favourite games and has added none.
        screen.pick("FAVORITES").awaitShown(R.id.error_text, R.string.no_favs);
        screen.pick("ADDED_BY_USER").awaitShown(R.id.error_text, R.string.no_game_added_by_user);
    }

    @Test
    public void connectionErrorsSaySoAndTappingTheErrorRetries() throws Exception {
        // Going offline before opening makes the very first page fail.
        Browsing.offline(true);
        Browsing screen = Browsing.open(R.id.gamesHover);
        screen.awaitShown(R.id.error_text, R.string.connection_error);
        assertTrue(screen.activity().findViewById(R.id.connection_image).isShown());
        Browsing.offline(false);
        // Here the retry comes from tapping the full-screen error layout.
        screen.activity().findViewById(R.id.error_layout).performClick();
        screen.await(12);
        Browsing.offline(true);
        screen.scrollToEnd();
        // Only the second page fails, so the first 12 rows stay and the message appears at the
        // bottom.
        screen.awaitShown(R.id.error_bottom, R.string.connection_error_bottom);
        Browsing.offline(false);
        screen.activity().findViewById(R.id.error_bottom).performClick();
        screen.await(13);
        // A successful retry leaves the bottom message empty.
        assertEquals("", screen.shown(R.id.error_bottom));
    }

    @Test
    public void aGuestIsAskedToLogInToVoteOrFavourAndCanShareOpenTheGameAndItsComments() throws Exception {
        Browsing screen = Browsing.open(R.id.gamesHover).await(12);
        screen.tapAsGuest();
        Game first = (Game) screen.item(0);
        // The share icon starts a chooser whose wrapped intent carries the game's share URL as its
        // text.
        Intent share = screen.started(0, R.id.share_ico).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(first.getUrlShare(), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent comments = screen.started(0, R.id.comments_ico);
        // The first game has id 1, so the comments screen is opened for Games/1.
        assertEquals("Games/1", comments.getStringExtra("CommentActivity.KEY_CONTENT_TYPE") + "/" + comments.getStringExtra("CommentActivity.KEY_CONTENT_ID"));
        Intent game = screen.started(0, R.id.game_thumbnail);
        // The thumbnail opens the game's URL with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " " + first.getUrl(), game.getAction() + " " + game.getDataString());
    }

    @Test
    public void votesAndFavouritesComeBackFromTheServer() throws Exception {
        Browsing.logIn("1", "anna_kowal");
        Browsing screen = Browsing.open(R.id.gamesHover).await(12);
        screen.tap(0, R.id.vote_up_ico);
        Server.await(() -> ((Game) screen.item(0)).isUserVoteUp());
        // Counts are read as up|down|favourites: a first up vote gives 6|1|1, and switching to
        // down then moves one vote, to 5|2|1.
        assertEquals("6|1|1", screen.counts(0));
        screen.tap(0, R.id.vote_down_ico);
        Server.await(() -> ((Game) screen.item(0)).isUserVoteDown());
        assertEquals("5|2|1", screen.counts(0));
        screen.tap(0, R.id.favorites_ico);
        Server.await(() -> ((Game) screen.item(0)).isFaved());
        assertEquals("5|2|2", screen.counts(0));
        // Three rows are the header and two favourite games with no loading row; removing one
        // leaves 2, and removing the last leaves the no_favs message.
        screen.pick("FAVORITES").await(3).tap(1, R.id.favorites_ico);
        screen.await(2);
        screen.tap(0, R.id.favorites_ico);
        screen.awaitShown(R.id.error_text, R.string.no_favs);
        assertEquals(screen.activity().getString(R.string.removed_from_favs), ShadowToast.getTextOfLatestToast());
    }
}
