/*
 * Holds one comment's content, author, vote and picture data so it can be passed between Android
 * components as a Parcelable. The full constructor sets every field except expanded, which always
 * starts false. Only the vote counts and expanded can change after construction. writeToParcel and
 * the Parcel constructor must write and read the same fields in the same order, or every field
 * after a mismatch is read wrong.
 */
package app.comments;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"SameReturnValue", "WeakerAccess", "unused", "RedundantSuppression", "FieldMayBeFinal"})
public class Comment implements Parcelable {
	// Required by Parcelable: createFromParcel rebuilds an instance through the Parcel
	// constructor, and newArray only allocates a typed array of nulls.
	public static final Creator<Comment> CREATOR = new Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
	private String text;
	private String timeComment;
	private long id;
	private int upVotes;
	private int downVotes;
	private boolean parent;
	private boolean child;
	private String parentThread;
	private String login;
	private boolean userDeleted;
	private boolean hasAvatar;
	private String avatarUrl;
	private int childrenCount;
	private String parentUserLogin;
	private long userId;
	// Not a constructor parameter, but it is written to and read from the parcel, so the open
	// state survives a round trip.
	private boolean expanded;
	private boolean hasPicture;
	private String pictureUrl;
	private String pictureUrlPreview;
	private int pictureWidth;
	private int pictureHeight;
	private boolean premium;

	// userId arrives as an int and is widened into the long field. pictureUrlPreview comes after
	// the picture sizes here, unlike the field and parcel order, so callers must follow this
	// parameter order.
	public Comment(String text, String timeComment, long id, int upVotes, int downVotes, boolean parent, boolean child, String parentThread, String login, boolean userDeleted, boolean hasAvatar, String avatarUrl, int childrenCount, String parentUserLogin, int userId, boolean hasPicture, String pictureUrl, int pictureWidth, int pictureHeight, String pictureUrlPreview, boolean premium) {
		this.text = text;
		this.timeComment = timeComment;
		this.id = id;
		this.upVotes = upVotes;
		this.downVotes = downVotes;
		this.parent = parent;
		this.child = child;
		this.parentThread = parentThread;
		this.login = login;
		this.userDeleted = userDeleted;
		this.hasAvatar = hasAvatar;
		this.avatarUrl = avatarUrl;
		this.childrenCount = childrenCount;
		this.parentUserLogin = parentUserLogin;
		this.userId = userId;
		this.expanded = false;
		this.hasPicture = hasPicture;
		this.pictureUrl = pictureUrl;
		this.pictureWidth = pictureWidth;
		this.pictureHeight = pictureHeight;
		this.pictureUrlPreview = pictureUrlPreview;
		this.premium = premium;
	}

	public String getAvatarUrl() {
		// When hasAvatar is false this returns an empty string whatever avatarUrl holds, so
		// callers can test for "" instead of checking the flag.
		if (!hasAvatar) return "";
		return avatarUrl;
	}

	public String getText() {
		return text;
	}

	public int getDownVotes() {
		return downVotes;
	}

	public long getId() {
		return id;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	public long getUserId() {
		return userId;
	}

	public int getPictureHeight() {
		return pictureHeight;
	}

	public String getPictureUrlPreview() {
		return pictureUrlPreview;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public int getPictureWidth() {
		return pictureWidth;
	}

	public String getTimeComment() {
		return timeComment;
	}

	public int getUpVotes() {
		return upVotes;
	}

	public String getLogin() {
		return login;
	}

	public boolean hasPicture() {
		return hasPicture;
	}

	public boolean isChild() {
		return child;
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean isUserDeleted() {
		return userDeleted;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setDownVotes(int downVotes) {
		this.downVotes = downVotes;
	}

	public void setUpVotes(int upVotes) {
		this.upVotes = upVotes;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go out as one byte each, 1 or 0. The sequence of writes here is the contract
		// with the Parcel constructor.
		dest.writeString(this.text);
		dest.writeString(this.timeComment);
		dest.writeLong(this.id);
		dest.writeInt(this.upVotes);
		dest.writeInt(this.downVotes);
		dest.writeByte(this.parent ? (byte) 1 : (byte) 0);
		dest.writeByte(this.child ? (byte) 1 : (byte) 0);
		dest.writeString(this.parentThread);
		dest.writeString(this.login);
		dest.writeByte(this.userDeleted ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasAvatar ? (byte) 1 : (byte) 0);
		dest.writeString(this.avatarUrl);
		dest.writeInt(this.childrenCount);
		dest.writeString(this.parentUserLogin);
		dest.writeLong(this.userId);
		dest.writeByte(this.expanded ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasPicture ? (byte) 1 : (byte) 0);
		dest.writeString(this.pictureUrl);
		dest.writeString(this.pictureUrlPreview);
		dest.writeInt(this.pictureWidth);
		dest.writeInt(this.pictureHeight);
		dest.writeByte(this.premium ? (byte) 1 : (byte) 0);
	}

	// Reads in the same order as writeToParcel, and any nonzero byte becomes true.
	public Comment(Parcel in) {
		this.text = in.readString();
		this.timeComment = in.readString();
		this.id = in.readLong();
		this.upVotes = in.readInt();
		this.downVotes = in.readInt();
		this.parent = in.readByte() != 0;
		this.child = in.readByte() != 0;
		this.parentThread = in.readString();
		this.login = in.readString();
		this.userDeleted = in.readByte() != 0;
		this.hasAvatar = in.readByte() != 0;
		this.avatarUrl = in.readString();
		this.childrenCount = in.readInt();
		this.parentUserLogin = in.readString();
		this.userId = in.readLong();
		this.expanded = in.readByte() != 0;
		this.hasPicture = in.readByte() != 0;
		this.pictureUrl = in.readString();
		this.pictureUrlPreview = in.readString();
		this.pictureWidth = in.readInt();
		this.pictureHeight = in.readInt();
		this.premium = in.readByte() != 0;
	}
}
