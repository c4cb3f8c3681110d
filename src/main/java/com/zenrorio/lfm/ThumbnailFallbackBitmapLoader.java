package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.media3.common.util.BitmapLoader;
import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.session.CacheBitmapLoader;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Loads thumbnail URIs for the session notification/media card with a single
 * YouTube thumbnail tweak: when an i.ytimg.com {@code maxresdefault.jpg} load
 * fails, retry once with {@code hqdefault.jpg} from the same video path.
 *
 * <p>Everything else passes straight through to the delegate bitmap loader.</p>
 */
final class ThumbnailFallbackBitmapLoader implements BitmapLoader {
    private static final String YT_THUMB_HOST = "i.ytimg.com";
    private static final String MAXRES_SEGMENT = "maxresdefault.jpg";
    private static final String HQ_SEGMENT = "hqdefault.jpg";

    private final BitmapLoader delegate;

    private ThumbnailFallbackBitmapLoader(BitmapLoader delegate) {
        this.delegate = delegate;
    }

    static BitmapLoader create(Context context) {
        // Uses the application context so the loader never holds an Activity. Output is capped at
        // 720 px per side. The cache wraps the fallback loader, so repeat requests go through the
        // cache before any retry logic.
        return new CacheBitmapLoader(new ThumbnailFallbackBitmapLoader(
                new DataSourceBitmapLoader(DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get(),
                        new DefaultDataSource.Factory(context.getApplicationContext()), null, 720)));
    }

    /** Returns the hqdefault.jpg sibling when {@code uri} is an i.ytimg.com
     *  maxresdefault.jpg URI, otherwise null. Never throws. */
    private static Uri hqFallbackFor(Uri uri) {
        try {
            // Only an exact host match qualifies. A null URI or null host gets no fallback.
            if (uri == null || !YT_THUMB_HOST.equals(uri.getHost())) return null;
            String s = uri.toString();
            if (!s.endsWith(MAXRES_SEGMENT)) return null;
            // Swaps only the final segment: ".../vi/ID/maxresdefault.jpg" becomes
            // ".../vi/ID/hqdefault.jpg". A URI with a query or fragment does not end with the
            // segment, so it gets no fallback.
            return Uri.parse(s.substring(0, s.length() - MAXRES_SEGMENT.length()) + HQ_SEGMENT);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public ListenableFuture<Bitmap> decodeBitmap(byte[] data) {
        return delegate.decodeBitmap(data);
    }

    @Override
    public ListenableFuture<Bitmap> loadBitmap(Uri uri) {
        ListenableFuture<Bitmap> primary = delegate.loadBitmap(uri);
        Uri fallback = hqFallbackFor(uri);
        if (fallback == null) return primary;
        // Any failure of the first load triggers exactly one retry. If the hqdefault load also
        // fails, its failure is what the caller sees. The direct executor runs the retry on the
        // thread that completed the first load.
        return Futures.catchingAsync(primary, Throwable.class, throwable -> {
            try {
                Diagnostics.d("SessionArt: maxres load failed, retrying hqdefault: " + uri.getPath());
            } catch (Exception ignored) {
                Diagnostics.d("SessionArt: maxres load failed, retrying hqdefault");
            }
            return delegate.loadBitmap(fallback);
        }, MoreExecutors.directExecutor());
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        return delegate.supportsMimeType(mimeType);
    }
}
