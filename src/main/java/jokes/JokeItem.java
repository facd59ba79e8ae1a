package jokes;

import android.os.Parcel;
import android.os.Parcelable;

import app.brick.ContentItem;

/**
 * A joke, as Jokes/GetJokeById returns it.
 */
public class JokeItem implements ContentItem {
    private String text;

    public JokeItem(String text) {
        this.text = text;
    }

    protected JokeItem(Parcel in) {
        this.text = in.readString();
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Parcelable.Creator<JokeItem> CREATOR = new Parcelable.Creator<JokeItem>() {
        @Override
        public JokeItem createFromParcel(Parcel source) {
            return new JokeItem(source);
        }

        @Override
        public JokeItem[] newArray(int size) {
            return new JokeItem[size];
        }
    };
}
