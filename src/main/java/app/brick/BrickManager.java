/*
 * Ordered list of bricks in which a brick's position is the row view type. The adapter gets that
 * type from an item once, then creates, holds and binds the row through the brick at that index.
 */
package app.brick;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class BrickManager {

	private final List<Brick> bricks;

	public BrickManager() {
		bricks = new ArrayList<>();
	}

	public BrickManager add(Brick brick) {
		// Returns this so add calls can be chained.
		bricks.add(brick); return this;
	}

	public int getBrickCount() {
		return bricks.size();
	}

	/**
	 * The view type is the index of the first brick that matches, in add order. Reordering
	 * bricks changes view types.
	 */
	public int getBrickIndex(ContentItem item) {
		// indexOf returns the first equal entry, so a brick added twice keeps its first index.
		for (Brick brick : bricks) if (brick.matches(item)) return bricks.indexOf(brick);
		throw new IllegalStateException("No Brick for given ContentItem");
	}

	public void bind(BrickViewHolder holder, int type, int position, ContentItem item) {
		bricks.get(type).bind(holder, position, item);
	}

	public View createView(int type, ViewGroup parent) {
		return bricks.get(type).createView(LayoutInflater.from(parent.getContext()), parent);
	}

	public BrickViewHolder createViewHolder(int type, View view) {
		return bricks.get(type).createViewHolder(view);
	}
}
