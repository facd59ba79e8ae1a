/*
 * One row kind: matches picks its items, the create methods build a reusable view and holder, and
 * bind fills them.
 */
package app.brick;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Brick {

	public abstract boolean matches(ContentItem item);
	public abstract void bind(BrickViewHolder holder, int position, ContentItem item);
	public abstract View createView(LayoutInflater inflater, ViewGroup parent);
	public abstract BrickViewHolder createViewHolder(View view);

	protected boolean isWaitingRoom(String link) {
		// A null link just gives false.
		return "WAITING_ROOM".equals(link);
	}
}
