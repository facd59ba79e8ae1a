/*
 * Opens image, GIF and video rows of the images list the way a user would, and checks the viewer
 * and player activities those rows start. rowIntent starts at the launcher, opens the images list
 * in AppActivity, finds the row by its title and clicks a view in it; it returns the intent that
 * click recorded, and CommentPhotoTest reuses it. Each test builds the target activity from that
 * intent and calls its WebView or VideoView callbacks by hand through Robolectric shadows. It then
 * checks the icon bar's votes, favourites, comments, share and download against the counts the
 * test server holds. logIn writes the session to shared preferences and must run before the row is
 * opened.
 */
package pl.taltalia.android.app.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import images.ImageItem;

import java.time.Duration;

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
import pl.taltalia.android.app.comments.CommentActivity;
import testing.Screens;
import testing.Server;

/** The image/GIF viewer and the video player, opened from a row of the images list. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    private void logIn() {
        // The same session that CommentScreenTest.login writes for anna_kowal.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("userId", "1").putString("login", "anna_kowal").putString("token", "seed-token-anna").commit();
    }

    /** From the launcher to the images list, then a tap on the view (picture or icon) of the row titled title: the intent it starts. */
    public static Intent rowIntent(String title, int view) throws Exception {
        Activity start = Screens.launch().get();
        start.findViewById(R.id.imagesHover).performClick();
        AppActivity app = Robolectric.buildActivity(AppActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ListView list = app.findViewById(R.id.content_list);
        // More than two items shows that the list has loaded from the server.
        Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ImageItem && ((ImageItem) item).getTitle().equals(title)) {
                // A fresh row from getView carries its click handlers even when the row is not on
                // screen. The first ImageItem with a matching title wins.
                list.getAdapter().getView(i, null, list).findViewById(view).performClick();
                return shadowOf(app).getNextStartedActivity();
            }
        }
        // Fails the test when no loaded row has that title.
        throw new AssertionError("no row " + title);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toastAfter(Activity activity, int id) throws InterruptedException {
        // Resetting first makes the wait end only on a toast this click causes.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        Server.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static WebView webView(Activity viewer) {
        // The viewer's WebView is the first child of root.
        return (WebView) ((ViewGroup) viewer.findViewById(R.id.root)).getChildAt(0);
    }

    @Test
    public void imageRowOpensTheViewerWithItsPictureAndIconBar() throws Exception {
        logIn();
        Intent intent = rowIntent("Kot na klawiaturze", R.id.images);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = webView(viewer);
        String url = intent.getStringExtra("WebViewActivity.KEY_URL");
        // The viewer loads HTML around KEY_URL with loadDataWithBaseURL, so the check looks for a
        // src attribute that quotes that URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src=\"" + url + "\""));

        // onPageFinished is called directly because the shadow WebView loads nothing. The call
        // reveals the WebView, the icon bar and the action bar.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(viewer.findViewById(R.id.icons_root).isShown());
        assertTrue(viewer.getSupportActionBar().isShowing());
        assertEquals("Kot na klawiaturze", text(viewer, R.id.action_bar_title));
        // Each tap on root toggles both bars. Once shown again, they hide by themselves within
        // three seconds of main-looper time.
        viewer.findViewById(R.id.root).performClick();
        assertFalse(viewer.findViewById(R.id.icons_root).isShown());
        assertFalse(viewer.getSupportActionBar().isShowing());
        viewer.findViewById(R.id.root).performClick();
        assertTrue(viewer.findViewById(R.id.icons_root).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(viewer.findViewById(R.id.icons_root).isShown());

        // anna has not voted on it (8 up from the seed) and has it among her favourites (2).
        assertEquals("8", text(viewer, R.id.vote_up_count));
        // The up vote moves 8 to 9 and selects the icon; the favourite tap then removes the item,
        // taking 2 to 1.
        assertTrue(toastAfter(viewer, R.id.vote_up_ico).length() > 0);
        assertEquals("9", text(viewer, R.id.vote_up_count));
        assertTrue(viewer.findViewById(R.id.vote_up_ico).isSelected());
        assertEquals(viewer.getString(R.string.removed_from_favs), toastAfter(viewer, R.id.favorites_ico));
        assertEquals("1", text(viewer, R.id.favorites));
        assertFalse(viewer.findViewById(R.id.favorites_ico).isSelected());

        viewer.findViewById(R.id.comments_ico).performClick();
        Intent comments = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("1", comments.getStringExtra("CommentActivity.KEY_CONTENT_ID"));
        viewer.findViewById(R.id.share_ico).performClick();
        // Share starts a chooser whose wrapped intent carries KEY_PAGE_URL as its text.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(intent.getStringExtra("WebViewActivity.KEY_PAGE_URL"), share.getStringExtra(Intent.EXTRA_TEXT));
        viewer.findViewById(R.id.download_image_ico).performClick();
        assertDownloaded(url);
    }

    private void assertDownloaded(String url) {
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request must be queued. Its id is not known, so ids 0 to 99 are tried until
        // one returns a request, whose Uri must equal url.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = null;
        for (long id = 0; request == null && id < 100; id++) {
            request = shadowOf(downloads).getRequest(id);
        }
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(context.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerErrorsShowTheErrorLayoutWhoseTapReloads() throws Exception {
        // No one is logged in here, which matters for the vote below.
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, rowIntent("Taniec psa", R.id.images)).setup().get();
        WebView web = webView(viewer);
        Object first = shadowOf(web).getLastLoadDataWithBaseURL();
        // A host-lookup error from the WebViewClient shows the connection error layout. Tapping
        // the layout hides it and loads fresh data, which must be a different object from the
        // first load.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_FAILED", "http://127.0.0.1/x.gif");
        assertTrue(viewer.findViewById(R.id.error_layout).isShown());
        assertEquals(viewer.getString(R.string.connection_error), text(viewer, R.id.error_text));
        viewer.findViewById(R.id.error_layout).performClick();
        assertFalse(viewer.findViewById(R.id.error_layout).isShown());
        assertNotSame(first, shadowOf(web).getLastLoadDataWithBaseURL());

        // A guest's vote asks for a login and sends nothing.
        viewer.findViewById(R.id.vote_up_ico).performClick();
        shadowOf(viewer.getMainLooper()).idle();
        assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag("login_alert"));
        // 21 is this row's count, unchanged by the refused vote.
        assertEquals("21", text(viewer, R.id.vote_up_count));

        // Offline: the error layout shows from the start.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The offline viewer is built from the first viewer's intent.
        WebViewActivity offline = Robolectric.buildActivity(WebViewActivity.class, viewer.getIntent()).setup().get();
        assertTrue(offline.findViewById(R.id.error_layout).isShown());
        assertTrue(offline.findViewById(R.id.connection_image).isShown());
    }

    @Test
    public void videoRowOpensThePlayerOnTheVideosUrlWithTheIconBar() throws Exception {
        logIn();
        Intent intent = rowIntent("Film o rowerze", R.id.images);
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        AppCompatActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        // The player plays KEY_VIDEO_URL unchanged; its file name carries the same 7 that the
        // comments icon sends as the content id.
        assertTrue(shadowOf(video).getVideoPath().endsWith("/files/i7.mp4"));
        assertEquals(intent.getStringExtra("KEY_VIDEO_URL"), shadowOf(video).getVideoPath());
        // The video is started at once, so the shadow's state is already START before any prepared
        // callback.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("Film o rowerze", text(player, R.id.action_bar_title));

        // onPrepared is called by hand with a null player; it hides the progress bar while the
        // action bar stays.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(player.findViewById(R.id.progressBar).isShown());
        assertTrue(player.getSupportActionBar().isShowing());
        player.findViewById(R.id.root).performClick();
        assertFalse(player.getSupportActionBar().isShowing());

        assertEquals("3", text(player, R.id.vote_up_count));
        // The up vote moves 3 to 4, and the favourite tap adds the item, leaving a count of 3 with
        // the icon selected.
        assertTrue(toastAfter(player, R.id.vote_up_ico).length() > 0);
        assertEquals("4", text(player, R.id.vote_up_count));
        assertEquals(player.getString(R.string.added_to_favs), toastAfter(player, R.id.favorites_ico));
        assertEquals("3", text(player, R.id.favorites));
        assertTrue(player.findViewById(R.id.favorites_ico).isSelected());
        player.findViewById(R.id.comments_ico).performClick();
        assertEquals("7", shadowOf(player).getNextStartedActivity().getStringExtra("CommentActivity.KEY_CONTENT_ID"));
        player.findViewById(R.id.share_ico).performClick();
        assertNotNull(shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        player.findViewById(R.id.download_image_ico).performClick();
        assertDownloaded(shadowOf(video).getVideoPath());
    }

    @Test
    public void playerErrorOrNoConnectionShowsTheErrorLayoutWhoseTapRetries() throws Exception {
        Intent intent = rowIntent("Film o rowerze", R.id.images);
        AppCompatActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertFalse(player.findViewById(R.id.error_layout).isShown());
        // The error listener returns true, meaning it handled the error, and shows the error
        // layout. Tapping the layout sets the same path and starts the video again.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        assertTrue(player.findViewById(R.id.error_layout).isShown());
        assertEquals(player.getString(R.string.connection_error), text(player, R.id.error_text));
        player.findViewById(R.id.error_layout).performClick();
        assertFalse(player.findViewById(R.id.error_layout).isShown());
        assertEquals(intent.getStringExtra("KEY_VIDEO_URL"), shadowOf(video).getVideoPath());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppCompatActivity offline = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertTrue(offline.findViewById(R.id.error_layout).isShown());
        assertTrue(offline.findViewById(R.id.connection_image).isShown());
        // Offline, download shows the no_connection toast and starts nothing.
        offline.findViewById(R.id.download_image_ico).performClick();
        assertEquals(offline.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());

        // Started with no extras, the player stays up with nothing to play, also once rotated; at
        // its end it lets go of its download receiver.
        ActivityController<VideoPlayerActivity> bare = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(context, VideoPlayerActivity.class)).setup();
        // Rotation is simulated by passing a landscape copy of the current configuration to the
        // controller.
        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        bare.configurationChange(landscape);
        assertNull(shadowOf((VideoView) bare.get().findViewById(R.id.videoView)).getVideoPath());
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Receivers for the download-complete broadcast are counted before destroy; exactly one
        // fewer afterwards shows that the player unregistered its own.
        int receivers = shadowOf(bare.get().getApplication()).getReceiversForIntent(done).size();
        bare.destroy();
        assertEquals(receivers - 1, shadowOf(bare.get().getApplication()).getReceiversForIntent(done).size());
    }
}
