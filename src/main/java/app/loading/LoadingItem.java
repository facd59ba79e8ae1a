/*
 * Gives the end-of-list marker ContentItem's Parcelable side with an empty payload.
 */
package app.loading;

import android.os.Parcel;
import android.os.Parcelable;

import app.brick.ContentItem;

/**
 * The "loading more" row at the end of a list. It carries no data.
 */
public class LoadingItem implements ContentItem {
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, and createFromParcel reads nothing, so every restored instance is simply
     * a new one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<LoadingItem> CREATOR = new Parcelable.Creator<LoadingItem>() {
        @Override
        public LoadingItem createFromParcel(Parcel source) {
            return new LoadingItem();
        }

        @Override
        public LoadingItem[] newArray(int size) {
            return new LoadingItem[size];
        }
    };
}
