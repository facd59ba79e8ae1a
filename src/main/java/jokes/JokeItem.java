/*
 * Holds one joke's text, id, link and counters, and carries it between Android components as a
 * Parcelable. JokeParser builds it from one JSON object, and JokesFragment's rows read it through
 * the getters. After a vote or favourite request answers, JokesFragment overwrites that state with
 * setVotes or setFaved. Text, id, url and the comment count are fixed once built.
 */
package jokes;

import android.os.Parcel;
import android.os.Parcelable;

import app.brick.ContentItem;

/**
 * A joke, as Jokes/GetJokes and Jokes/GetJokeById return it. The vote and favourite fields stay
 * mutable, as a game's do, so that a row shows the server's answer to the user's tap.
 */
public class JokeItem implements ContentItem {
    private final String text;
    private final long id;
    private final String url;
    private int votesUpCount;
    private boolean userVoteUp;
    private int votesDownCount;
    private boolean userVoteDown;
    private final int commentsCount;
    private int favoritesCount;
    private boolean faved;

    public JokeItem(String text, long id, String url, int votesUpCount, boolean userVoteUp, int votesDownCount,
                    boolean userVoteDown, int commentsCount, int favoritesCount, boolean faved) {
        this.text = text;
        this.id = id;
        this.url = url;
        this.votesUpCount = votesUpCount;
        this.userVoteUp = userVoteUp;
        this.votesDownCount = votesDownCount;
        this.userVoteDown = userVoteDown;
        this.commentsCount = commentsCount;
        this.favoritesCount = favoritesCount;
        this.faved = faved;
    }

    /**
     * Reads back in exactly the order writeToParcel writes: text, id, url, up count, up flag, down
     * count, down flag, comments, favourites, faved. Each flag comes back from a byte, so 1 gives
     * true and 0 false. Reordering one side without the other shifts every later field.
     */
    protected JokeItem(Parcel in) {
        this(in.readString(), in.readLong(), in.readString(), in.readInt(), in.readByte() != 0, in.readInt(),
                in.readByte() != 0, in.readInt(), in.readInt(), in.readByte() != 0);
    }

    public String getText() {
        return text;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getVotesUpCount() {
        return votesUpCount;
    }

    public boolean isUserVoteUp() {
        return userVoteUp;
    }

    public int getVotesDownCount() {
        return votesDownCount;
    }

    public boolean isUserVoteDown() {
        return userVoteDown;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public boolean isFaved() {
        return faved;
    }

    /**
     * Takes both counts first and then both flags, unlike the constructor, which pairs each count
     * with its flag. Swapped arguments here still compile but mix up the values.
     */
    public void setVotes(int votesUpCount, int votesDownCount, boolean userVoteUp, boolean userVoteDown) {
        this.votesUpCount = votesUpCount;
        this.votesDownCount = votesDownCount;
        this.userVoteUp = userVoteUp;
        this.userVoteDown = userVoteDown;
    }

    /**
     * JokesFragment passes the flag it asked for together with the count from the same answer, so
     * the icon and the number stay in step.
     */
    public void setFaved(boolean faved, int favoritesCount) {
        this.faved = faved;
        this.favoritesCount = favoritesCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeInt(votesUpCount);
        dest.writeByte((byte) (userVoteUp ? 1 : 0));
        dest.writeInt(votesDownCount);
        dest.writeByte((byte) (userVoteDown ? 1 : 0));
        dest.writeInt(commentsCount);
        dest.writeInt(favoritesCount);
        dest.writeByte((byte) (faved ? 1 : 0));
    }

    /**
     * Android rebuilds a JokeItem from a Parcel through this field, which Parcelable requires to
     * be public, static and named CREATOR.
     */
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
