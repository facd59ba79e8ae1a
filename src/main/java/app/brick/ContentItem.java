/*
 * Item type that bricks match and bind; it must be Parcelable.
 */
package app.brick;

import android.os.Parcelable;

public interface ContentItem extends Parcelable {}
