/*
 * Binds a list of comments to two row layouts, one for child replies and one for top-level
 * comments, and turns taps on a row into actions on that comment. getView fills a recycled row
 * through a cached ViewHolder. It then calls bindAvatar and bindPicture, which load images with
 * Glide, and bindActionListeners, which routes the four action icons into onActionClick; that
 * method checks login and network before voting, replying or opening the more menu. Votes,
 * reports, subscriptions and deletions go through ApiRepository and answer in callbacks that show
 * a toast. A vote marks its comment expanded until the reply arrives, and pendingPositions maps
 * the comment id back to its row.
 */
package pl.taltalia.android.app.comments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.account.LoginAlertFragment;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.screens.Message;
import app.screens.MessageParser;

import app.comments.Comment;
import app.comments.CommentSummary;
import app.comments.CommentSummaryParser;

import app.network.ApiError;
import app.network.ApiRepository;

import com.bumptech.glide.request.RequestListener;

import pl.taltalia.android.R;

import com.bumptech.glide.request.target.Target;

import app.browser.AppUtils;
import app.browser.AssetsLoader;
import app.browser.CustomTabsLauncher;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

public class CommentListAdapter extends ArrayAdapter<Comment> {
    /**
     * Receives the full picture URL when a comment picture is long-pressed.
     */
    private UrlSelectionListener urlListener;
    private LayoutInflater inflater;
    private final long contentId;
    /**
     * Passed as the first argument of every ApiRepository.fetch call and to the comment editor for
     * replies and edits.
     */
    private String contentType;
    /**
     * Maps a comment id to the list position whose vote is awaiting a reply; vote adds an entry
     * and onVoteSucceeded removes it.
     */
    private HashMap<Long, Integer> pendingPositions;
    /**
     * Replaced by a new repository on each request, so it only ever holds the one created most
     * recently.
     */
    private ApiRepository apiClient;
    private Context context;
    private Fragment fragment;
    /**
     * Read once from the "gif_autostart" preference in the constructor, so changing that setting
     * affects only adapters built afterwards.
     */
    private boolean gifAutostart;

    public interface UrlSelectionListener {
        void onUrlSelected(String url);
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row; it is stored as the
     * row's tag and read back in getView and bindActionListeners.
     */
    static class ViewHolder {
        TextView loginText;
        TextView contentText;
        TextView dateText;
        TextView upVotesText;
        TextView downVotesText;
        ImageView avatarView;
        ImageView upIcon;
        ImageView downIcon;

        ImageView replyIcon;
        ImageView moreIcon;
        ImageView pictureContainer;
        ImageView gifContainer;
        ProgressBar gifLoader;
        ImageView playIcon;

        public ViewHolder(View convertView) {
            setupViews(convertView);
        }

        private void setupViews(View convertView) {
            this.loginText = convertView.findViewById(R.id.login_text);
            this.contentText = convertView.findViewById(R.id.content_text);
            this.dateText = convertView.findViewById(R.id.date_text);
            this.upVotesText = convertView.findViewById(R.id.up_number);
            this.downVotesText = convertView.findViewById(R.id.down_number);
            this.avatarView = convertView.findViewById(R.id.avatar_view);
            this.upIcon = convertView.findViewById(R.id.up_ico);
            this.downIcon = convertView.findViewById(R.id.down_ico);
            this.replyIcon = convertView.findViewById(R.id.reply_ico);
            this.moreIcon = convertView.findViewById(R.id.more_ico);
            this.pictureContainer = convertView.findViewById(R.id.picture_container);
            this.gifContainer = convertView.findViewById(R.id.gif_container);
            this.gifLoader = convertView.findViewById(R.id.gif_loader);
            this.playIcon = convertView.findViewById(R.id.play);

            // Typefaces are set here, once per inflated row, rather than on every bind.
            contentText.setTypeface(AssetsLoader.getLightTypeface());
            dateText.setTypeface(AssetsLoader.getRegularTypeface());
            loginText.setTypeface(AssetsLoader.getBoldTypeface());
        }
    }

