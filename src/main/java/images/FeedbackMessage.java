/*
 * Holds one feedback message text with its up and down vote counts and two vote flags, and can be
 * sent through an Android Parcel. writeToParcel and the Parcel constructor must handle the fields
 * in the same order, or values land in the wrong fields.
 */
package images;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedbackMessage implements Parcelable{
	
	private String message;
	private int votesUp;
	private int votesDown;
	private boolean votedUp;
	private boolean votedDown;
	
	public FeedbackMessage(String message, int votesUp, int votesDown, boolean votedUp, boolean votedDown){
		this.message = message;
		this.votesUp = votesUp;
		this.votesDown = votesDown;
		this.votedUp = votedUp;
		this.votedDown = votedDown;
	}

	public String getMessage() {
		return message;
	}

	public int getVotesDown() {
		return votesDown;
	}

	public int getVotesUp() {
		return votesUp;
	}

	public boolean isVotedDown() {
		return votedDown;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean isVotedUp() {
		return votedUp;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
        dest.writeInt(votesUp);
        dest.writeInt(votesDown);
        // Each boolean is written as a single byte, 1 or 0, because the reader turns it back by
        // comparing the byte with zero.
        dest.writeByte((byte) (votedUp ? 1 : 0));
        dest.writeByte((byte) (votedDown ? 1 : 0));
	}
	
	public static final Parcelable.Creator<FeedbackMessage> CREATOR = new Parcelable.Creator<FeedbackMessage>() {
        public FeedbackMessage createFromParcel(Parcel in) {
            return new FeedbackMessage(in);
        }

        public FeedbackMessage[] newArray(int size) {
            return new FeedbackMessage[size];
        }
    };
	
	/**
	 * Reads the string, the two ints, then the two bytes, matching the write order exactly.
	 */
	protected FeedbackMessage(Parcel in){
		message = in.readString();
		votesUp = in.readInt();
		votesDown = in.readInt();
		// Any nonzero byte reads as true.
		votedUp = in.readByte() != 0;
		votedDown = in.readByte() != 0;
	}

}
