/*
 * Handles list entries that are Game instances: matches picks them with instanceof, createView
 * inflates the grid item layout, and createViewHolder wraps that view in a GameViewHolder carrying
 * the shared listener. bind casts both the holder and the item, so it relies on the holder having
 * come from createViewHolder and the item having passed matches.
 */
package app.games;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.brick.Brick;
import app.brick.BrickViewHolder;
import app.brick.ContentItem;

import pl.taltalia.android.R;

public class GameDelegate extends Brick {
	private final GameActionListener listener;

	public GameDelegate(GameActionListener listener) {
		this.listener = listener;
	}

    @Override
    public boolean matches(ContentItem item) {
        return item instanceof Game;
    }

    @Override
    public void bind(BrickViewHolder holder, int position, ContentItem item) {
        GameViewHolder gameHolder = (GameViewHolder) holder;
        gameHolder.bind((Game)item);
    }

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.games_gridview_item, parent, false);
	}

	@Override
	public BrickViewHolder createViewHolder(View view) {
		return new GameViewHolder(view, listener);
	}

	/**
	 * Callbacks that GameViewHolder calls after a user action; in onVote, up is true for an
	 * up-vote and false for a down-vote.
	 */
	public interface GameActionListener {
		void onFavoriteToggled(Game game);

		void onCommentsOpened(Game game);

		void onGameOpened(Game game);

		void onVote(Game game, boolean up);
	}
}
