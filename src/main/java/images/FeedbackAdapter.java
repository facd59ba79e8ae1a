package images;

import android.content.Context;

import java.util.List;

import app.brick.ContentItem;
import app.brick.BrickListAdapter;

public class FeedbackAdapter extends BrickListAdapter<ContentItem> {

    public FeedbackAdapter(Context context, List<ContentItem> items, String sortType, int margin, final ImageListAdapter.ItemListener listener) {
        super(context, items);
        // Items are rendered by this ImageListAdapter brick, which receives the listener, margin
        // and sort type.
        getBrickManager().add(new ImageListAdapter(listener, margin, sortType));
    }
}
