/*
 * Glide transcoder from a Bitmap resource to a BitmapDrawable resource bound to the stored
 * Resources; the drawable is built lazily from the same bitmap resource.
 */
package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.Resource;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
	private final Resources resources;

	public BitmapDrawableTranscoder(Resources resources) {
		// A null Resources fails here at construction instead of later in transcode.
		this.resources = Preconditions.checkNotNull(resources);
	}

	@Override
	public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
		return LazyBitmapDrawableResource.obtain(this.resources, toTranscode);
	}
}