    public CommentListAdapter(Context context, Fragment fragment, List<Comment> comments, String contentType, long contentId, UrlSelectionListener listener) {
        super(context, R.layout.comment_list_row_parent, comments);
        this.urlListener = listener;
        inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pendingPositions = new HashMap<>();
        this.contentType = contentType;
        this.contentId = contentId;
        this.fragment = fragment;
        this.context = context;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to false, so GIFs wait for a tap unless autostart was switched on.
        gifAutostart = preferences.getBoolean("gif_autostart", false);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns (0 and 1), so the list
        // keeps a separate recycle pool for each layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Comment comment = getItem(position);

        // Child replies get type 0 and the child layout, top-level comments get type 1. Because
        // recycling is per type, a convertView handed to getView always comes from the layout that
        // matches its position.
        if (comment.isChild()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = getItem(position);

        // Rows are inflated and given a ViewHolder only here. A recycled row keeps its holder, so
        // every bind below must reset any state a previous comment left on it.
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.list_row_comment_child, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.comment_list_row_parent, parent, false);
            }
            convertView.setTag(new CommentListAdapter.ViewHolder(convertView));
        }

        CommentListAdapter.ViewHolder holder = (CommentListAdapter.ViewHolder) convertView.getTag();

        // Newlines become <br /> so they survive HTML parsing; toString then keeps only the
        // decoded plain text with its line breaks and drops any styling spans.
        holder.contentText.setText(Html.fromHtml(comment.getText().replaceAll("\n", "<br />")).toString());
        // The view is hidden when the raw text is empty, for example a comment that holds only a
        // picture.
        holder.contentText.setVisibility((TextUtils.isEmpty(comment.getText()) ? View.GONE : View.VISIBLE));

        SpannableString spannableString = new SpannableString(comment.getLogin());

