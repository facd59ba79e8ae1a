package pl.taltalia.android.app.comments;

import android.graphics.drawable.Drawable;
import android.view.View;

import p2.e_2;

import q2.h_2;

import app.net.a_2;

import z1.q_2;

/**
 * Used by loadGifPreview for a tapped GIF. a() hides the spinner and play icon, matching the
 * autostart listener in bindPicture.
 */
class PictureLoadListener implements e_2<Drawable> {
    final CommentListAdapter adapter;
    final CommentListAdapter.ViewHolder holder;

    PictureLoadListener(final CommentListAdapter adapter, final CommentListAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean b(q_2 e, Object model, h_2<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean a(Drawable resource, Object model, h_2<Drawable> target, a_2 dataSource, boolean isFirstResource) {
        holder.gifLoader.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);

        return false;
    }
}
