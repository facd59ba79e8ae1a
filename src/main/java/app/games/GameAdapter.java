/*
 * Shows a list of content items, with GameDelegate drawing Game entries, a LoadingBrick registered
 * alongside it, and the listener passed through to every game row.
 */
package app.games;

import android.content.Context;

import java.util.List;

import app.brick.BrickListAdapter;
import app.brick.ContentItem;
import app.loading.LoadingBrick;

public class GameAdapter extends BrickListAdapter<ContentItem> {

   public GameAdapter(Context context, List<ContentItem> gameList, GameDelegate.GameActionListener listener){
       super(context, gameList);
       getBrickManager()
               .add(new GameDelegate(listener))
               .add(new LoadingBrick());
    }
}
