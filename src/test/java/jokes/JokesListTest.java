/*
 * Drives the jokes list through Browsing against the test Server, which setUp starts before each
 * test. Tests wait on row counts, where 12 rows means the header, ten jokes and the trailing
 * loading row, because item(i) reads position i + 1. They cover paging and refresh as a guest,
 * error and empty screens with retry for a logged-in user, and voting and favouring through to the
 * comments screen.
 */
package jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import app.comments.Comment;
import app.loading.LoadingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.taltalia.android.R;
import pl.taltalia.android.app.Browsing;
import pl.taltalia.android.app.comments.CommentActivity;
import testing.Server;

/** The jokes list: rows are a header, the jokes and, after a full page, a loading row. */
@RunWith(RobolectricTestRunner.class)
public class JokesListTest {
    @Before
    public void setUp() throws Exception {
        // Each test needs the server up before opening the screen, since opening waits for the
        // first page from it.
        Server.start();
    }

    @Test
    public void theLoadingRowAsksForMoreUntilThereIsNoneAndRefreshesStartAgain() throws Exception {
        Browsing screen = Browsing.open(R.id.jokesHover).await(12);
        // Each guest tap raises a login prompt that is dismissed, so the list stays usable for the
        // assertions below.
        screen.tapAsGuest();
        // Index 10 reads position 11, the last of 12 rows, so a full page of ten ends in a loading
        // row.
        assertTrue(screen.item(10) instanceof LoadingItem);
        screen.scrollToEnd().await(11);
        // shown returns "" for an absent or hidden view, so this checks no bottom error appeared
        // while loading more.
        assertEquals("", screen.shown(R.id.error_bottom));
        screen.pullToRefresh().await(12).scrollToEnd().await(11);
        MenuItem refresh = screen.menuRefresh();
        // Polls until the refresh from the menu has brought back 12 rows and the refresh item is
        // visible again.
        Server.await(() -> screen.rows() == 12 && refresh.isVisible());
        // One joke: a short page, with no loading row.
        screen.search("kot");
        Server.await(() -> screen.rows() > 1);
        // Two rows are the header plus the single matching joke.
        assertEquals(2, screen.rows());
    }

    @Test
    public void emptySortsSearchesAndErrorsSayWhyAndTappingRetries() throws Exception {
        Browsing.logIn("3", "ewa_zielinska");
        Browsing screen = Browsing.open(R.id.jokesHover).await(12);
        // Points the app at a port where nothing answers, so the refresh fails with the transfer
        // error and the connection image.
        Browsing.offline(true);
        screen.pullToRefresh();
        screen.awaitShown(R.id.error_text, R.string.data_transfer_error);
        assertTrue(screen.activity().findViewById(R.id.connection_image).isShown());
        Browsing.offline(false);
        // Tapping the error layout retries against the restored server, which brings back the 12
        // rows and clears the error text.
        screen.activity().findViewById(R.id.error_layout).performClick();
        screen.await(12);
        assertEquals("", screen.shown(R.id.error_text));
        screen.pick("FAVORITES").awaitShown(R.id.error_text, R.string.no_favs);
        screen.search("zyrafa").awaitShown(R.id.error_text, R.string.no_search_results);
    }

    @Test
    public void aJokeVotedUpAndFavouredShowsUnderFavouritesAndOpensItsComments() throws Exception {
        Browsing.logIn("3", "ewa_zielinska");
        Browsing screen = Browsing.open(R.id.jokesHover).await(12);
        screen.tap(0, R.id.vote_up_ico);
        // Voting is asynchronous, so the test polls the item's flag before favouring.
        Server.await(() -> ((JokeItem) screen.item(0)).isUserVoteUp());
        screen.tap(0, R.id.favorites_ico);
        Server.await(() -> ((JokeItem) screen.item(0)).isFaved());
        screen.pick("FAVORITES").await(2);
        // Votes up, votes down and favourites read from the row's count views; two rows are the
        // header and the one favoured joke.
        assertEquals("5|1|2", screen.counts(0));
        Intent toComments = screen.started(0, R.id.comments_ico);
        assertEquals("Jokes/1", toComments.getStringExtra("CommentActivity.KEY_CONTENT_TYPE") + "/" + toComments.getStringExtra("CommentActivity.KEY_CONTENT_ID"));
        // Starts CommentActivity with the very intent the comments icon sent, then polls until its
        // adapter holds the joke's first comment.
        ListView comments = Robolectric.buildActivity(CommentActivity.class, toComments).setup().get().findViewById(R.id.listview);
        Server.await(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 1
                && "Stary, ale jary".equals(((Comment) comments.getAdapter().getItem(0)).getText()));
    }
}
