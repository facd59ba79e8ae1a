/*
 * Checks that tapping a comment's picture opens the full-screen photo activity, and that this
 * activity keeps its WebView hidden behind a progress bar until loading completes. It reaches the
 * comments screen through ViewersTest.rowIntent, the way a user would from the images list, and
 * waits for the list to fill. It then picks the first comment whose picture URL is non-empty. The
 * intent recorded for the click builds the full-screen activity, so the picture URL that the
 * comment carries is checked end to end.
 */
package pl.taltalia.android.app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import app.comments.Comment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import pl.taltalia.android.R;
import pl.taltalia.android.app.images.ViewersTest;
import testing.Server;

@RunWith(RobolectricTestRunner.class)
public class CommentPhotoTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    @Test
    public void commentPictureOpensFullScreen() throws Exception {
        Intent toComments = ViewersTest.rowIntent("Kot na klawiaturze", R.id.comments_ico);
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, toComments).setup().get();
        ListView list = comments.findViewById(R.id.listview);
        // More than four rows are awaited so that the scan below is likely to meet a comment with
        // a picture. The scan stops only when it finds one.
        Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
        Comment withPicture = null;
        View picture = null;
        // The loop tests picture rather than i, so it ends at the first Comment row with a
        // non-empty picture URL. Items that are not Comment instances are passed over.
        for (int i = 0; picture == null; i++) {
            if (list.getAdapter().getItem(i) instanceof Comment && ((Comment) list.getAdapter().getItem(i)).getPictureUrl().length() > 0) {
                withPicture = (Comment) list.getAdapter().getItem(i);
                // getView with a null convertView inflates a fresh row, separate from what the
                // ListView has laid out, so the container can be clicked even when that row is off
                // screen.
                picture = list.getAdapter().getView(i, null, list).findViewById(R.id.picture_container);
            }
        }
        picture.performClick();
        // The click only records the intent in Robolectric's shadow and launches nothing, so the
        // test builds the next activity itself from that intent.
        Intent intent = shadowOf(comments).getNextStartedActivity();
        assertEquals(CommentPhotoFulscreenActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<CommentPhotoFulscreenActivity> controller = Robolectric.buildActivity(CommentPhotoFulscreenActivity.class, intent).setup();
        CommentPhotoFulscreenActivity photo = controller.get();
        WebView web = (WebView) ((ViewGroup) photo.findViewById(R.id.root)).getChildAt(0);
        // The photo arrives as HTML passed to loadDataWithBaseURL, so the check looks for a src
        // attribute that quotes exactly the comment's picture URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src=\"" + withPicture.getPictureUrl() + "\""));
        assertFalse(web.isShown());
        assertTrue(photo.findViewById(R.id.progressBar).isShown());
        // A progress of 100 from the chrome client swaps the progress bar for the WebView, and the
        // icon bar stays hidden on this screen.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(web.isShown());
        assertFalse(photo.findViewById(R.id.progressBar).isShown());
        assertFalse(photo.findViewById(R.id.icons_root).isShown());
        // The home (up) item finishes the activity.
        photo.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(photo.isFinishing());
    }
}
