/*
 * Renders ImageItem entries as rows in the Brick list framework and turns taps on a row into
 * activity launches or ItemListener callbacks. The adapter claims items through matches, inflates
 * images_list_row, and builds a ViewHolder for each row with the shared margin and listener; bind
 * then casts the item and forwards it to ViewHolder.bind. One holder is reused across many items,
 * so each bind clears the image container, resets the play icon and replaces every click listener
 * before showing the new item. Votes, favorites, downloads and reports are not carried out here.
 * The holder checks login and network where it needs to and passes the item to the listener.
 */
package images;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.Arrays;

import app.brick.Brick;
import app.brick.BrickViewHolder;
import app.brick.ContentItem;
import app.browser.AppUtils;
import app.browser.AssetsLoader;
import com.bumptech.glide.Glide;

import pl.taltalia.android.R;
import pl.taltalia.android.app.comments.CommentActivity;
import pl.taltalia.android.app.images.VideoPlayerActivity;
import pl.taltalia.android.app.images.WebViewActivity;

/**
 * Adapter listy obrazków.
 */

public class ImageListAdapter extends Brick {

    /**
     * Receives row actions. The vote, favorite, comment and image-click paths skip the call when
     * this is null.
     */
    private final ItemListener listener;
    /**
     * Space in pixels taken off each side of the screen width, so it is subtracted twice when
     * images are sized.
     */
    private int margin;
    /**
     * Set only in the constructor, so every row of one adapter gets the same isWaitingRoom result.
     */
    private String sortType;

    public ImageListAdapter(ItemListener listener, int margin, String sortType) {
        this.listener = listener;
        this.margin = margin;
        this.sortType = sortType;
    }

