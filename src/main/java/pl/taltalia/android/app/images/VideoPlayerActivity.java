/*
 * Plays one video passed in through intent extras in a VideoView and overlays vote, favorite,
 * comment, share and download controls. onCreate styles the action bar, builds the network
 * clients, finds the views, binds counts and icon states from the extras, sizes the video and
 * starts playback. Taps on the root toggle the action bar, which hides itself on a handler timer
 * that is re-armed when playback is prepared or the bar is shown again. Vote and favorite requests
 * go through ApiRepository callbacks, each of which resets the requested orientation and updates
 * icons and counts. The extras bundle, the favorited flag and the saved playback position are the
 * state these steps share.
 */
package pl.taltalia.android.app.images;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.AppUtils;
import app.browser.AssetsLoader;
import app.browser.ImageEncoder;
import app.browser.ValueComparer;

import app.network.ApiError;
import app.network.ApiRepository;
import app.network.RequestParams;

import pl.taltalia.android.R;
import pl.taltalia.android.app.comments.CommentActivity;
import pl.taltalia.android.utlis.views.TapAwareRelativeLayout;

import app.favorites.ActionResult;
import app.favorites.FavoritesParser;

import images.DownloadHelper;
import images.FeedbackMessage;
import images.FeedbackMessageParser;

