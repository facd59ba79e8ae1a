/*
 * Marks the app-wide Glide module; its empty body keeps Glide's default configuration.
 */
package pl.taltalia.android.app;

import com.bumptech.glide.annotation.GlideModule;

import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class JejaAppGlideModule extends AppGlideModule {

}
