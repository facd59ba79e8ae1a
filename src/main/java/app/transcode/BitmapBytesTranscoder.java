/*
 * Glide transcoder that compresses a decoded Bitmap into an in-memory byte array, then recycles
 * the bitmap resource. It uses JPEG at quality 100 unless the other constructor sets format and
 * quality.
 */
package app.transcode;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.resource.bytes.BytesResource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
	private final Bitmap.CompressFormat format;
	private final int quality;

	public BitmapBytesTranscoder() {
		this(Bitmap.CompressFormat.JPEG, 100);
	}

	@Override
	public Resource<byte[]> transcode(Resource<Bitmap> resource, Options options) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		(resource.get()).compress(this.format, this.quality, os);
		// Recycled only once compress has finished; the compressed bytes already sit in os, so
		// they outlive the bitmap.
		resource.recycle();
		return new BytesResource(os.toByteArray());
	}

	public BitmapBytesTranscoder(Bitmap.CompressFormat format, int quality) {
		this.format = format;
		this.quality = quality;
	}
}
