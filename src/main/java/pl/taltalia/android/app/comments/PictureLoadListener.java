package pl.taltalia.android.app.comments;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

/**
 * Used by loadGifPreview for a tapped GIF. onResourceReady hides the spinner and play icon, and
 * onLoadFailed the spinner, matching the autostart listener in bindPicture.
 */
class PictureLoadListener implements RequestListener<Drawable> {
    final CommentListAdapter adapter;
    final CommentListAdapter.ViewHolder holder;

    PictureLoadListener(final CommentListAdapter adapter, final CommentListAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        holder.gifLoader.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        holder.gifLoader.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);

        return false;
    }
}
