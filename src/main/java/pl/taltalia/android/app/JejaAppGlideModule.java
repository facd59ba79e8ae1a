package pl.taltalia.android.app;

import com.bumptech.glide.annotation.GlideModule;

import n2.a_2;

/**
 * The annotation lets Glide's annotation processor find this module at build time.
 */
@GlideModule
public final class JejaAppGlideModule extends a_2 {

}
