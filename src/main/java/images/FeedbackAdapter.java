package images;

import android.content.Context;

import java.util.List;

import app.brick.ContentItem;
import app.brick.BrickListAdapter;

public class FeedbackAdapter extends BrickListAdapter<ContentItem> {

    public FeedbackAdapter(Context context, List<ContentItem> items, String dynamicImageUrl, int imageHeightPx, final ImageListAdapter.ItemListener listener) {
        super(context, items);
        // Items are rendered by this ImageListAdapter brick, which receives the listener, image
        // height and URL.
        getBrickManager().add(new ImageListAdapter(listener, imageHeightPx, dynamicImageUrl));
    }
}
