package images;

import android.os.Parcel;
import android.os.Parcelable;

public class SummaryItem implements Parcelable {

    String label;
    int id;
    int count;
    int score;

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static Parcelable.Creator<SummaryItem> CREATOR = new Parcelable.Creator<SummaryItem>() {

        @Override
        public SummaryItem createFromParcel(Parcel source) {
            return new SummaryItem(source);
        }

        @Override
        public SummaryItem[] newArray(int size) {
            return new SummaryItem[size];
        }


    };

    public int getScore() {
        return score;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor: label, id, count, score.
        dest.writeString(label);
        dest.writeInt(id);
        dest.writeInt(count);
        dest.writeInt(score);
    }

    public SummaryItem(int id, String label, int count, int score) {
        super();
        this.label = label;
        this.id = id;
        this.count = count;
        this.score = score;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a mismatch shifts every later
     * value.
     */
    private SummaryItem(Parcel source) {
        label = source.readString();
        id = source.readInt();
        count = source.readInt();
        score = source.readInt();
    }

}
