/*
 * Wraps one message string as a Parcelable so it can travel in a Bundle or Intent. The string is
 * written and read as a single field, and a null string survives the round trip.
 */
package app.screens;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable{

    private String message;

    public Message(String message) {
        this.message = message;
    }

    public String getMessage(){
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    /**
     * Reads back the single string that writeToParcel wrote.
     */
    public Message(Parcel in){
        this.message = in.readString();
    }

    /**
     * Used by Android to rebuild Message objects from a parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