public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before hideControlsRunnable hides the action bar; every re-arm of the
     * timer uses it.
     */
    private final int controlsTimeout = 3000;

    /**
     * Two repositories because initClients builds each with a different parser: votes yield
     * FeedbackMessage lists, favorites yield ActionResult lists.
     */
    private ApiRepository voteClient;
    private ApiRepository favoriteClient;
    private DownloadHelper downloader;
    private ImageView shareIcon;
    private FrameLayout optionsIconsRoot;

    private VideoView videoView;
    private ProgressBar progressBar;
    private TextView voteUpCount;
    private TextView voteDownCount;
    private TextView favoritesCount;
    private TextView commentsCount;
    private ImageView voteUpIcon;
    private ImageView voteDownIcon;
    /**
     * Seeded from KEY_IS_FAVED and changed only by the favorite success callbacks; it decides
     * which request toggleFavorite sends.
     */
    private boolean favorited;
    private ImageView favoritesIcon;
    private ImageView commentsIcon;
    private ImageView downloadIcon;
    /**
     * Stays null when the intent has no extras; click listeners are then never installed, so the
     * methods that read it without a check are reached only through those listeners.
     */
    private Bundle extras;
    private TapAwareRelativeLayout rootLayout;
    private LinearLayout errorLayout;
    private TextView errorText;
    private ImageView connectionImage;
    /**
     * Playback position in milliseconds, captured in pauseVideo and restored in resumeVideo.
     */
    private int savedPosition;
    private Handler handler;
    private Runnable hideControlsRunnable;
    /**
     * Set when playback reaches the end and cleared when the video is prepared again; resumeVideo
     * will not restart a finished video.
     */
    private boolean completed;

    /**
     * The bar and its stacked area get the same semi-transparent grey, matching the overlay mode
     * requested in onCreate.
     */
    private void setupActionBar() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_grey_semi_transparent)));
        getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_grey_semi_transparent)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(null);
    }

    /**
     * Copies the intent extras into the extras field and fills the title, counts and icon states;
     * returns early, leaving extras null, when there are none. Must run after the count and icon
     * views have been found.
     */
    private void bindVideoInfo() {
        if (getIntent().getExtras() == null) {
            return;
        }
        extras = getIntent().getExtras();
        favorited = extras.getBoolean("KEY_IS_FAVED", false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_multilinetitle_layout);

        final TextView title = findViewById(R.id.action_bar_title);
        title.setText(extras.getString("KEY_TITLE"));

        // A non-empty vote mask replaces both vote counts with the mask text, so real numbers are
        // not shown; onVoteSuccess keeps the same rule.
        String voteMask = extras.getString("KEY_VOTE_MASK");
        if (voteMask == null || voteMask.isEmpty()) {
            voteUpCount.setText(formatCount(extras.getInt("KEY_VOTE_UP")));
            voteDownCount.setText(formatCount(extras.getInt("KEY_VOTE_DOWN")));
        } else {
            voteUpCount.setText(voteMask);
            voteDownCount.setText(voteMask);
        }
        voteUpIcon.setSelected(extras.getBoolean("KEY_IS_VOTED_UP"));
        voteDownIcon.setSelected(extras.getBoolean("KEY_IS_VOTED_DOWN"));

        // Zero favorites or comments show an empty label instead of 0; unlike votes these counts
        // are not capped at 999+.
        favoritesCount.setText(extras.getInt("KEY_NUMBER_FAV") != 0 ? String.valueOf(extras.getInt("KEY_NUMBER_FAV")) : "");
        commentsCount.setText(extras.getInt("KEY_NUMBER_COMMENTS") != 0 ? String.valueOf(extras.getInt("KEY_NUMBER_COMMENTS")) : "");
        favoritesIcon.setSelected(extras.getBoolean("KEY_IS_FAVED", false));
    }

    /**
     * Fills one screen dimension and scales the other by the video's aspect ratio, centred in the
     * FrameLayout, then hides the option icons in landscape. Passing -1 means use the current
     * configuration's orientation.
     */
    private void updateVideoLayout(int orientation) {
        int videoWidth = getIntent().getExtras().getInt("KEY_VIDEO_WIDTH");
        int videoHeight = getIntent().getExtras().getInt("KEY_VIDEO_HEIGHT");

        if (orientation == -1) {
            orientation = getResources().getConfiguration().orientation;
        }
        FrameLayout.LayoutParams layout;
        // Any comparison result other than 2 fits to screen height: a 1280x720 video on a
        // 1080-pixel-high screen gets newWidth = 1080 * 1280 / 720 = 1920. Otherwise it fits to
        // screen width. Multiplying before dividing keeps integer precision.
        if (ValueComparer.compare(videoWidth, videoHeight) != 2) {
            int newWidth = getScreenHeight() * videoWidth / videoHeight;
            layout = new FrameLayout.LayoutParams(newWidth, getScreenHeight());
        } else {
            int newHeight = getScreenWidth() * videoHeight / videoWidth;
            layout = new FrameLayout.LayoutParams(getScreenWidth(), newHeight);
        }
        layout.gravity = Gravity.CENTER;
        videoView.setLayoutParams(layout);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            optionsIconsRoot.setVisibility(View.GONE);
        } else {
            optionsIconsRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shares the page URL from the extras as plain text, or shows a toast when offline.
     */
    private void shareContent() {
        if (AppUtils.isNetworkAvailable(this)) {
            startShareIntent(extras.getString("KEY_PAGE_URL"));
        } else {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wrapping the intent in a chooser makes the system ask which app to use each time rather than
     * use a default.
     */
    private void startShareIntent(String content) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
    }

    /**
     * The content id arrives as an int extra but is passed on as a string.
     */
    private void openComments() {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("CommentActivity.KEY_CONTENT_TYPE", "Images");
        intent.putExtra("CommentActivity.KEY_CONTENT_ID", String.valueOf(extras.getInt("KEY_CONTENT_ID")));
        startActivity(intent);
    }

    /**
     * Sends the vote built from the stored preferences, content id and direction; both
     * onVoteSuccess and onVoteError reset the requested orientation after the lock taken here.
     */
    private void vote(boolean isVotePlus) {
        HashMap<String, String> params = RequestParams.getParamsForVoting(
            PreferenceManager.getDefaultSharedPreferences(this),
            extras.getInt("KEY_CONTENT_ID"),
            isVotePlus
        );
        AppUtils.lockCurrentOrientation(this);
        voteClient.fetch("Images", "VoteUpDown", params, voteSuccessListener(), voteErrorListener());
    }

    /**
     * Adapts the ApiRepository callback to this activity's handler; its list type matches the
     * FeedbackMessageParser given to voteClient.
     */
    private ApiRepository.ListCallback<ArrayList<FeedbackMessage>> voteSuccessListener() {
        return (arr, extra) -> onVoteSuccess(arr, extra);
    }

    private ApiRepository.ErrorCallback voteErrorListener() {
        return (exc) -> onVoteError(exc);
    }

    /**
     * Adding and removing favorites share one error handler but have separate success handlers
     * that set favorited in opposite directions.
     */
    private ApiRepository.ListCallback<ArrayList<ActionResult>> addFavoriteSuccessListener() {
        return (arr, extra) -> onAddFavoriteSuccess(arr, extra);
    }

    private ApiRepository.ErrorCallback favoriteErrorListener() {
        return (exc) -> onAddFavoriteError(exc);
    }

    private ApiRepository.ListCallback<ArrayList<ActionResult>> removeFavoriteSuccessListener() {
        return (arr, extra) -> onRemoveFavoriteSuccess(arr, extra);
    }

    /**
     * Sends a removal when favorited is true and an addition otherwise. The flag changes only in
     * the success callbacks, so a failed request leaves it as it was.
     */
    private void toggleFavorite() {
        Map<String, String> favoriteParams = new HashMap();
        // User id and token are read from default shared preferences, with empty strings when not
        // stored.
        favoriteParams.put("id_user", PreferenceManager.getDefaultSharedPreferences(this).getString("userId", ""));
        favoriteParams.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("token", ""));
        favoriteParams.put("id_content", String.valueOf(extras.getInt("KEY_CONTENT_ID")));

        AppUtils.lockCurrentOrientation(this);
        if (favorited) {
            favoriteClient.fetch("Images", "RemoveFromFavorites", favoriteParams, removeFavoriteSuccessListener(), favoriteErrorListener());
        } else {
            favoriteClient.fetch("Images", "AddToFavorites", favoriteParams, addFavoriteSuccessListener(), favoriteErrorListener());
        }
    }

    /**
     * Routes the six option icons to one dispatcher keyed by view id, and wires the root tap and
     * the error-layout retry.
     */
    private void setupClickListeners() {
        List<ImageView> icons = Arrays.asList(
            voteUpIcon,
            voteDownIcon,
            favoritesIcon,
            commentsIcon,
            shareIcon,
            downloadIcon
        );

        for (ImageView icon : icons) {
            icon.setOnClickListener(null);
            icon.setOnClickListener((view) -> onIconClick(view));
        }

        rootLayout.setOnClickListener((view) -> onRootClick(view));
        errorLayout.setOnClickListener((view) -> onErrorRetryClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay feature has to be requested before setContentView, and initViews has to
        // precede playVideo, which uses the views and the extras field that initViews fills.
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_video_player);
        setupActionBar();
        initClients();
        initViews();
        playVideo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes the video for the new orientation; skipped without extras because
        // updateVideoLayout reads the video size from them.
        super.onConfigurationChanged(newConfig);
        if (extras != null) {
            updateVideoLayout(newConfig.orientation);
        }
    }

    @Override
    protected void onDestroy() {
        downloader.release();
        super.onDestroy();
    }

    /**
     * Hides the error layout, shows a connection error if offline, attaches the player listeners,
     * sets the path when extras exist and starts playback. It carries on even when offline, so the
     * error listener may report again. The retry tap calls it again, each time with a new
     * MediaController.
     */
    private void playVideo() {
        errorLayout.setVisibility(View.GONE);
        if (!AppUtils.isNetworkAvailable(this)) {
            errorLayout.setVisibility(View.VISIBLE);
            connectionImage.setVisibility(View.VISIBLE);
            errorText.setText(getResources().getString(R.string.connection_error));
        }
        videoView.setOnErrorListener((mp, what, extra) -> onVideoError(mp, what, extra));
        videoView.setOnPreparedListener((mp) -> onVideoPrepared(mp));
        videoView.setOnCompletionListener((mp) -> onVideoCompletion(mp));
        if (extras != null) {
            videoView.setVideoPath(extras.getString("KEY_VIDEO_URL"));
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.start();
    }

    /**
     * Only records completion; resumeVideo reads the flag.
     */
    private void onVideoCompletion(MediaPlayer mp) {
        completed = true;
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no default error dialog and
     * the completion listener is not called. The connection image is left as it was.
     */
    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(getResources().getString(R.string.connection_error));
        return true;
    }

    /**
     * Finds and styles the views, then binds the extras; bindVideoInfo needs the count and icon
     * views found above it. Layout sizing and click listeners are set up only when extras were
     * present. Finally arms the first hide of the action bar.
     */
    private void initViews() {
        errorText = findViewById(R.id.error_text);
        errorText.setTypeface(AssetsLoader.getRegularTypeface());
        rootLayout = findViewById(R.id.root);
        errorLayout = findViewById(R.id.error_layout);
        connectionImage = findViewById(R.id.connection_image);
        progressBar = findViewById(R.id.progressBar);
        videoView = findViewById(R.id.videoView);
        optionsIconsRoot = findViewById(R.id.options_icons_root);
        voteUpIcon = findViewById(R.id.vote_up_ico);
        voteDownIcon = findViewById(R.id.vote_down_ico);
        favoritesIcon = findViewById(R.id.favorites_ico);
        commentsIcon = findViewById(R.id.comments_ico);
        downloadIcon = findViewById(R.id.download_image_ico);
        shareIcon = findViewById(R.id.share_ico);
        voteUpCount = findViewById(R.id.vote_up_count);
        voteUpCount.setTypeface(AssetsLoader.getLightTypeface());
        voteUpCount.setTextColor(getResources().getColor(R.color.white));
        voteDownCount = findViewById(R.id.vote_down_count);
        voteDownCount.setTypeface(AssetsLoader.getLightTypeface());
        voteDownCount.setTextColor(getResources().getColor(R.color.white));
        favoritesCount = findViewById(R.id.favorites);
        favoritesCount.setTypeface(AssetsLoader.getLightTypeface());
        favoritesCount.setTextColor(getResources().getColor(R.color.white));
        commentsCount = findViewById(R.id.comments);
        commentsCount.setTypeface(AssetsLoader.getLightTypeface());
        commentsCount.setTextColor(getResources().getColor(R.color.white));
        bindVideoInfo();
        if (extras != null) {
            updateVideoLayout(-1);
            setupClickListeners();
        }
        handler = new Handler();
        hideControlsRunnable = () -> hideControls();
        handler.postDelayed(hideControlsRunnable, controlsTimeout);
    }

    /**
     * Dispatches by view id. Favorite and vote taps first require login, then a network
     * connection, and stop silently or with a toast when either check fails.
     */
    private void onIconClick(View view) {
        switch (view.getId()) {
            case R.id.comments_ico:
                openComments();
                break;
            case R.id.download_image_ico:
                downloadVideo();
                break;
            case R.id.favorites_ico:
                if (!AppUtils.requireLogin(this)) {
                    break;
                }
                if (!AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    break;
                }
                toggleFavorite();
                break;
            case R.id.share_ico:
                shareContent();
                break;
            case R.id.vote_down_ico:
                if (!AppUtils.requireLogin(this)) {
                    break;
                }
                if (!AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    break;
                }
                vote(false);
                break;
            case R.id.vote_up_ico:
                if (!AppUtils.requireLogin(this)) {
                    break;
                }
                if (!AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    break;
                }
                vote(true);
                break;
        }
    }

    /**
     * Empty for zero, the number itself below 1000, otherwise capped: 0 gives "", 42 gives "42",
     * 1500 gives "999+".
     */
    private String formatCount(int count) {
        if (count == 0) {
            return "";
        }
        return count < 1000 ? String.valueOf(count) : "999+";
    }

    /**
     * Toggles the action bar; on reshow it cancels any pending hide and posts a new one, so the
     * bar stays for a full controlsTimeout and only one hide is queued.
     */
    private void onRootClick(View view) {
        if (getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
            handler.removeCallbacks(hideControlsRunnable);
            handler.postDelayed(hideControlsRunnable, controlsTimeout);
        }
    }

    private void hideControls() {
        getSupportActionBar().hide();
    }

    /**
     * Downloads from the same URL used for playback, or shows a toast when offline.
     */
    private void downloadVideo() {
        if (AppUtils.isNetworkAvailable(this)) {
            downloader.downloadFile(extras.getString("KEY_VIDEO_URL"));
        } else {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void onErrorRetryClick(View view) {
        playVideo();
    }

    private void initClients() {
        voteClient = new ApiRepository(this, new FeedbackMessageParser());
        favoriteClient = new ApiRepository(this, new FavoritesParser());
        downloader = new DownloadHelper(this, new ImageEncoder(this));
    }

    /**
     * Saves the position before pausing so resumeVideo can seek back to it.
     */
    private void pauseVideo() {
        if (videoView != null) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    /**
     * Restarts from savedPosition unless playback had finished, so a completed video is not
     * replayed on return.
     */
    private void resumeVideo() {
        if (videoView != null && !completed) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        // Playback is paused and its position saved before the superclass pause; onResume restarts
        // it only after the superclass resume.
        pauseVideo();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupActionBar closes the player.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears any earlier error and the completed flag, hides the spinner, shows the bar and
     * restarts its hide timer.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        errorLayout.setVisibility(View.GONE);
        completed = false;
        progressBar.setVisibility(View.GONE);
        getSupportActionBar().show();
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, controlsTimeout);
    }


    /**
     * Takes the new favorites total from the first ActionResult and marks the content as
     * favorited.
     */
    private void onAddFavoriteSuccess(ArrayList<ActionResult> arr, Object extra) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        favorited = true;
        favoritesIcon.setSelected(true);
        favoritesCount.setText(String.valueOf(arr.get(0).getFavoritesCount()));
        Toast.makeText(this, R.string.added_to_favs, Toast.LENGTH_SHORT).show();
    }

    private void onAddFavoriteError(ApiError exc) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Toast.makeText(this, exc.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void onRemoveFavoriteSuccess(ArrayList<ActionResult> arr, Object extra) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        favorited = false;
        favoritesIcon.setSelected(false);
        favoritesCount.setText(String.valueOf(arr.get(0).getFavoritesCount()));
        Toast.makeText(this, R.string.removed_from_favs, Toast.LENGTH_SHORT).show();
    }

    private void onVoteError(ApiError exc) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Toast.makeText(this, exc.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates whichever side the server reports as voted: selects that icon, deselects the other
     * and, unless a vote mask is set, refreshes that side's count. If neither flag is set, icons
     * and counts stay as they were and only the message toast appears.
     */
    private void onVoteSuccess(ArrayList<FeedbackMessage> arr, Object extra) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        FeedbackMessage messageObj = arr.get(0);
        String voteMask = extras.getString("KEY_VOTE_MASK");
        if (messageObj.isVotedUp()) {
            if (voteMask == null || voteMask.isEmpty()) {
                voteUpCount.setText(formatCount(messageObj.getVotesUp()));
            }
            voteUpIcon.setSelected(true);
            voteDownIcon.setSelected(false);
        } else if (messageObj.isVotedDown()) {
            if (voteMask == null || voteMask.isEmpty()) {
                voteDownCount.setText(formatCount(messageObj.getVotesDown()));
            }
            voteDownIcon.setSelected(true);
            voteUpIcon.setSelected(false);
        }
        Toast.makeText(this, messageObj.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Both dimensions are pixel sizes from the current display metrics.
     */
    private int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    private int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