    @Override
    public boolean matches(ContentItem contentItem) {
        // This brick only takes ImageItem, which is what lets bind cast without a check.
        return contentItem instanceof ImageItem;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.images_list_row, viewGroup, false);
    }

    @Override
    public BrickViewHolder createViewHolder(View view) {
        return new ViewHolder(view, margin, listener);
    }

    /**
     * Both casts depend on matches accepting only ImageItem and on createViewHolder always
     * building this ViewHolder type.
     */
    @Override
    public void bind(BrickViewHolder brickViewHolder, int index, ContentItem contentItem) {
        ((ViewHolder) brickViewHolder).bind((ImageItem) contentItem);
    }

    /**
     * Looks up the row's views once for each inflated row, so later binds of other items only
     * change content.
     */
    class ViewHolder implements BrickViewHolder {
        final LinearLayout rootLayout;
        final LinearLayout imagesLayout;
        final TextView titleView;
        final ImageView playIcon;
        final TextView voteUpCount;
        final TextView voteDownCount;
        final TextView favoritesCount;
        final TextView commentsCount;
        final ImageView voteUpIcon;
        final ImageView voteDownIcon;
        final ImageView favoritesIcon;
        final ImageView commentsIcon;
        final ImageView downloadIcon;
        final ImageView shareIcon;
        final ImageView moreIcon;
        final ProgressBar progressBar;
        final ItemListener listener;
        final int margin;

        public ViewHolder(View itemView, int margin, final ItemListener listener) {
            this.margin = margin;
            this.listener = listener;
            rootLayout = itemView.findViewById(R.id.root);
            imagesLayout = itemView.findViewById(R.id.images);
            titleView = itemView.findViewById(R.id.imageTitle);
            playIcon = itemView.findViewById(R.id.play);
            voteUpCount = itemView.findViewById(R.id.vote_up_count);
            voteDownCount = itemView.findViewById(R.id.vote_down_count);
            favoritesCount = itemView.findViewById(R.id.favorites);
            commentsCount = itemView.findViewById(R.id.comments);

            voteUpIcon = itemView.findViewById(R.id.vote_up_ico);
            voteDownIcon = itemView.findViewById(R.id.vote_down_ico);
            favoritesIcon = itemView.findViewById(R.id.favorites_ico);
            commentsIcon = itemView.findViewById(R.id.comments_ico);
            downloadIcon = itemView.findViewById(R.id.download_image_ico);
            shareIcon = itemView.findViewById(R.id.share_ico);
            moreIcon = itemView.findViewById(R.id.more_ico);

            progressBar = itemView.findViewById(R.id.progress_bar_footer);

            // The light typeface is applied once, at creation, because the same TextViews are kept
            // across binds.
            for (TextView textView : Arrays.asList(titleView, voteUpCount, voteDownCount, favoritesCount, commentsCount)) {
                textView.setTypeface(AssetsLoader.getLightTypeface());
            }
        }

        private void bind(ImageItem imageItem) {
            // bindCounters finishes by installing click listeners tied to this item, which replace
            // any left from the item shown before.
            bindPreview(imageItem);
            bindCounters(imageItem);
        }

        private void bindPreview(final ImageItem imageItem) {
            titleView.setText(imageItem.getTitle());
            // The play icon is hidden first so a reused row that last showed a GIF or video
            // doesn't keep its badge; loadImages shows it again when needed.
            if (playIcon.getVisibility() == View.VISIBLE) {
                playIcon.setVisibility(View.GONE);
            }
            // Removes the ImageViews of the previous item; without this, images from earlier items
            // would pile up in the container.
            imagesLayout.removeAllViews();
            // A width of 0 means the size is unknown, so the container stays empty and no image is
            // loaded, which also avoids dividing by zero below.
            if(imageItem.getWidth() != 0) {
                int orgImageWidth = imageItem.getWidth();
                int orgImageHeight = imageItem.getHeight();
                int width = AppUtils.getScreenWidth(imagesLayout.getContext()) - margin * 2;
                // Keeps the aspect ratio at the available width. Example: screen 1080 px and
                // margin 16 give width 1048, and an 800×600 image gives 600*1048/800 = 786 px.
                // Multiplying before dividing keeps integer precision.
                int scaledHeight = orgImageHeight * width / orgImageWidth;
                imagesLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaledHeight));
                loadImages(imageItem);
            }
        }

        private void loadImages(ImageItem imageItem) {
            // A chunked item gets one ImageView per chunk, added in list order, each sized from
            // that chunk's own dimensions.
            if (imageItem.isChunked()) {
                for (int i = 0; i < imageItem.getChunks().size(); i++) {
                    ImageChunk chunk = imageItem.getChunks().get(i);
                    addImage(imagesLayout, chunk.getImageUrl(), chunk.getWidth(), chunk.getHeight());
                }
            } else {
                int width = imageItem.getWidth();
                int height = imageItem.getHeight();
                String url;
                // GIF is checked before video, so an item flagged as both gets the static GIF URL
                // and the GIF badge.
                if (imageItem.isGif()) {
                    url = imageItem.getGifUrl();
                    // The drawable is set only when the icon switches from hidden to visible; an
                    // icon that is already visible keeps its current drawable.
                    if (playIcon.getVisibility() == View.GONE) {
                        playIcon.setVisibility(View.VISIBLE);
                        playIcon.setImageDrawable(AssetsLoader.getDrawable(AssetsLoader.DrawableType.GIF));
                    }
                } else if (imageItem.isVideo()) {
                    url = imageItem.getVideoUrl();
                    if (playIcon.getVisibility() == View.GONE) {
                        playIcon.setVisibility(View.VISIBLE);
                        playIcon.setImageDrawable(AssetsLoader.getDrawable(AssetsLoader.DrawableType.PLAY));
                    }
                } else {
                    url = imageItem.getImageUrl();
                    if (playIcon.getVisibility() == View.VISIBLE) {
                        playIcon.setVisibility(View.GONE);
                        playIcon.setImageDrawable(null);
                    }
                }
                addImage(imagesLayout, url, width, height);
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Adds one ImageView sized to the full available width at the image's aspect ratio. Glide
         * loads it asynchronously, fits it to center and requests exactly width×height pixels.
         * orgImageWidth must be nonzero; for example, an 800×400 chunk at width 1048 gets height
         * 524.
         */
        private void addImage(LinearLayout root, String url, int orgImageWidth, int orgImageHeight) {
            ImageView imageView = new ImageView(root.getContext());
            int width = margin == 0 ? AppUtils.getScreenWidth(root.getContext()) : AppUtils.getScreenWidth(root.getContext()) - margin * 2;
            int height = orgImageHeight * width / orgImageWidth;
            Glide.with(root.getContext()).load(url).fitCenter().override(width,height).into(imageView);
            root.addView(imageView);
        }

        private void bindCounters(ImageItem imageItem) {
            // A null item leaves the counters and listeners exactly as they were.
            if (imageItem == null) {
                return;
            }
            // A non-empty vote mask fills both the up and the down label, in place of the numbers.
            if (imageItem.getVoteMask().isEmpty()) {
                voteUpCount.setText(formatCount(imageItem.getVotesUp()));
                voteDownCount.setText(formatCount(imageItem.getVotesDown()));
            } else {
                voteUpCount.setText(imageItem.getVoteMask());
                voteDownCount.setText(imageItem.getVoteMask());
            }
            voteUpIcon.setSelected(imageItem.isVotedUp());
            voteDownIcon.setSelected(imageItem.isVotedDown());
            // A count of zero shows as an empty label rather than "0".
            if (imageItem.getFavoritesCount() != 0) {
                favoritesCount.setText(Integer.toString(imageItem.getFavoritesCount()));
            } else {
                favoritesCount.setText("");
            }
            if (imageItem.getCommentCount() != 0) {
                commentsCount.setText(Integer.toString(imageItem.getCommentCount()));
            } else {
                commentsCount.setText("");
            }
            favoritesIcon.setSelected(imageItem.isFaved());
            // When isWaitingRoom(sortType) holds, the download icon is swapped for the more menu, which
            // still offers download. The more icon shows in its frame, with its word.
            if (isWaitingRoom(sortType)) {
                downloadIcon.setVisibility(View.GONE);
                ((View) moreIcon.getParent()).setVisibility(View.VISIBLE);
            }
            // Listeners are installed last so they capture the item that this bind has just shown.
            setClickListeners(imageItem);
        }

        /**
         * 0 gives "", 1 to 999 are shown as they are, and anything from 1000 up gives "999+"; for
         * example, 1500 becomes "999+".
         */
        private String formatCount(int value) {
            if (value == 0) {
                return "";
            }
            if (value < 1000) {
                return String.valueOf(value);
            } else {
                return "999+";
            }
        }

        private void setClickListeners(final ImageItem imageItem) {
            for (ImageView imageView : Arrays.asList(voteUpIcon, voteDownIcon, favoritesIcon, commentsIcon, downloadIcon, shareIcon, moreIcon)) {
                // Each lambda captures the current item, so a reused row acts on the item it now
                // shows rather than the previous one.
                imageView.setOnClickListener(null);
                imageView.setOnClickListener(v -> onClick(imageItem, v));
            }

            imagesLayout.setOnClickListener(null);
            imagesLayout.setOnClickListener(v -> onImageClick(imageItem,v));

            // The row itself gets no click action; only the icons and the image area respond to
            // taps.
            rootLayout.setOnClickListener(null);
        }

        private void onClick(ImageItem imageItem, View view) {
            // Vote and favorite act only if AppUtils.requireLogin returns true and a network is
            // available, otherwise a toast is shown. Comments, download and the more menu go
            // straight through, and share checks the network itself.
            switch (view.getId()) {
                case R.id.vote_up_ico:
                    if (AppUtils.requireLogin((AppCompatActivity) rootLayout.getContext())) {
                        if (AppUtils.isNetworkAvailable(view.getContext())) {
                            voteUp(imageItem);
                        } else {
                            Toast.makeText(view.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.vote_down_ico:
                    if (AppUtils.requireLogin((AppCompatActivity) rootLayout.getContext())) {
                        if (AppUtils.isNetworkAvailable(view.getContext())) {
                            voteDown(imageItem);
                        } else {
                            Toast.makeText(view.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.favorites_ico:
                    if (AppUtils.requireLogin((AppCompatActivity) rootLayout.getContext())) {
                        if (AppUtils.isNetworkAvailable(view.getContext())) {
                            favorite(imageItem);
                        } else {
                            Toast.makeText(view.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.comments_ico:
                    openComments(view.getContext(), imageItem);
                    break;
                case R.id.download_image_ico:
                    download(imageItem);
                    break;
                case R.id.more_ico:
                    showMoreMenu(imageItem);
                    break;
                case R.id.share_ico:
                    share(view.getContext(), imageItem);
                    break;
            }
        }

        /**
         * A video opens the player, while images and GIFs open the web view. The listener hears of
         * the click after the activity has been started.
         */
        private void onImageClick(ImageItem imageItem,View view){
            if(imageItem.isVideo()){
                openVideoPlayer(view.getContext(), imageItem);
            } else {
                openWebView(view.getContext(), imageItem);
            }
            if (listener != null) {
                listener.onItemClick(imageItem);
            }
        }

        /**
         * Passes the item's data as extras under plain string keys, which the receiving activity
         * has to read with exactly the same strings.
         */
        private void openVideoPlayer(Context context, ImageItem imageItem) {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("KEY_VIDEO_URL", imageItem.getImageUrl());
                intent.putExtra("KEY_VIDEO_WIDTH", imageItem.getWidth());
                intent.putExtra("KEY_VIDEO_HEIGHT", imageItem.getHeight());

                intent.putExtra("KEY_PAGE_URL", imageItem.getPageUrl());
                intent.putExtra("KEY_TITLE", imageItem.getTitle());
                intent.putExtra("KEY_CONTENT_ID", imageItem.getId());
                intent.putExtra("KEY_AVG_RATE", imageItem.getAvgRating());
                intent.putExtra("KEY_VOTE_UP", imageItem.getVotesUp());
                intent.putExtra("KEY_IS_VOTED_UP", imageItem.isVotedUp());
                intent.putExtra("KEY_VOTE_DOWN", imageItem.getVotesDown());
                intent.putExtra("KEY_IS_VOTED_DOWN", imageItem.isVotedDown());
                intent.putExtra("KEY_VOTE_DOWN", imageItem.getVotesDown());
                intent.putExtra("KEY_VOTE_MASK", imageItem.getVoteMask());
                intent.putExtra("KEY_NUMBER_RATES", imageItem.getNumberRates());
                intent.putExtra("KEY_NUMBER_FAV", imageItem.getFavoritesCount());
                intent.putExtra("KEY_NUMBER_COMMENTS", imageItem.getCommentCount());
                intent.putExtra("KEY_IS_FAVED", imageItem.isFaved());
                context.startActivity(intent);
        }

        /**
         * The key strings here must match, character for character, the ones WebViewActivity
         * reads.
         */
        private void openWebView(Context context, ImageItem imageItem) {
            if (imageItem == null) {
                return;
            }
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("WebViewActivity.KEY_URL", imageItem.getImageUrl());
            intent.putExtra("WebViewActivity.KEY_PAGE_URL", imageItem.getPageUrl());
            intent.putExtra("WebViewActivity.KEY_TITLE", imageItem.getTitle());
            intent.putExtra("WebViewActivity.KEY_CONTENT_ID`", imageItem.getId());
            intent.putExtra("WebViewActivity.KEY_AVG_RATE", imageItem.getAvgRating());
            intent.putExtra("WebViewActivity.KEY_VOTE_UP", imageItem.getVotesUp());
            intent.putExtra("WebViewActivity.KEY_IS_VOTED_UP", imageItem.isVotedUp());
            intent.putExtra("WebViewActivity.KEY_VOTE_DOWN", imageItem.getVotesDown());
            intent.putExtra("WebViewActivity.KEY_IS_VOTED_DOWN", imageItem.isVotedDown());
            intent.putExtra("WebViewActivity.KEY_VOTE_MASK", imageItem.getVoteMask());
            intent.putExtra("WebViewActivity.KEYNUMBER_RATES", imageItem.getNumberRates());
            intent.putExtra("WebViewActivity.KEY_NUMBER_FAV", imageItem.getFavoritesCount());
            intent.putExtra("WebViewActivity.KEY_NUMBER_COMMENTS", imageItem.getCommentCount());
            intent.putExtra("WebViewActivity.KEY_IS_FAVED", imageItem.isFaved());
            // The content type tells the web view whether the URL is a GIF or a plain image.
            if(imageItem.isGif()){
                intent.putExtra("WebViewActivity.KEY_CONTENT_TYPE", "gif");
            } else {
                intent.putExtra("WebViewActivity.KEY_CONTENT_TYPE", "image");
            }
            context.startActivity(intent);
        }

        /**
         * Returning true marks the menu item as handled; false lets PopupMenu treat any other item
         * in its default way.
         */
        private boolean onMenuItemClick(ImageItem item, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_download:
                    download(item);
                    return true;
                case R.id.menu_report_content:
                    report(item);
                    return true;
            }
            return false;
        }

        private void report(ImageItem imageItem) {
            listener.onReport(imageItem);
        }

        private void favorite(ImageItem imageItem) {
            if (listener != null) {
                // Icons are disabled before the callback so repeated taps can't fire a second
                // request while one is running. The next bind makes them clickable again, because
                // setOnClickListener on a view sets it clickable.
                disableClicks();
                listener.onFavorite(imageItem);
            }
        }

        private void voteUp(ImageItem imageItem) {
            if (listener != null) {
                disableClicks();
                listener.onVoteUp(imageItem);
            }
        }

        private void voteDown(ImageItem imageItem) {
            if (listener != null) {
                disableClicks();
                listener.onVoteDown(imageItem);
            }
        }

        private void download(ImageItem imageItem) {
            listener.onDownload(imageItem);
        }

        /**
         * Shares only the page URL, as plain text, through the system chooser.
         */
        private void share(Context context, ImageItem imageItem) {
            if (AppUtils.isNetworkAvailable(context)) {
                shareText(context, imageItem.getPageUrl());
            } else {
                Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }

        private void shareText(Context context, String text) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_via)));
        }

        private void openComments(Context context, ImageItem imageItem) {
            Intent intent = new Intent(context, CommentActivity.class);
            intent.putExtra("CommentActivity.KEY_CONTENT_TYPE", "Images");
            // The content id travels as a string, and the content type is fixed to "Images".
            intent.putExtra("CommentActivity.KEY_CONTENT_ID", Integer.toString(imageItem.getId()));
            context.startActivity(intent);
            if (listener != null) {
                listener.onComments(imageItem);
            }
        }

        private void showMoreMenu(final ImageItem imageItem) {
            // The popup is anchored to the more icon and offers download and report, both handled
            // by onMenuItemClick.
            PopupMenu popupMenu = new PopupMenu(moreIcon.getContext(), moreIcon);
            popupMenu.getMenuInflater().inflate(R.menu.more_menu_report_and_download, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemClick(imageItem, menuItem));
            popupMenu.show();
        }

        /**
         * Only turns off clickability; the click listeners stay attached until the next bind
         * replaces them.
         */
        public void disableClicks() {
            favoritesIcon.setClickable(false);
            commentsIcon.setClickable(false);
            voteUpIcon.setClickable(false);
            voteDownIcon.setClickable(false);
            downloadIcon.setClickable(false);
            shareIcon.setClickable(false);
        }
    }

    /**
     * Implemented by the host screen to carry out row actions; every callback receives the item
     * the row was showing when tapped.
     */
    public interface ItemListener {
        void onItemClick(ImageItem imageItem);

        void onVoteUp(ImageItem imageItem);

        void onVoteDown(ImageItem imageItem);

        void onFavorite(ImageItem imageItem);

        void onDownload(ImageItem imageItem);

        void onComments(ImageItem imageItem);

        void onReport(ImageItem imageItem);
    }
}
