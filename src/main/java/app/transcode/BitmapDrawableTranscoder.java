package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import bitmap.BitmapDrawableResource;

import util.Preconditions;

import app.net.Options;

import engine.Resource;

public class BitmapDrawableTranscoder implements Transcoder<Bitmap, BitmapDrawable> {
	private final Resources resources;

	public BitmapDrawableTranscoder(Resources resources) {
		// A null Resources fails at construction, not at transcode time.
		this.resources = Preconditions.checkNotNull(resources);
	}

	@Override
	public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
		// The bitmap resource is handed over to the drawable resource; this class keeps no
		// reference to it.
		return BitmapDrawableResource.obtain(this.resources, toTranscode);
	}
}
