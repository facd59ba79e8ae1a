/*
 * A Robolectric content provider under the authority "gallery" that hands out byte arrays,
 * registered by a test, as input streams, and keeps count of how many of those streams are still
 * open. install registers the provider and the png and gif extension mappings. offer needs the
 * provider's context, so it comes after install. openStreams reads the counter that every
 * handed-out stream shares.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;

/**
 * The gallery a picker hands pictures from (content://gallery/NAME): a picture's type follows its
 * name, and each stream handed out counts as open until it is closed.
 */
public class Gallery extends ContentProvider {
    /**
     * Goes up each time the supplier makes a stream and down on that stream's first close;
     * openStreams reports it.
     */
    private final AtomicInteger open = new AtomicInteger();

    public static Gallery install() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif");
        return Robolectric.setupContentProvider(Gallery.class, "gallery");
    }

    public Uri offer(String name, byte[] data) {
        Uri uri = Uri.parse("content://gallery/" + name);
        // The resolver runs this supplier on every open, so opening one uri twice gives two
        // streams and a count of 2.
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            open.incrementAndGet();
            return new ByteArrayInputStream(data) {
                private boolean closed;

                @Override
                public void close() {
                    // The flag makes repeated close calls count once, so a stream closed twice
                    // does not push the counter below the number really open.
                    if (!closed) {
                        closed = true;
                        open.decrementAndGet();
                    }
                }
            };
        });
        return uri;
    }

    public int openStreams() {
        return open.get();
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Only the path's ending decides: "a.gif" gives image/gif, and any other name, "a.jpg"
     * included, gives image/png.
     */
    @Override public String getType(Uri uri) { return uri.getPath().endsWith(".gif") ? "image/gif" : "image/png"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
