/*
 * Binds one Game to a grid item view and turns taps on it into actions. The constructor looks up
 * the views once, and bind fills in text, counts, the image and fresh click handlers each time the
 * holder shows a game. Vote and favourite taps need a stored login and a network connection; they
 * then disable the action icons and report to the listener. Thumbnail and comment taps start
 * activities and then notify the listener, and share opens a chooser.
 */
package app.games;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import java.util.Arrays;

import app.account.LoginAlertFragment;
import app.browser.AppUtils;
import app.browser.AssetsLoader;
import app.brick.BrickViewHolder;

import pl.taltalia.android.R;
import pl.taltalia.android.app.comments.CommentActivity;

public class GameViewHolder implements BrickViewHolder {

	/**
	 * May be null: the vote and favourite taps then do nothing, but the game and comment screens
	 * still open.
	 */
	private final GameDelegate.GameActionListener listener;

	private final TextView title;
	private final ImageView gameThumbnail;
	private final ImageView gamePlay;
    private final ImageView voteDownIco;
    private final ImageView voteUpIco;
    private final TextView voteDownCount;
    private final TextView voteUpCount;
    private final ImageView favoritesIco;
    private final TextView favoritesCount;
    private final ImageView commentsIco;
    private final TextView commentsCount;
    private final TextView description;
    private final ImageView downloadImageIco;
    private final ImageView shareIco;
    private final RelativeLayout videoIcons;
    private final LinearLayout root;

    /**
     * Each view is found by id once, so the inflated layout must contain every id used here.
     */
    public GameViewHolder(View v, GameDelegate.GameActionListener listener) {
        this.listener = listener;

        videoIcons = v.findViewById(R.id.video_icons);
        root = v.findViewById(R.id.root);
        voteUpIco = v.findViewById(R.id.vote_up_ico);
        voteDownIco = v.findViewById(R.id.vote_down_ico);
        favoritesIco = v.findViewById(R.id.favorites_ico);
        commentsIco = v.findViewById(R.id.comments_ico);
        title = v.findViewById(R.id.title);
        gameThumbnail = v.findViewById(R.id.game_thumbnail);
        gamePlay = v.findViewById(R.id.game_play);
        voteUpCount = v.findViewById(R.id.vote_up_count);
        voteDownCount = v.findViewById(R.id.vote_down_count);
        favoritesCount = v.findViewById(R.id.favorites);
        commentsCount = v.findViewById(R.id.comments);
        description = v.findViewById(R.id.description);
        downloadImageIco = v.findViewById(R.id.download_image_ico);
        // The download icon is always hidden and never gets a click listener.
        downloadImageIco.setVisibility(View.GONE);
        shareIco = v.findViewById(R.id.share_ico);

        // The light typeface goes on all six text views, both the count labels and the title and
        // description.
        for (TextView text : Arrays.asList(title, voteUpCount, voteDownCount, favoritesCount, commentsCount, description)){
            text.setTypeface(AssetsLoader.getLightTypeface());
        }
    }

    /**
     * Listeners are attached again on every bind because the holder is reused for different games,
     * and each lambda captures the game being bound. Setting a listener also makes the icon
     * clickable again after disableClicks. The root listener is cleared, so a tap outside the
     * icons and thumbnail does nothing.
     */
    private void bindClickListeners(final Game game) {
        for (ImageView ico : Arrays.asList(voteUpIco, voteDownIco, favoritesIco, commentsIco, shareIco)) {
            ico.setOnClickListener(null);
            ico.setOnClickListener(view -> handleClick(game, view));
        }
        gameThumbnail.setOnClickListener(view -> onThumbnailClick(game, view));
        root.setOnClickListener(null);
    }

    /**
     * Stops repeated taps while the listener handles an action; the next bindClickListeners call
     * undoes it.
     */
    private void disableClicks() {
        commentsIco.setClickable(false);
        favoritesIco.setClickable(false);
        voteUpIco.setClickable(false);
        voteDownIco.setClickable(false);
        downloadImageIco.setClickable(false);
        shareIco.setClickable(false);
    }


    /**
     * Examples: 0 gives "", 42 gives "42", and 1500 gives "999+". Negative values pass through as
     * digits, so -3 gives "-3".
     */
    private String formatCount(int number) {
        if (number == 0) return "";
        if (number < 1000) return String.valueOf(number);

        return "999+";
    }

