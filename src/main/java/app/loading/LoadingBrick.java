/*
 * Lets the brick list draw a LoadingItem: matches picks it out by type, createView inflates the
 * progress row, and createViewHolder gives the holder that bind later receives.
 */
package app.loading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.brick.Brick;
import app.brick.BrickViewHolder;
import app.brick.ContentItem;

import pl.taltalia.android.R;

/**
 * Draws the LoadingItem at the end of a list as a row with a progress bar. The row shows no item
 * data, so binding leaves it as it is.
 */
public class LoadingBrick extends Brick {

	@Override
	public boolean matches(ContentItem item) {
		return item instanceof LoadingItem;
	}

	@Override
	public void bind(BrickViewHolder holder, int position, ContentItem item) {
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.loading_list_item, parent, false);
	}

	@Override
	public BrickViewHolder createViewHolder(View view) {
		// An empty holder is enough, since bind reads nothing from it.
		return new BrickViewHolder() {};
	}
}
