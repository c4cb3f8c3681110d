/*
 * Loads cover art for queue tracks off the main thread and hands it back through callbacks. A call
 * first checks a byte-bounded in-memory cache, then registers its callback in a per-key waiter
 * list so concurrent requests for the same key share one job; only the first caller submits work
 * to a two-thread background executor. The job tries local media first (embedded picture for
 * audio, system thumbnail or a frame for video), then a downscaled network thumbnail, caches any
 * bitmap, and finally removes the key's waiters and posts the result to them on the main thread.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Size;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class ArtworkLoader {
    /**
     * Cache budget in bytes is one eighth of the heap limit, clamped to 4–16 MiB: a 256 MiB heap
     * gives 32 MiB, capped to 16; a 24 MiB heap gives 3 MiB, raised to 4.
     */
    private static final int MAX_CACHE_BYTES = (int) Math.max(4L * 1024 * 1024,
        Math.min(16L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8));

    /**
     * Byte size is fixed at construction, so the weight LruCache records on insert is the same one
     * it subtracts on removal; it is at least 1 so every entry counts against the budget.
     */
    private static final class CachedArt {
        final Bitmap bitmap;
        final int    byteCount;
        CachedArt(Bitmap bitmap) {
            this.bitmap    = bitmap;
            this.byteCount = bitmap != null ? Math.max(1, bitmap.getByteCount()) : 1;
        }
    }
    /**
     * Keys are the video ID for embedded art and "v:" plus the ID for video frames; sizeOf reports
     * bytes, so capacity is the byte budget rather than an entry count.
     */
    private static final LruCache<String, CachedArt> cache = new LruCache<String, CachedArt>(MAX_CACHE_BYTES) {
        @Override protected int sizeOf(String key, CachedArt value) {
            return value != null ? value.byteCount : 1;
        }
    };

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The priority is set inside the thread's own runnable because setThreadPriority applies to
     * the calling thread.
     */
    private static final ExecutorService artExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(() -> {
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Exception ignored) { }
            r.run();
        }, "RemovingHannahAbbreviationCompositionReference");
        return t;
    });

    /**
     * Maps each key with a load in progress to the callbacks waiting for it, guarded by its own
     * monitor; a key is present from the first enqueueOrStart until deliver removes it.
     */
    private static final HashMap<String, List<ArtCallback>> inFlight = new HashMap<>();

    public interface ArtCallback {
        void onArtLoaded(Bitmap bitmap);
    }

    public static void clearCache() {
        try {
            cache.evictAll();
        } catch (Exception e) {
            try { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: clearCache evictAll failed: " + e.getMessage()); } catch (Exception ignored) { }
            Logger.printStackTrace(e);
        }
    }

    /**
     * Cache hits and null tracks call the callback synchronously on the caller's thread; every
     * other outcome, failure included, reaches it later on the main thread through deliver, with
     * null when no art was found.
     */
    public static void load(Context context, QueueTrack track, int displaySize, ArtCallback callback) {
        if (track == null || track.videoID == null) {
            try { Diagnostics.d("RemovingHannahAbbreviationCompositionReference: track or videoID is null, returning null"); } catch (Exception ignored) { Diagnostics.d("RemovingHannahAbbreviationCompositionReference: null track"); }
            callback.onArtLoaded(null);
            return;
        }

        {
            Bitmap cached = null;
            CachedArt wrap = cache.get(track.videoID);
            if (wrap != null) cached = wrap.bitmap;
            if (cached != null) {
                // A recycled bitmap cannot be drawn, so the entry is dropped and the call falls
                // through to a fresh decode.
                if (!cached.isRecycled()) {
                    callback.onArtLoaded(cached);
                    return;
                }
                try { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: cached bitmap is recycled \u2014 dropping id=" + track.videoID); } catch (Exception ignored) { }
                try { cache.remove(track.videoID); } catch (Exception ignored) { }
            }
        }

        // Snapshot inputs from the track BEFORE submitting to the executor.
        final Uri uri = track.uri;
        final String videoThumbUrl = track.getThumbnailURL(context);
        // Decode target is at least 256 dp: at density 2.0 with displaySize 300 it is max(300,
        // 512) = 512 px.
        final int targetSize = Math.max(displaySize, (int)(256 * context.getResources().getDisplayMetrics().density));
        final String key = track.videoID;

        if (!enqueueOrStart(key, callback)) {
            // Another caller already scheduled this key — added as waiter; nothing to do.
            return;
        }

        submit(key, () -> {
            Bitmap decoded = null;
            try {
                if (uri != null) {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        byte[] artBytes = null;
                        try {
                            retriever.setDataSource(context, uri);
                            artBytes = retriever.getEmbeddedPicture();
                        } finally {
                            // Released in finally so native resources are freed even when
                            // setDataSource throws.
                            try { retriever.release(); } catch (Exception ignored) { }
                        }
                        if (artBytes != null) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            // With inJustDecodeBounds set, only outWidth and outHeight are filled
                            // in and no pixels are allocated.
                            BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, opts);

                            // Largest power-of-two sample size that keeps both sides at or above the target.
                            int halfEffectiveWidth  = opts.outWidth / 2;
                            int halfEffectiveHeight = opts.outHeight / 2;
                            int inSampleSize = 1;
                            // For 1200×1200 art and target 512 the halves are 600: 600/1 ≥ 512
                            // doubles to 2, then 600/2 = 300 stops, so the art decodes at 600×600.
                            while (halfEffectiveWidth / inSampleSize >= targetSize && halfEffectiveHeight / inSampleSize >= targetSize) {
                                inSampleSize *= 2;
                            }
                            opts.inSampleSize = inSampleSize;
                            opts.inJustDecodeBounds = false;

                            decoded = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, opts);
                        }
                    } catch (Exception | Error disk) {
                        // Catching Error too keeps an OutOfMemoryError from a large picture from
                        // ending the job; decoded stays null and the network path is tried.
                        try { Diagnostics.d("RemovingHannahAbbreviationCompositionReference: embedded art decode failed id=" + key + " err=" + disk.getClass().getSimpleName()); } catch (Exception ignored) { }
                        Logger.printStackTrace(disk);
                    }
                }

                // The network is tried only when local decoding produced nothing, limited mode is
                // off, the device is online and a thumbnail URL exists.
                if (decoded == null
                    && !LimitedModeGate.isLimited()
                    && NetworkStatus.isOnline(context)
                    && !StringUtils.isEmpty(videoThumbUrl)) {
                    try {
                        // get() blocks, which suits this worker thread; the image is fitted within
                        // 512×512 without enlarging, and Picasso's memory cache is bypassed
                        // because this class caches the result itself.
                        decoded = Picasso.get()
                            .load(videoThumbUrl)
                            .resize(512, 512)
                            .centerInside()
                            .onlyScaleDown()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .get();
                    } catch (Exception e) {
                        // On failure a URL containing "maxresdefault" is retried once with that
                        // part replaced by "hqdefault"; other failures are only logged.
                        if (videoThumbUrl.contains("maxresdefault")) {
                            try {
                                String fallbackUrl = videoThumbUrl.replace("maxresdefault", "hqdefault");
                                decoded = Picasso.get()
                                    .load(fallbackUrl)
                                    .resize(512, 512)
                                    .centerInside()
                                    .onlyScaleDown()
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                    .get();
                            } catch (Exception fallbackErr) {
                                Logger.printStackTrace(fallbackErr);
                            }
                        } else {
                            Logger.printStackTrace(e);
                        }
                    }
                }

                if (decoded != null) {
                    // Only non-null results are cached, so a failed lookup is retried on the next
                    // call.
                    cache.put(key, new CachedArt(decoded));
                }
            } catch (Exception e) {
                try { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: load failed id=" + key + ": " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: load failed"); }
                Logger.printStackTrace(e);
            } finally {
                // In finally so waiters are released and the key leaves inFlight even when loading
                // throws; otherwise later calls for this key would only queue as waiters.
                deliver(key, decoded);
            }
        });
    }

    /**
     * Same flow as load under the "v:" key, but displaySize is used as given, with no 256 dp
     * minimum.
     */
    public static void loadVideo(Context context, QueueTrack track, int displaySize, ArtCallback callback) {
        if (track == null || track.videoID == null) {
            callback.onArtLoaded(null);
            return;
        }
        final String key = "v:" + track.videoID;

        Bitmap cached = null;
        CachedArt wrap = cache.get(key);
        if (wrap != null) cached = wrap.bitmap;
        if (cached != null) {
            if (!cached.isRecycled()) {
                callback.onArtLoaded(cached);
                return;
            }
            try { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: cached video bitmap is recycled \u2014 dropping id=" + track.videoID); } catch (Exception ignored) { }
            try { cache.remove(key); } catch (Exception ignored) { }
        }

        final Uri uri = track.uri;
        final String videoThumbUrl = track.getThumbnailURL(context);

        if (!enqueueOrStart(key, callback)) return;

        submit(key, () -> {
            Bitmap decoded = null;
            try {
                if (uri != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // On API 29 and later the content resolver's thumbnail is tried first;
                            // any failure is swallowed and frame extraction takes over.
                            decoded = context.getContentResolver().loadThumbnail(uri, new Size(displaySize, displaySize), null);
                        } catch (Throwable ignored) { }
                    }
                    if (decoded == null) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(context, uri);
                            // Takes the sync frame nearest one second in, falling back to the
                            // retriever's default frame.
                            Bitmap frame = retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            if (frame == null) frame = retriever.getFrameAtTime();
                            if (frame != null) {
                                int fw = frame.getWidth(), fh = frame.getHeight();
                                // Shorter side is scaled down to displaySize, never up: a
                                // 1920×1080 frame with displaySize 540 gives ratio 0.5 and a
                                // 960×540 bitmap.
                                float ratio = (fw > 0 && fh > 0)
                                    ? Math.min(1f, (float) displaySize / Math.min(fw, fh))
                                    : 1f;
                                if (ratio < 1f) {
                                    int w = Math.max(1, Math.round(fw * ratio));
                                    int h = Math.max(1, Math.round(fh * ratio));
                                    Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
                                    // createScaledBitmap can return its input, so the source is
                                    // recycled only when a new bitmap was made.
                                    if (scaled != frame) frame.recycle();
                                    decoded = scaled;
                                } else {
                                    decoded = frame;
                                }
                            }
                        } catch (Throwable frameErr) {
                            try { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: video frame decode failed id=" + track.videoID); } catch (Exception ignored) { }
                            Logger.printStackTrace(frameErr);
                        } finally {
                            try { retriever.release(); } catch (Exception ignored) { }
                        }
                    }
                }

                if (decoded == null
                    && !LimitedModeGate.isLimited()
                    && NetworkStatus.isOnline(context)
                    && !StringUtils.isEmpty(videoThumbUrl)) {
                    try {
                        decoded = Picasso.get()
                            .load(videoThumbUrl)
                            .resize(512, 512)
                            .centerInside()
                            .onlyScaleDown()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .get();
                    } catch (Exception e) {
                        // Same "hqdefault" retry as load; a failed retry is not logged here.
                        if (videoThumbUrl.contains("maxresdefault")) {
                            try {
                                decoded = Picasso.get()
                                    .load(videoThumbUrl.replace("maxresdefault", "hqdefault"))
                                    .resize(512, 512)
                                    .centerInside()
                                    .onlyScaleDown()
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                    .get();
                            } catch (Exception ignored) { }
                        } else {
                            Logger.printStackTrace(e);
                        }
                    }
                }

                if (decoded != null) {
                    cache.put(key, new CachedArt(decoded));
                }
            } catch (Exception e) {
                try { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: video load failed id=" + key + ": " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("RemovingHannahAbbreviationCompositionReference: video load failed"); }
                Logger.printStackTrace(e);
            } finally {
                deliver(key, decoded);
            }
        });
    }

    /**
     * Returns true only for the first caller of a key, who must then submit the work; later
     * callers join the existing list. Both branches store the callback, so each caller is notified
     * once, by deliver.
     */
    private static boolean enqueueOrStart(String key, ArtCallback callback) {
        synchronized (inFlight) {
            List<ArtCallback> waiters = inFlight.get(key);
            if (waiters == null) {
                waiters = new ArrayList<>(2);
                waiters.add(callback);
                inFlight.put(key, waiters);
                return true;
            }
            waiters.add(callback);
            return false;
        }
    }

    /**
     * If the executor refuses the task, waiters get null at once so the key does not stay in
     * inFlight.
     */
    private static void submit(String key, Runnable task) {
        try {
            artExecutor.execute(task);
        } catch (Exception e) {
            try { Diagnostics.e("RemovingHannahAbbreviationCompositionReference: schedule failed key=" + key + ": " + e.getMessage()); } catch (Exception ignored) { Diagnostics.e("RemovingHannahAbbreviationCompositionReference: schedule failed"); }
            Logger.printStackTrace(e);
            deliver(key, null);
        }
    }

    /**
     * The list is removed under the lock before posting, so a request arriving afterwards starts a
     * new job. Callbacks run in registration order on the main thread, and one throwing does not
     * stop the rest.
     */
    private static void deliver(String key, Bitmap result) {
        List<ArtCallback> waiters;
        synchronized (inFlight) {
            waiters = inFlight.remove(key);
        }
        if (waiters == null || waiters.isEmpty()) return;
        mainHandler.post(() -> {
            for (ArtCallback cb : waiters) {
                try { cb.onArtLoaded(result); }
                catch (Exception e) { Logger.printStackTrace(e); }
            }
        });
    }

    /**
     * Drops both the embedded-art and the video-frame entries for the ID; a job already running
     * still caches its result when it finishes.
     */
    public static void invalidate(String videoID) {
        if (videoID == null) return;
        cache.remove(videoID);
        cache.remove("v:" + videoID);
    }
}
