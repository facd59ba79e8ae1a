/*
 * Describes one piece of an image by its URL, its place in a sequence and its width and height,
 * and can be written to and rebuilt from a Parcel. writeToParcel and the private Parcel
 * constructor must keep the same field order, and CREATOR routes Android's rebuild through that
 * constructor.
 */
package images;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageChunk implements Parcelable {

    /**
     * Package-private, so other classes in the images package can read them directly;
     * sequenceNumber has no getter.
     */
    String imageUrl;
    int sequenceNumber;
    int width;
    int height;

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static Parcelable.Creator<ImageChunk> CREATOR = new Parcelable.Creator<ImageChunk>() {

        @Override
        public ImageChunk createFromParcel(Parcel source) {
            return new ImageChunk(source);
        }

        @Override
        public ImageChunk[] newArray(int size) {
            return new ImageChunk[size];
        }


    };

    public int getHeight() {
        return height;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor: imageUrl, sequenceNumber,
        // width, height.
        dest.writeString(imageUrl);
        dest.writeInt(sequenceNumber);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Takes sequenceNumber first, unlike the field and parcel order, so arguments passed by
     * position must follow this order.
     */
    public ImageChunk(int sequenceNumber, String imageUrl, int width, int height) {
        super();
        this.imageUrl = imageUrl;
        this.sequenceNumber = sequenceNumber;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a mismatch shifts every later
     * value.
     */
    private ImageChunk(Parcel source) {
        imageUrl = source.readString();
        sequenceNumber = source.readInt();
        width = source.readInt();
        height = source.readInt();
    }

}