        // For premium users the first two characters of the login get one fixed colour and the
        // rest another; for a six-character login the spans cover 0 to 2 and 2 to 6.
        if (comment.isPremium()) {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7900")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#202d52")), 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.loginText.setText(spannableString);

        // Listeners are cleared for deleted users, so tapping a recycled row's name or avatar
        // cannot open the previous author's profile.
        if (!comment.isUserDeleted()) {
            holder.loginText.setOnClickListener(v -> onAuthorTextClick(comment, v));

            holder.avatarView.setOnClickListener(v -> onAuthorAvatarClick(comment, v));
        } else {
            holder.loginText.setOnClickListener(null);
            holder.avatarView.setOnClickListener(null);
        }

        holder.downVotesText.setText(String.valueOf(comment.getDownVotes()));
        holder.upVotesText.setText(String.valueOf(comment.getUpVotes()));
        // vote sets expanded to true while its request runs. That disables both vote icons, so the
        // same comment cannot be voted on again until the reply or the error resets the flag.
        holder.upIcon.setEnabled(!comment.isExpanded());
        holder.downIcon.setEnabled(!comment.isExpanded());

        holder.dateText.setText(AppUtils.formatDate(comment.getTimeComment(), getContext()));

        bindAvatar(holder, comment);
        bindPicture(holder, comment);

        bindActionListeners(convertView, position);

        return convertView;
    }

    private void bindAvatar(ViewHolder holder, Comment comment) {
        // Converts 10dp to pixels for the current display; at a density of 3.0 the radius is 30
        // px.
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());

        // The load is tied to the fragment's lifecycle, and the default avatar shows while the
        // image loads.
        Glide.with(fragment).load(comment.getAvatarUrl())
                .dontAnimate()
                .transform(new RoundedCorners(radius))
                .placeholder(R.drawable.default_avatar_parent)
                .into(holder.avatarView);
    }

    private void bindPicture(ViewHolder holder, Comment comment) {
        // Hiding the GIF layer and clearing both images first means a recycled row never shows the
        // previous comment's picture while the new one loads.
        holder.gifContainer.setVisibility(View.GONE);

        holder.pictureContainer.setImageDrawable(null);
        holder.gifContainer.setImageDrawable(null);

        if (comment.hasPicture()) {
            // A GIF shows its still preview in pictureContainer and its animated image in
            // gifContainer, and a long press on either layer passes the full picture URL to
            // urlListener.
            if (isGifComment(comment)) {
                holder.playIcon.setVisibility(View.GONE);
                holder.pictureContainer.setVisibility(View.VISIBLE);
                holder.pictureContainer.setOnLongClickListener(createPictureLongClickListener(comment.getPictureUrl()));
                holder.gifContainer.setOnLongClickListener(createPictureLongClickListener(comment.getPictureUrl()));

                Glide.with(holder.pictureContainer.getContext()).load(comment.getPictureUrlPreview())
                        .error(R.drawable.ic_broken_image_48_8)
                        .into(holder.pictureContainer);

                holder.gifContainer.setVisibility(View.VISIBLE);

                // With autostart, the full GIF loads at once behind a spinner. Without it, the
                // play icon shows, a tap on the preview starts loadGifPreview, and a tap on
                // gifContainer opens the fullscreen viewer.
                if (gifAutostart) {
                    holder.playIcon.setVisibility(View.GONE);
                    holder.gifLoader.setVisibility(View.VISIBLE);
                    // A tap on the playing GIF opens it fullscreen, never a recycled row's comment.
                    holder.pictureContainer.setOnClickListener(null);
                    holder.gifContainer.setOnClickListener(v -> onPictureClick(comment, v));

                    Glide.with(holder.pictureContainer.getContext()).load(comment.getPictureUrl())
                            .error(R.drawable.ic_broken_image_48_8)
                            .addListener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    holder.gifLoader.setVisibility(View.GONE);
                                    // Returning false lets Glide still place the error drawable in
                                    // the target; the listener only hides the spinner.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    holder.gifLoader.setVisibility(View.GONE);
                                    holder.playIcon.setVisibility(View.GONE);

                                    // Returning false leaves displaying the loaded drawable to
                                    // Glide.
                                    return false;
                                }
                            })
                            .into(holder.gifContainer);
                } else {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.gifLoader.setVisibility(View.GONE);

                    holder.pictureContainer.setOnClickListener(v -> loadGifPreview(holder, comment, v));
                    holder.gifContainer.setOnClickListener(v -> onPictureClick(comment, v));
                }
            } else {
                // Height divided by width as a float; an 800×600 picture gives 0.75.
                float multiplier = (float) comment.getPictureHeight() / (float) comment.getPictureWidth();
                // The available width is the screen width minus the picture margin dimension
                // defined for a child row or for a parent row.
                int pictureWidth =
                        comment.isChild() ?
                                AppUtils.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.child_comment_picture_margins) :
                                AppUtils.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.parent_comment_picture_margins);

                int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.comment_picture_max_width);

                // The width is capped and the height follows the aspect ratio. For example, a 1080
                // px screen minus 48 px of margins gives 1032; with a 720 px maximum the override
                // is 720×540 for a multiplier of 0.75.
                if (pictureWidth > maxWidth) {
                    pictureWidth = maxWidth;
                }

                // Clears the GIF listeners, icons and spinner that a recycled row may still carry
                // from a GIF comment.
                holder.gifContainer.setVisibility(View.GONE);
                holder.gifContainer.setOnClickListener(null);
                holder.gifContainer.setOnLongClickListener(null);
                holder.playIcon.setVisibility(View.GONE);
                holder.gifLoader.setVisibility(View.GONE);

                Glide.with(holder.pictureContainer.getContext()).load(comment.getPictureUrl()).override(
                        pictureWidth,
                        (int) (pictureWidth * multiplier)
                )
                        .error(R.drawable.ic_broken_image_48_8)
                        .into(holder.pictureContainer);

                holder.pictureContainer.setVisibility(View.VISIBLE);
                holder.pictureContainer.setOnClickListener(v -> onPictureTextClick(comment, v));
                holder.pictureContainer.setOnLongClickListener(createPictureLongClickListener(comment.getPictureUrl()));
            }
        } else {
            // Without a picture, both containers, the play icon and the spinner are hidden, and
            // click listeners are removed from both containers.
            holder.pictureContainer.setVisibility(View.GONE);
            holder.pictureContainer.setOnClickListener(null);
            holder.gifContainer.setVisibility(View.GONE);
            holder.gifContainer.setOnClickListener(null);
            holder.playIcon.setVisibility(View.GONE);
            holder.gifLoader.setVisibility(View.GONE);
        }
    }

    private void bindActionListeners(View convertView, int position) {
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // All four icons share one handler that captures this row's position; onActionClick tells
        // them apart by view id.
        List<ImageView> actions = Arrays.asList(holder.upIcon, holder.downIcon, holder.replyIcon, holder.moreIcon);
        for (ImageView imageView : actions) {
            imageView.setOnClickListener(null);
            imageView.setOnClickListener(v -> onActionClick(position, v));
        }
    }

    private boolean isGifComment(Comment comment) {
        // Any URL that contains "gif" in any letter case counts, for example one ending in ".GIF"
        // or one with a "gifs" path segment.
        return comment.getPictureUrl().toLowerCase().contains("gif");
    }

    /**
     * Runs when the preview of a GIF is tapped with autostart off; PictureLoadListener hides the
     * spinner, and on success the play icon, when the load ends.
     */
    private void loadGifPreview(ViewHolder holder, Comment comment, View v) {
        holder.playIcon.setVisibility(View.GONE);
        holder.gifLoader.setVisibility(View.VISIBLE);

        Glide.with(holder.pictureContainer.getContext()).load(comment.getPictureUrl())
                .error(R.drawable.ic_broken_image_48_8)
                .addListener(new PictureLoadListener(this, holder))
                .into(holder.gifContainer);
    }

    private void onActionClick(int position, View v) {
        // The login check runs first, so a logged-out user sees the login dialog and never the
        // no-connection toast.
        if (!checkLoggedIn()) return;

        if (!AppUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // Any id other than the four action icons falls through and does nothing.
        switch (v.getId()) {
            case R.id.more_ico:
                showMoreMenu(v, position);
                break;
            case R.id.up_ico:
                vote("up", position);
                break;
            case R.id.down_ico:
                vote("down", position);
                break;
            case R.id.reply_ico:
                replyComment(position);
                break;
        }
    }

    private void onPictureClick(Comment comment, View v) {
        openFullscreenPhoto(comment);
    }

    private void onPictureTextClick(Comment comment, View v) {
        openFullscreenPhoto(comment);
    }

    private void onAuthorAvatarClick(Comment comment, View v) {
        openUserProfile(comment.getLogin());
    }

    private void onAuthorTextClick(Comment comment, View v) {
        openUserProfile(comment.getLogin());

    }

    private boolean isOwnComment(Comment comment) {
        // The stored "userId" string is parsed as an int, with "0" used when the key is absent,
        // and compared with the comment's author id.
        return comment.getUserId() == Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("userId", "0"));
    }

    private void showMoreMenu(View v, int position) {
        Comment comment = getItem(position);

        // The edit menu is offered only for the user's own comment while it is still inside the
        // edit window; in every other case the plain menu is inflated.
        int menuId = (isOwnComment(comment) && isWithinEditWindow(comment.getTimeComment()) ? R.menu.comment_more_menu_edit : R.menu.comment_more_menu);

        PopupMenu popup = new PopupMenu(getContext(), v);

        popup.getMenuInflater().inflate(menuId, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(position, item));

        popup.show();
    }

    /**
     * Returns true for the four handled items to mark the click as consumed; any other item id
     * returns false.
     */
    private boolean onMenuItemSelected(int position, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_report_comment:
                showReportDialog(position);
                return true;
            case R.id.menu_sub_comment:
                showSubscribeDialog(position);
                return true;
            case R.id.menu_edit_comment:
                startEditComment(position);
                return true;
            case R.id.menu_delete_comment:
                showDeleteDialog(position);
                return true;
        }

        return false;
    }

    // A comment can be edited for 30 minutes after it was posted.
    private boolean isWithinEditWindow(String commentTimeStr) {
        Date commentTime, editLimit;
        // "kk" reads hours from 1 to 24, and parsing uses the device's default time zone; a
        // comment stamped at 10:15:00 stays editable until just before 10:45:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        try {
            commentTime = format.parse(commentTimeStr);
            // 60 × 30 × 1000 = 1,800,000 ms.
            editLimit = new Date(commentTime.getTime() + (60 * 30 * 1000));
        } catch (ParseException e) {
            // An unparseable timestamp returns false, so the plain menu is shown.
            e.printStackTrace();

            return false;
        }

        return System.currentTimeMillis() < editLimit.getTime();
    }

    private void showSubscribeDialog(int position) {
        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();

        SubscribeDialogFragment dialog = new SubscribeDialogFragment();
        // The request starts only from the dialog's listener and uses the position captured when
        // the menu was opened; the delete and report dialogs below follow the same pattern.
        dialog.setSubscribeListener(() -> subscribeThread(position));

        dialog.show(fm, "");
    }

    private void showDeleteDialog(int position) {
        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();

        DeleteDialogFragment dialog = new DeleteDialogFragment();
        dialog.setDeleteListener(() -> deleteComment(position));

        dialog.show(fm, "");
    }

    private void showReportDialog(int position) {
        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();

        ReportDialogFragment dialog = new ReportDialogFragment();
        dialog.setReportListener(() -> reportComment(position));

        dialog.show(fm, "");
    }

    private void openFullscreenPhoto(Comment comment) {
        Intent intent = new Intent(getContext(), CommentPhotoFulscreenActivity.class);

        Bundle args = new Bundle();
        // The whole comment travels as a Parcelable under "KEY_COMMENT", so the fullscreen
        // activity gets the picture data without another request.
        args.putParcelable("KEY_COMMENT", comment);
        intent.putExtras(args);

        fragment.startActivity(intent);
    }

    private void openUserProfile(String login) {
        new CustomTabsLauncher(getContext(), buildProfileUrl(login), null, null)
                .launch();
    }

    private String buildProfileUrl(String login) {
        // The URL is the prefix from resources with the login appended exactly as stored, without
        // any encoding.
        return getContext().getResources().getString(R.string.user_profile_url) + login;
    }

    private void replyComment(int position) {
        Comment comment = getItem(position);
        Intent intent = new Intent(getContext(), AddCommentActivity.class);

        // The ADD_REPLY action, together with the parent comment's id and login, tells the editor
        // which comment is being answered.
        intent.putExtra("AddCommentActivity.KEY_ACTION_TYPE", "KEY_ACTION_TYPE.ADD_REPLY");
        intent.putExtra("AddCommentActivity.KEY_CONTENT_TYPE", contentType);
        intent.putExtra("AddCommentActivity.KEY_CONTENT_ID", contentId);

        intent.putExtra("AddCommentActivity.KEY_PARENT_ID", comment.getId());
        intent.putExtra("AddCommentActivity.KEY_PARENT_LOGIN", comment.getLogin());

        // Replies and edits share request code 113, so the fragment's result handler receives
        // both.
        fragment.startActivityForResult(intent, 113);
    }

    private void startEditComment(int position) {
        Comment comment = getItem(position);
        Intent intent = new Intent(getContext(), AddCommentActivity.class);

        intent.putExtra("AddCommentActivity.KEY_ACTION_TYPE", "KEY_ACTION_TYPE.EDIT");
        intent.putExtra("AddCommentActivity.KEY_CONTENT_TYPE", contentType);
        intent.putExtra("AddCommentActivity.KEY_CONTENT_ID", contentId);

        intent.putExtra("AddCommentActivity.KEY_COMMENT_ID", comment.getId());
        intent.putExtra("AddCommentActivity.KEY_COMMENT_CONTENT", comment.getText());

        // The picture URL extra is added only when the comment has a picture.
        if (comment.hasPicture()) {
            intent.putExtra("AddCommentActivity.KEY_COMMENT_PICTURE_URL", comment.getPictureUrl());
        }

        fragment.startActivityForResult(intent, 113);
    }

    private boolean onPictureLongClick(String url, View v) {
        urlListener.onUrlSelected(url);
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }

    private View.OnLongClickListener createPictureLongClickListener(final String url) {
        return (v) -> onPictureLongClick(url, v);
    }

    private void reportComment(int position) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Report, subscribe and delete each build a fresh repository with a MessageParser; their
        // success callbacks toast the message of the first result element.
        apiClient = new ApiRepository(getContext(), new MessageParser());
        apiClient.fetch(
                contentType,
                "ReportComment",
                new ReportCommentParams(this, preferences, position),
                createReportResultCallback(getContext()),
                createReportErrorCallback(getContext())
        );
    }

    private void subscribeThread(int position) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        apiClient = new ApiRepository(getContext(), new MessageParser());
        apiClient.fetch(
                contentType,
                "SubscribeThreadFromComment",
                new SubscribeCommentParams(this, preferences, position),
                (ApiRepository.ListCallback<ArrayList>) (list, extra) -> onSubscribeSucceeded(list, extra),
                (ApiError error) -> onSubscribeFailed(error)
        );
    }

    private void deleteComment(int position) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        apiClient = new ApiRepository(getContext(), new MessageParser());
        apiClient.fetch(
                contentType,
                "DeleteComment",
                new DeleteCommentParams(this, preferences, position),
                createDeleteResultCallback(),
                createErrorCallback()
        );
    }

    private void vote(String voteType, int position) {
        // The row is marked expanded and redrawn before the request, so both vote icons are
        // disabled at once.
        getItem(position).setExpanded(true);

        notifyDataSetChanged();

        apiClient = new ApiRepository(getContext(), new CommentSummaryParser());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        HashMap params = new HashMap<String, String>() {{
            // A missing user id or token is sent as an empty string.
            put("id_user", prefs.getString("userId", ""));
            put("token", prefs.getString("token", ""));
            put("vote", voteType);
            put("id_comment", Long.toString(getItem(position).getId()));
            put("id_author_comment", Long.toString(getItem(position).getUserId()));
        }};
        // Remembers which row to update once the vote result arrives.
        pendingPositions.put(getItem(position).getId(), position);

        // Success finds the row again through pendingPositions by the comment id in the reply,
        // while the error callback uses the position captured here.
        apiClient.fetch(contentType, "VoteComment", params, createVoteResultCallback(), createVoteErrorCallback(position));
    }

    private ApiRepository.ErrorCallback createErrorCallback() {
        return error -> showErrorToast(error);
    }

    private void showErrorToast(ApiError exception) {
        Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private ApiRepository.ErrorCallback createVoteErrorCallback(final int position) {
        return error -> onVoteError(position, error);
    }

    private void onVoteError(int position, ApiError exception) {
        Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();

        // Clearing expanded re-enables the row's vote icons after a failed vote.
        getItem(position).setExpanded(false);

        notifyDataSetChanged();
    }

    /**
     * Static, with an explicit context, so the report callbacks can be built without an adapter
     * instance.
     */
    public static ApiRepository.ErrorCallback createReportErrorCallback(Context context) {
        return error -> showErrorToastStatic(context, error);
    }

    private static void showErrorToastStatic(Context context, ApiError exception) {
        Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public static ApiRepository.ListCallback<ArrayList> createReportResultCallback(Context context) {
        return (ArrayList result, Object extra) -> showReportResultToast(context, result, extra);
    }

    private static void showReportResultToast(Context context, ArrayList result, Object extra) {
        // The first result element is cast to Message, and its text is shown.
        Toast.makeText(context, ((Message) result.get(0)).getMessage(), Toast.LENGTH_SHORT).show();
    }

    private ApiRepository.ListCallback<ArrayList<CommentSummary>> createVoteResultCallback() {
        return (ArrayList<CommentSummary> result, Object extra) -> onVoteSucceeded(result, extra);
    }

    private void onVoteSucceeded(ArrayList<CommentSummary> result, Object extra) {
        // Only the first summary is used; its comment id selects the row to update.
        CommentSummary summary = result.get(0);

        Toast.makeText(getContext(), summary.getMessage(), Toast.LENGTH_SHORT).show();

        long commentId = summary.getCommentId();

        if (pendingPositions.size() > 0) {
            // The position comes from pendingPositions via the reply's comment id; the counts and
            // the expanded flag are updated, the list is redrawn, and the entry is dropped.
            Comment comment = getItem(pendingPositions.get(commentId));

            comment.setExpanded(false);
            comment.setUpVotes(summary.getUpVotes());
            comment.setDownVotes(summary.getDownVotes());

            notifyDataSetChanged();

            pendingPositions.remove(summary.getCommentId());
        }
    }

    private ApiRepository.ListCallback<ArrayList> createDeleteResultCallback() {
        return (result, extra) -> onDeleteSucceeded(result, extra);
    }

    /**
     * The owning fragment must be a CommentListFragment; its comments are reloaded before the
     * server's message is shown.
     */
    private void onDeleteSucceeded(ArrayList result, Object extra) {
        ((CommentListFragment) fragment).reloadComments();

        Toast.makeText(getContext(), ((Message) result.get(0)).getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void onSubscribeFailed(ApiError exception) {
        Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void onSubscribeSucceeded(ArrayList result, Object extra) {
        Toast.makeText(getContext(), ((Message) result.get(0)).getMessage(), Toast.LENGTH_SHORT).show();
    }

    // Read by the request parameter maps of this package.
    long getContentId() {
        return contentId;
    }

    public boolean checkLoggedIn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The mere presence of a "login" key counts as logged in, whatever its value.
        if (preferences.contains("login")) return true;

        // This cast requires the adapter's context to be an AppCompatActivity.
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

        LoginAlertFragment loginAlert = LoginAlertFragment.newInstance(null);

        loginAlert.show(fm, "login_alert");

        return false;
    }
}
