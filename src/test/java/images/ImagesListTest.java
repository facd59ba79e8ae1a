/*
 * Robolectric tests of the images list, driven through Browsing against the Server. Every page of
 * rows has a header and a footer, so 10 images show as 12 rows and 20 as 22. The tests cover
 * paging, refreshes, empty search and sort results, connection errors with retry, guest actions,
 * downloads, votes and favourites, and the report dialog.
 */
package images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import pl.taltalia.android.R;
import pl.taltalia.android.app.Browsing;
import testing.Server;

/** The images list: rows are a header, the images and a footer. */
@RunWith(RobolectricTestRunner.class)
public class ImagesListTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    @Test
    public void pagesFollowOnScrollingRefreshesStartAgainAndEmptySortsAndSearchesSayWhy() throws Exception {
        Browsing.logIn("3", "ewa_zielinska");
        Browsing screen = Browsing.open(R.id.imagesHover).await(12);
        // The second page brings 20 images in all, so item 19 is the last one.
        screen.scrollToEnd().await(22);
        assertEquals("Urodziny babci", ((ImageItem) screen.item(19)).getTitle());
        screen.pullToRefresh().await(12).scrollToEnd().await(22);
        MenuItem refresh = screen.menuRefresh();
        Server.await(() -> screen.rows() == 12 && refresh.isVisible());
        // 15 titles hold an "o".
        screen.search("o").await(12).scrollToEnd().await(17).scrollToEnd();
        // The 15 matches show as 17 rows, so the last scroll asks for a page that comes back
        // empty.
        screen.awaitShown(R.id.error_bottom, R.string.no_more_search_results);
        // The empty page adds no rows.
        assertEquals(17, screen.rows());
        screen.search("zyrafa").awaitShown(R.id.error_text, R.string.no_search_results);
        screen.pick("FAVORITES").awaitShown(R.id.error_text, R.string.no_favs);
        screen.pick("ADDED_BY_USER").awaitShown(R.id.error_text, R.string.no_image_added_by_user);
    }

    @Test
    public void connectionErrorsSaySoAndTappingTheBannerRetries() throws Exception {
        Browsing.offline(true);
        Browsing screen = Browsing.open(R.id.imagesHover);
        screen.awaitShown(R.id.error_text, R.string.connection_error);
        assertTrue(screen.activity().findViewById(R.id.connection_image).isShown());
        Browsing.offline(false);
        // On this screen a pull to refresh retries the failed first page.
        screen.pullToRefresh().await(12);
        assertEquals("", screen.shown(R.id.error_text));
        Browsing.offline(true);
        screen.scrollToEnd();
        screen.awaitShown(R.id.error_bottom, R.string.connection_error_bottom);
        // Away from the end, the failed page is not asked for again until the banner is tapped.
        screen.scrollTo(1);
        // The pause and the frame give any retry caused by the scroll time to happen while still
        // offline, so the load that follows can only come from the banner tap.
        Thread.sleep(500);
        Browsing.frame();
        Browsing.offline(false);
        screen.activity().findViewById(R.id.error_bottom).performClick();
        // The tap loads the second page, reaching 22 rows.
        screen.await(22);
        assertEquals("", screen.shown(R.id.error_bottom));
    }

    @Test
    public void aGuestIsAskedToLogInToVoteOrFavourAndCanShareDownloadAndOpenComments() throws Exception {
        Browsing screen = Browsing.open(R.id.imagesHover).await(12);
        screen.tapAsGuest();
        ImageItem first = (ImageItem) screen.item(0);
        Intent chooser = screen.started(0, R.id.share_ico);
        // Sharing starts a chooser whose wrapped intent carries the image's page URL.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(first.getPageUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Intent comments = screen.started(0, R.id.comments_ico);
        assertEquals("Images/1", comments.getStringExtra("CommentActivity.KEY_CONTENT_TYPE") + "/" + comments.getStringExtra("CommentActivity.KEY_CONTENT_ID"));
        screen.tap(0, R.id.download_image_ico);
        DownloadManager downloads = (DownloadManager) screen.activity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is queued with DownloadManager for the image's own URL.
        assertEquals(first.getImageUrl(), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // Another sort's list in its place: still one toast-giving receiver for a finished download.
        screen.pick("POPULAR").await(12);
        assertEquals(1, shadowOf(screen.activity().getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }

    @Test
    public void votesAndFavouritesComeBackFromTheServer() throws Exception {
        Browsing.logIn("1", "anna_kowal");
        Browsing screen = Browsing.open(R.id.imagesHover).await(12);
        screen.tap(0, R.id.vote_up_ico);
        Server.await(() -> ((ImageItem) screen.item(0)).isVotedUp());
        // Read as up|down|favourites: the up vote gives 9|3|2 and the switch to down gives 8|4|2.
        assertEquals("9|3|2", screen.counts(0));
        assertEquals("Your vote was counted", ShadowToast.getTextOfLatestToast());
        screen.tap(0, R.id.vote_down_ico);
        Server.await(() -> ((ImageItem) screen.item(0)).isVotedDown());
        assertEquals("8|4|2", screen.counts(0));
        screen.tap(1, R.id.favorites_ico);
        Server.await(() -> ((ImageItem) screen.item(1)).isFaved());
        // Favouriting the second image raises its favourite count to 3.
        assertEquals("14|6|3", screen.counts(1));
        assertEquals(screen.activity().getString(R.string.added_to_favs), ShadowToast.getTextOfLatestToast());
        // Six rows are the header, 4 favourites and the footer; removing one leaves 5.
        screen.pick("FAVORITES").await(6).tap(0, R.id.favorites_ico);
        screen.await(5);
        assertEquals(screen.activity().getString(R.string.removed_from_favs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReportFromTheMoreMenuIsSentAndTheListLoadsAfterIt() throws Exception {
        Browsing.logIn("1", "anna_kowal");
        // The WAITING_ROOM sort shows 7 rows, and its rows hide the download icon.
        Browsing screen = Browsing.open(R.id.imagesHover).await(12).pick("WAITING_ROOM").await(7);
        assertFalse(screen.row(0).findViewById(R.id.download_image_ico).isShown());
        screen.tap(0, R.id.more_ico);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.activity().getWindowManager())).getViews();
        // The popup menu is the last window added, and its ListView sits two levels down; position
        // 1, the second entry, opens the dialog looked up below.
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0)).getChildAt(0);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        // Running a frame lets the dialog fragment be added before it is looked up.
        Browsing.frame();
        // The dialog is found under an empty tag.
        DialogFragment report = (DialogFragment) screen.activity().getSupportFragmentManager().findFragmentByTag("");
        ((EditText) report.getDialog().findViewById(R.id.reportText)).setText("Spam");
        report.getDialog().findViewById(R.id.report_button).performClick();
        Server.await(() -> "Thank you, the report was sent".equals(ShadowToast.getTextOfLatestToast()));
        // After the report, a refresh loads the same 7 rows again.
        screen.pullToRefresh().await(7);
    }
}