    /**
     * Vote counts go through formatCount, but favourites and comments show the full number (1500
     * stays "1500"); a count of zero shows as empty text.
     */
    private void bindCounts(final Game game) {
		voteUpCount.setText(formatCount(game.getVotesUpCount()));
		voteDownCount.setText(formatCount(game.getVotesDownCount()));
		voteUpIco.setSelected(game.isUserVoteUp());
		voteDownIco.setSelected(game.isUserVoteDown());
        if (game.getFavoritesCount() != 0) {
            favoritesCount.setText(Integer.toString(game.getFavoritesCount()));
        } else {
            favoritesCount.setText("");
        }
		favoritesIco.setSelected(game.isFaved());

        if (game.getCommentsCount() != 0) {
            commentsCount.setText(Integer.toString(game.getCommentsCount()));
        } else {
            commentsCount.setText("");
        }
		favoritesIco.setSelected(game.isFaved());
        bindClickListeners(game);
    }

    /**
     * Dispatches on the id of the tapped view. Voting and favouriting check login first, which
     * shows a dialog if needed, then the network, which shows a toast if there is none. Comments
     * open without either check, and share checks only the network, inside onShareClick.
     */
    private void handleClick(final Game game, View v) {
        switch (v.getId()) {
            case R.id.vote_up_ico:
                if(checkLogin()) {
                    if (!AppUtils.isNetworkAvailable(v.getContext())) {
                        Toast.makeText(v.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        onVoteUpClick(game);
                    }
                }
                break;
            case R.id.vote_down_ico:
                if(checkLogin()) {
                    if (!AppUtils.isNetworkAvailable(v.getContext())) {
                        Toast.makeText(v.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        onVoteDownClick(game);
                    }
                }
                break;
            case R.id.favorites_ico:
                if(checkLogin()) {
                    if (!AppUtils.isNetworkAvailable(v.getContext())) {
                        Toast.makeText(v.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        onFavoriteClick(game);
                    }
                }
                break;
            case R.id.comments_ico:
                openComments(game);
                break;
            case R.id.share_ico:
                onShareClick(game);
                break;
        }
    }

    /**
     * The tapped view is ignored; the game always opens.
     */
    private void onThumbnailClick(Game game, View view) {
        openGame(game);
    }

    private void onFavoriteClick(Game game) {
        if (listener != null) {
            disableClicks();
            listener.onFavoriteToggled(game);
        }
    }

    /**
     * Opens the game's URL in any app that handles ACTION_VIEW, then tells the listener.
     */
    private void openGame(Game game) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(game.getUrl()));
        root.getContext().startActivity(intent);

        if (listener != null) {
            listener.onGameOpened(game);
        }
    }

    private void onVoteDownClick(Game game) {
        if (listener != null) {
            disableClicks();
            listener.onVote(game, false);
        }
    }

    private void onVoteUpClick(Game game) {
        if (listener != null) {
            disableClicks();
            listener.onVote(game, true);
        }
    }

    /**
     * Shares urlShare, which is an empty string when the server sent no url_share.
     */
    private void onShareClick(Game game) {
        if (!AppUtils.isNetworkAvailable(root.getContext()))
            Toast.makeText(root.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
        else {
          shareText(game.getUrlShare());
        }
    }

    /**
     * Sends the text as text/plain through a chooser titled with the share_via string.
     */
    private void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooserIntent = Intent.createChooser(intent, root.getContext().getResources().getString(R.string.share_via));
        root.getContext().startActivity(chooserIntent);
    }


    /**
     * Passes the content type "Games" and the game id as a decimal string, so id 42 is sent as
     * "42". The extra keys are literal strings, so whatever reads them has to use the same text.
     */
    private void openComments(Game game) {
        Intent intent = new Intent(root.getContext(), CommentActivity.class);
        intent.putExtra("CommentActivity.KEY_CONTENT_TYPE", "Games");
        intent.putExtra("CommentActivity.KEY_CONTENT_ID", Long.toString(game.getId()));
        root.getContext().startActivity(intent);

        if (listener != null) {
            listener.onCommentsOpened(game);
        }
    }

    /**
     * Called from GameDelegate.bind. The thumbnail view is loaded with urlImage, not urlThumb,
     * through Glide.
     */
    void bind(Game game){
        title.setText(game.getTitle());

        gamePlay.setImageDrawable(AssetsLoader.getDrawable(AssetsLoader.DrawableType.PLAY));

        description.setText(game.getDescription());
        bindCounts(game);
        Glide.with(root.getContext()).load(game.getUrlImage()).into(gameThumbnail);
    }

	/**
	 * The user counts as logged in when the default preferences contain a "login" key, whatever
	 * its value. Otherwise this shows the login dialog under the tag "login_alert" and returns
	 * false. It casts the view's context to AppCompatActivity, so the item must be inflated in
	 * one.
	 */
	public boolean checkLogin() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(root.getContext());
		if(preferences.contains("login"))
			return true;
		else {
			AppCompatActivity activity = (AppCompatActivity) root.getContext();
			FragmentManager fm = activity.getSupportFragmentManager();
			LoginAlertFragment dialogFragment = LoginAlertFragment.newInstance(null);
			dialogFragment.show(fm, "login_alert");
			return false;
		}

	}
}
