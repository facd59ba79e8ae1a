/*
 * Holds the data for one game as received from the server, built by GameJsonParser or rebuilt from
 * an Android Parcel. writeToParcel and the Parcel constructor have to handle the fields in the
 * same order and with the same types, or the fields read back get mixed up. Only the vote and
 * favourite state can change after construction; the view holder reads it to draw the icons, and
 * the setters let that state be updated.
 */
package app.games;

import android.os.Parcel;
import android.os.Parcelable;

import app.brick.ContentItem;

public class Game implements ContentItem{
	private String title;
	private String description;
	private String gameCode;
	private String urlImage;
	private String url;
	private String urlShare;
	private String updateTime;
	private String urlCode;
	private String urlThumb;
	private long sequence;
	private long gameId;
	private int numberRates;
	private int votesUpCount;
	/**
	 * The user's up-vote and down-vote are stored as two separate flags, and each one sets the
	 * selected state of its own icon.
	 */
	private boolean userVoteUp;
	private int votesDownCount;
	private boolean userVoteDown;
	private int commentsCount;
	private int favoritesCount;
	private int facebookCount;
	private int width;
	private int height;
	private boolean isNew;
	private double avgRating;
	private boolean faved;

	/**
	 * Stores each argument unchanged and checks none of them. GameJsonParser passes the arguments
	 * in exactly this order, so the two must stay in step.
	 */
	public Game(String title, String description, String gameCode,
	String urlImage, String url, String urlShare,
	String updateTime, String urlCode, String urlThumb,
	long sequence, long gameId, int numberRates, int votesUpCount,
	boolean userVoteUp, int votesDownCount, boolean userVoteDown,
	int commentsCount, int favoritesCount, int facebookCount,
	int width, int height, boolean isNew, double avgRating,
	boolean faved) {

		this.title = title;
		this.description = description;
		this.gameCode = gameCode;
		this.urlImage = urlImage;
		this.url = url;
		this.urlShare = urlShare;
		this.updateTime = updateTime;
		this.urlCode = urlCode;
		this.urlThumb = urlThumb;
		this.sequence = sequence;
		this.gameId = gameId;
		this.numberRates = numberRates;
		this.votesUpCount = votesUpCount;
		this.userVoteUp = userVoteUp;
		this.votesDownCount = votesDownCount;
		this.userVoteDown = userVoteDown;
		this.commentsCount = commentsCount;
		this.favoritesCount = favoritesCount;
		this.facebookCount = facebookCount;
		this.width = width;
		this.height = height;
		this.isNew = isNew;
		this.avgRating = avgRating;
		this.faved = faved;
	}

	public String getDescription() {
		return description;
	}

    /**
     * Returns gameId; openComments sends it to the comments screen as a decimal string.
     */
    public long getId() {
        return gameId;
    }

	public int getCommentsCount() {
		return commentsCount;
	}

	public int getFavoritesCount() {
		return favoritesCount;
	}

	public int getVotesDownCount() {
		return votesDownCount;
	}

	public int getVotesUpCount() {
		return votesUpCount;
	}

	public String getUrlThumb() {
		return urlThumb;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public String getUrlShare() {
		return urlShare;
	}

	public boolean isFaved() {
		return faved;
	}

	public boolean isUserVoteDown() {
		return userVoteDown;
	}

	public boolean isUserVoteUp() {
		return userVoteUp;
	}

	/**
	 * Only favourite and vote fields have setters; every other field is assigned only in the two
	 * constructors.
	 */
	public void setFaved(boolean faved) {
		this.faved = faved;
	}

	public void setFavoritesCount(int favoritesCount) {
		this.favoritesCount = favoritesCount;
	}

	public void setVotesDownCount(int votesDownCount) {
		this.votesDownCount = votesDownCount;
	}

	public void setVotesUpCount(int votesUpCount) {
		this.votesUpCount = votesUpCount;
	}

	public void setUserVoteDown(boolean userVoteDown) {
		this.userVoteDown = userVoteDown;
	}

	public void setUserVoteUp(boolean userVoteUp) {
		this.userVoteUp = userVoteUp;
	}

	@Override
	public int describeContents() {
		// Zero because only strings and primitives are written, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.gameCode);
		dest.writeString(this.urlImage);
		dest.writeString(this.url);
		dest.writeString(this.urlShare);
		dest.writeString(this.updateTime);
		dest.writeString(this.urlCode);
		dest.writeString(this.urlThumb);
		dest.writeLong(this.sequence);
		dest.writeLong(this.gameId);
		dest.writeInt(this.numberRates);
		dest.writeInt(this.votesUpCount);
		dest.writeByte(this.userVoteUp ? (byte) 1 : (byte) 0);
		dest.writeInt(this.votesDownCount);
		dest.writeByte(this.userVoteDown ? (byte) 1 : (byte) 0);
		dest.writeInt(this.commentsCount);
		dest.writeInt(this.favoritesCount);
		dest.writeInt(this.facebookCount);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
		dest.writeByte(this.isNew ? (byte) 1 : (byte) 0);
		dest.writeDouble(this.avgRating);
		dest.writeByte(this.faved ? (byte) 1 : (byte) 0);
	}

	/**
	 * Reads the fields in the same order writeToParcel wrote them; any nonzero byte becomes true.
	 */
	protected Game(Parcel in) {
		this.title = in.readString();
		this.description = in.readString();
		this.gameCode = in.readString();
		this.urlImage = in.readString();
		this.url = in.readString();
		this.urlShare = in.readString();
		this.updateTime = in.readString();
		this.urlCode = in.readString();
		this.urlThumb = in.readString();
		this.sequence = in.readLong();
		this.gameId = in.readLong();
		this.numberRates = in.readInt();
		this.votesUpCount = in.readInt();
		this.userVoteUp = in.readByte() != 0;
		this.votesDownCount = in.readInt();
		this.userVoteDown = in.readByte() != 0;
		this.commentsCount = in.readInt();
		this.favoritesCount = in.readInt();
		this.facebookCount = in.readInt();
		this.width = in.readInt();
		this.height = in.readInt();
		this.isNew = in.readByte() != 0;
		this.avgRating = in.readDouble();
		this.faved = in.readByte() != 0;
	}

	/**
	 * Android finds this static CREATOR field when it rebuilds a Game from a Parcel; newArray
	 * supplies arrays of the right size.
	 */
	public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
		@Override
		public Game createFromParcel(Parcel source) {
			return new Game(source);
		}

		@Override
		public Game[] newArray(int size) {
			return new Game[size];
		}
	};
}
