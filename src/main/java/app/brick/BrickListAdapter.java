/*
 * Adapter whose rows come from bricks held in a BrickManager. The first brick matching an item
 * sets that item's view type, builds each new row and binds every row. Subclasses register their
 * bricks through getBrickManager.
 */
package app.brick;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import pl.taltalia.android.R;

public abstract class BrickListAdapter<I extends ContentItem> extends ArrayAdapter<I> {

    private final List<I> items;
    private final BrickManager brickManager;

    public BrickListAdapter(final Context context, final List<I> items) {
        super(context, R.layout.games_gridview_item, items);

        this.items = items;
        this.brickManager = new BrickManager();
    }

    protected BrickManager getBrickManager() {
        return brickManager;
    }

    @Override
    public int getItemViewType(final int position) {
        return brickManager.getBrickIndex(items.get(position));
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        final int type = getItemViewType(position);

        // Only a new view gets a holder; a reused view keeps the tag it was given when it was
        // created.
        if (view == null) {
            view = brickManager.createView(type, parent);
            view.setTag(brickManager.createViewHolder(type, view));
        }
        brickManager.bind((BrickViewHolder) view.getTag(), type, position, items.get(position));
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Add bricks before setting the adapter on a list, because the list reads this count then
        // and needs at least one.
        return brickManager.getBrickCount();
    }
}
