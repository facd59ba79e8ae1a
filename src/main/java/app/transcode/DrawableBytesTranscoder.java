/*
 * Glide transcoder that picks a byte encoder by drawable type. A BitmapDrawable's bitmap is
 * wrapped with the pool and sent to the bitmap transcoder, and a GifDrawable resource goes as is
 * to the GIF transcoder. Any other drawable yields null. Both delegates and the pool come from the
 * caller.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.engine.Resource;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
	private final BitmapPool pool;
	private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
	private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

	public DrawableBytesTranscoder(BitmapPool bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder, ResourceTranscoder<GifDrawable, byte[]> gifBytesTranscoder) {
		this.pool = bitmapPool;
		this.bitmapTranscoder = bitmapBytesTranscoder;
		this.gifTranscoder = gifBytesTranscoder;
	}

	// Only called after the wrapped drawable was checked to be a GifDrawable.
	@SuppressWarnings("unchecked")
	private static Resource<GifDrawable> castGifResource(Resource<Drawable> toCast) {
		// The step through raw Resource is needed because Java refuses a direct cast between
		// Resource types with different type arguments.
		return (Resource<GifDrawable>)(Resource)toCast;
	}

	@Override
	public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
		Drawable drawable = (toTranscode.get());
		// BitmapResource.obtain ties the bitmap to pool, so when the delegate recycles the
		// resource, the bitmap goes back to the pool.
		if (drawable instanceof BitmapDrawable) return this.bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable)drawable).getBitmap(), this.pool), options);
		else return drawable instanceof GifDrawable ? this.gifTranscoder.transcode(castGifResource(toTranscode), options) : null;
	}
}
