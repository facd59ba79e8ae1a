/*
 * Holds one image entry: its size, its vote and favorite counters, the current user's vote and
 * favorite flags, its media URLs and an optional list of chunks. The full constructor sets every
 * field. After that, only the vote flags, the vote counts, the favorite flag and the favorite
 * count can change, through setters, so a list row can update an item in place. writeToParcel and
 * the Parcel constructor work as a pair: both handle the fields in one fixed order and store
 * booleans as single bytes. CREATOR hands that constructor to the platform so an item can be
 * rebuilt.
 */
package images;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.brick.ContentItem;

/**
 * Pozycja obrazek
 */

public class ImageItem implements ContentItem{
    private int id;
    private int width;
    private int height;
    private int sequence;
    private int numberRates;
    private int votesUp;
    /**
     * votedUp and votedDown record the current user's own vote and are separate from the public
     * counters. Changing a flag never changes votesUp or votesDown, so callers must update those
     * through their own setters.
     */
    private boolean votedUp;
    private int votesDown;
    private boolean votedDown;
    private int commentCount;
    private int favoritesCount;
    private int fbCount;
    private double avgRating;
    private String title;
    private String imageUrl;
    private String pageUrl;
    private String gifUrl;
    private boolean isGif;
    private boolean isChunked;
    /**
     * Read this list only when isChunked is true; items built by ImageJsonParser carry null here
     * otherwise.
     */
    private List<ImageChunk> chunks;
    private String updateTime;
    private String thumbUrl;
    private boolean isVideo;
    private String videoUrl;
    private boolean isFaved;
    /**
     * When this mask is non-empty, the list row shows it in place of both vote counters. An empty
     * string means the real counts are shown.
     */
    private String voteMask;

    /**
     * Fields are stored exactly as passed, and the chunks list is kept by reference rather than
     * copied, so later changes to the caller's list show up here.
     */
    public ImageItem(int id, int width, int height, int sequence, int numberRates, int votesUp, boolean votedUp,
                     int votesDown, boolean votedDown, int commentCount, int favoritesCount, int fbCount, double avgRating,
                     String title, String imageUrl, String pageUrl, String gifUrl, boolean isGif, boolean isChunked,
                     List<ImageChunk> chunks, String updateTime, String thumbUrl, boolean isVideo, String videoUrl,
                     boolean isFaved, String voteMask) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.sequence = sequence;
        this.numberRates = numberRates;
        this.votesUp = votesUp;
        this.votedUp = votedUp;
        this.votesDown = votesDown;
        this.votedDown = votedDown;
        this.commentCount = commentCount;
        this.favoritesCount = favoritesCount;
        this.fbCount = fbCount;
        this.avgRating = avgRating;
        this.title = title;
        this.imageUrl = imageUrl;
        this.pageUrl = pageUrl;
        this.gifUrl = gifUrl;
        this.isGif = isGif;
        this.isChunked = isChunked;
        this.chunks = chunks;
        this.updateTime = updateTime;
        this.thumbUrl = thumbUrl;
        this.isVideo = isVideo;
        this.videoUrl = videoUrl;
        this.isFaved = isFaved;
        this.voteMask = voteMask;
    }

    public void setVotedDown(boolean votedDown) {
        this.votedDown = votedDown;
    }

    public void setVotedUp(boolean votedUp) {
        this.votedUp = votedUp;
    }

    public double getAvgRating() {
        return avgRating;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    @Override
    public int describeContents() {
        // Zero tells the platform that the parcelled contents hold no file descriptors.
        return 0;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public int getNumberRates() {
        return numberRates;
    }

    public int getVotesDown() {
        return votesDown;
    }

    public int getVotesUp() {
        return votesUp;
    }

    public List<ImageChunk> getChunks() {
        return chunks;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVoteMask() {
        return voteMask;
    }

    public int getWidth() {
        return width;
    }

    public boolean isChunked() {
        return isChunked;
    }

    public boolean isFaved() {
        return isFaved;
    }

    public boolean isGif() {
        return isGif;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public boolean isVotedDown() {
        return votedDown;
    }

    public boolean isVotedUp() {
        return votedUp;
    }

    public void setFaved(boolean faved) {
        isFaved = faved;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here must sit at the same position as its read in ImageItem(Parcel). A new
        // field has to be added at the same spot in both, or every later field is read out of
        // step.
        dest.writeInt(this.id);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.sequence);
        dest.writeInt(this.numberRates);
        dest.writeInt(this.votesUp);
        // Each boolean is written as byte 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.votedUp ? (byte) 1 : (byte) 0);
        dest.writeInt(this.votesDown);
        dest.writeByte(this.votedDown ? (byte) 1 : (byte) 0);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.favoritesCount);
        dest.writeInt(this.fbCount);
        dest.writeDouble(this.avgRating);
        dest.writeString(this.title);
        dest.writeString(this.imageUrl);
        dest.writeString(this.pageUrl);
        dest.writeString(this.gifUrl);
        dest.writeByte(this.isGif ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isChunked ? (byte) 1 : (byte) 0);
        // writeTypedList writes the list length and then each chunk through its own writeToParcel.
        // A null list is written as a marker, so createTypedArrayList on the reading side returns
        // null again.
        dest.writeTypedList(this.chunks);
        dest.writeString(this.updateTime);
        dest.writeString(this.thumbUrl);
        dest.writeByte(this.isVideo ? (byte) 1 : (byte) 0);
        dest.writeString(this.videoUrl);
        dest.writeByte(this.isFaved ? (byte) 1 : (byte) 0);
        dest.writeString(this.voteMask);
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public void setVotesDown(int votesDown) {
        this.votesDown = votesDown;
    }

    public void setVotesUp(int votesUp) {
        this.votesUp = votesUp;
    }

    /**
     * Rebuilds an item by reading each value in exactly the order writeToParcel wrote it. If the
     * order or a type differs, every later field comes back wrong.
     */
    protected ImageItem(Parcel in) {
        this.id = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.sequence = in.readInt();
        this.numberRates = in.readInt();
        this.votesUp = in.readInt();
        this.votedUp = in.readByte() != 0;
        this.votesDown = in.readInt();
        this.votedDown = in.readByte() != 0;
        this.commentCount = in.readInt();
        this.favoritesCount = in.readInt();
        this.fbCount = in.readInt();
        this.avgRating = in.readDouble();
        this.title = in.readString();
        this.imageUrl = in.readString();
        this.pageUrl = in.readString();
        this.gifUrl = in.readString();
        this.isGif = in.readByte() != 0;
        this.isChunked = in.readByte() != 0;
        // Each chunk is rebuilt through ImageChunk.CREATOR.
        this.chunks = in.createTypedArrayList(ImageChunk.CREATOR);
        this.updateTime = in.readString();
        this.thumbUrl = in.readString();
        this.isVideo = in.readByte() != 0;
        this.videoUrl = in.readString();
        this.isFaved = in.readByte() != 0;
        this.voteMask = in.readString();
    }

    /**
     * The platform looks this static field up by name to rebuild ImageItem objects. newArray
     * supplies typed arrays when whole arrays of items are parcelled.
     */
    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
