package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.ContentMetadataMutations;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * User-configurable media cache backed by Media3's SimpleCache with an LRU
 * evictor.
 */
public class MediaCache {

	private MediaCache() {
	}

	/**
	 * Volatile so the unsynchronized first check in getInstance never sees a half-constructed
	 * instance.
	 */
	private static volatile MediaCache instance;

	public static MediaCache getInstance() {
		if (instance == null) {
			synchronized (MediaCache.class) {
				if (instance == null) {
					instance = new MediaCache();
				}
			}
		}
		return instance;
	}

	private static final String CACHE_DIR_NAME = "media_cache";
	/** Default cache size (300 MB). */
	static final long DEFAULT_SIZE_BYTES = 300 * 1024 * 1024;
	/** Content-metadata key recording whether the cached body is video or audio. */
	private static final String METADATA_KEY_VARIANT = "myt_variant";

	/**
	 * Makes init run once: later calls return at once, even when passed a different context.
	 */
	private final AtomicBoolean inited = new AtomicBoolean(false);
	/** Volatile: written under the instance lock, but read without it by
	 *  {@link #isEnabled} and {@link #getSizeBytes}. */
	private volatile long sizeBytes;
	/**
	 * Null until init; ensureCacheStarted cannot reach the constructor before then, because
	 * sizeBytes is still 0.
	 */
	private Context appContext;
	/**
	 * Written under the instance lock but read without it by eviction, clearing, variant and usage
	 * code, which therefore never start the cache themselves.
	 */
	@Nullable
	private volatile SimpleCache cache;
	/** Database provider kept alongside the cache. */
	@Nullable
	private DatabaseProvider databaseProvider;

	@Nullable
	private File cacheDir;

	/** Cache listeners per video id, waiting for the resource to become fully cached. */
	private final HashMap<String, Cache.Listener> activeListeners = new HashMap<>();

	/**
	 * Incremented on every off -> on transition. {@link #clearCacheOnOffTransition}
	 * snapshots it together with the live cache and re-checks both via
	 * {@link #offClearSuperseded}, so an ON toggle that lands mid-purge makes the
	 * purge stand down instead of wiping the re-enabled cache.
	 */
	private volatile int cacheEnableGeneration = 0;

	// ----------------------------------------------------------------------
	// Lifecycle
	// ----------------------------------------------------------------------

	/** Loads the configured size and starts or purges the cache. */
	public synchronized void init(Context context) {
		// getAndSet claims the one-time init before any state is touched, so a second call returns
		// without redoing work.
		if (inited.getAndSet(true)) return;
		appContext = context.getApplicationContext();
		cacheDir = new File(appContext.getCacheDir(), CACHE_DIR_NAME);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		try {
			// The stored value is a byte count written by applySize, and the default is the byte
			// constant as a string.
			String mb = sp.getString(
					ResourceStrings.get(appContext, R.string.pref_media_cache_size),
					String.valueOf(DEFAULT_SIZE_BYTES));
			// A negative stored value is not clamped here; isEnabled then simply reports the cache
			// as disabled.
			sizeBytes = Long.parseLong(mb);
		} catch (Exception e) {
			// Any parse failure, including a non-numeric string, falls back to the 300 MB default
			// and leaves caching on.
			sizeBytes = DEFAULT_SIZE_BYTES;
			try { Diagnostics.w("MediaCache: init parse size failed: " + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: init parse size failed"); }
			Logger.printStackTrace(e);
		}
		try {
			EventBus.getDefault().register(this);
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: EventBus register failed: " + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: EventBus register failed"); }
			Logger.printStackTrace(e);
		}
		try {
			// Integer division truncates, e.g. 314572800 / 1048576 = 300, and a size under 1 MB
			// logs as 0.
			Diagnostics.i("MediaCache: init enabled=" + (sizeBytes > 0) + " sizeMB=" + (sizeBytes / (1024 * 1024)));
		} catch (Exception e) {
			Diagnostics.i("MediaCache: init");
		}
		if (isEnabled()) {
			// SimpleCache construction does disk I/O; start it on a background thread.
			SafeThreadStarter.startSafely("myt-cache-warm", true, this::ensureCacheStarted);
		} else {
			// Cache disabled: reclaim any leftover files on disk in the background.
			purgeDisabledResidueAsync();
		}
	}

	/**
	 * OFF-state startup purge: when the cache is disabled, sweep any
	 * media_cache residue on disk. Reuses {@link #clearCacheOnOffTransition()},
	 * which stands down if the cache is re-enabled meanwhile.
	 */
	private void purgeDisabledResidueAsync() {
		SafeThreadStarter.startSafely("myt-cache-purge", true, () -> {
			try {
				File dir = cacheDir;
				if (dir == null || !dir.exists()) return;
				File[] children = dir.listFiles();
				// An empty or unlistable directory needs no purge.
				if (children == null || children.length == 0) return;
				long[] stats = new long[2];
				walkStats(dir, stats);
				// Both totals are checked, so a directory holding only zero-length files still
				// counts as residue.
				if (stats[0] <= 0 && stats[1] <= 0) return; // nothing to reclaim
				try {
					Diagnostics.i("MediaCache: disabled-startup purge reclaiming bytes="
							+ stats[0] + " files=" + stats[1]);
				} catch (Exception ignored) { }
				// cache is normally still null here, so this takes the directory branch; if the
				// cache was re-enabled meanwhile, it returns without deleting.
				clearCacheOnOffTransition();
			} catch (Exception e) {
				try { Diagnostics.w("MediaCache: disabled-startup purge failed: " + e.getMessage()); }
				catch (Exception ignored) { Diagnostics.w("MediaCache: disabled-startup purge failed"); }
				Logger.printStackTrace(e);
			}
		});
	}

	/**
	 * Applies and persists a new cache size from Settings.
	 */
	public synchronized void applySize(Context context, long newSizeBytes) {
		long oldSize = this.sizeBytes;
		// Negative sizes are stored as 0, meaning disabled.
		this.sizeBytes = Math.max(0L, newSizeBytes);
		// Only an off -> on change advances the generation; a resize between two positive values
		// leaves an in-flight purge's snapshot valid.
		if (oldSize <= 0 && this.sizeBytes > 0) {
			// Off -> on: advance the generation so a clearCacheOnOffTransition
			// purge still in flight from the prior off transition supersedes
			// itself (see cacheEnableGeneration).
			cacheEnableGeneration++;
		}
		// The cache itself starts lazily in ensureCacheStarted().

		// Persist the new size.
		try {
			// This only records the size; it neither stops a running cache nor purges, which is
			// left to clearCacheOnOffTransition.
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.edit()
				.putString(ResourceStrings.get(context, R.string.pref_media_cache_size), String.valueOf(this.sizeBytes))
				.apply();
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: applySize persist failed: " + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: applySize persist failed"); }
			Logger.printStackTrace(e);
		}

		// A running cache keeps the evictor it was built with; the new size
		// only applies once the cache is created again.
		try {
			Diagnostics.i("MediaCache: applySize beforeMB=" + (oldSize / (1024 * 1024))
					+ " afterMB=" + (this.sizeBytes / (1024 * 1024))
					+ (cache != null ? " (existing cache kept alive — restart for new size)" : " (no cache yet)"));
		} catch (Exception ignored) {
			Diagnostics.i("MediaCache: applySize");
		}
	}

	public boolean isEnabled() {
		return sizeBytes > 0;
	}

	/** Configured cap in bytes (0 when disabled). */
	public long getSizeBytes() {
		return sizeBytes;
	}

	/** Bytes of stream data currently on disk; 0 when disabled or empty. */
	public long getUsedBytesBlocking() {
		// Reads the live cache without starting it, so a not-yet-started cache is measured by
		// walking the directory.
		SimpleCache c = cache;
		if (c != null) {
			try {
				return c.getCacheSpace();
			} catch (Exception ignored) { /* fall back to the dir walk */ }
		}
		File dir = cacheDir;
		if (dir == null || !dir.exists()) return 0L;
		try {
			return walkSize(dir);
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return 0L;
		}
	}

	// ----------------------------------------------------------------------
	// Access
	// ----------------------------------------------------------------------

	/**
	 * Lazily start the underlying SimpleCache if a positive size is configured.
	 * Returns the cache or null when caching is disabled or fails to start.
	 */
	@Nullable
	private synchronized SimpleCache ensureCacheStarted() {
		// The size is checked before the existing instance, so a disabled setting returns null
		// even while a started cache stays open.
		if (sizeBytes <= 0) return null;
		if (cache != null) return cache;
		File dir = cacheDir;
		if (dir == null) return null;
		try {
			if (!dir.exists() && !dir.mkdirs()) {
				Diagnostics.w("MediaCache: cacheDir mkdirs failed path=" + dir.getAbsolutePath());
				return null;
			}
			// The provider survives across start attempts and is only dropped when a start fails.
			if (databaseProvider == null) {
				databaseProvider = new StandaloneDatabaseProvider(appContext);
			}
			// The evictor's cap is fixed here; later applySize calls do not reach this instance.
			cache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(sizeBytes), databaseProvider);
			try {
				Diagnostics.i("MediaCache: cache started sizeMB=" + (sizeBytes / (1024 * 1024)) + " path=" + dir.getName());
			} catch (Exception ignored) {
				Diagnostics.i("MediaCache: cache started");
			}
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: cache start failed: " + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: cache start failed"); }
			Logger.printStackTrace(e);
			// Both are reset so the next call retries construction from scratch instead of reusing
			// a half-built provider.
			cache = null;
			databaseProvider = null;
		}
		return cache;
	}

	/**
	 * Build a DataSource.Factory that reads and writes through the LRU
	 * cache and falls back to the upstream factory when the cache is
	 * disabled or fails to start.
	 */
	public DataSource.Factory wrapHttpFactory(DataSource.Factory upstream) {
		return new DataSource.Factory() {
			@Override
			public DataSource createDataSource() {
				// Checked for each new data source, so turning caching off affects later reads
				// without rebuilding the wrapping factory.
				if (!isEnabled()) {
					return upstream.createDataSource();
				}
				// May block on disk I/O the first time, on whatever thread asks for a data source.
				SimpleCache c = ensureCacheStarted();
				if (c == null) {
					return upstream.createDataSource();
				}
				try {
					// The cache key factory must match keyForVideoId, or the lookups, listeners
					// and evictions keyed by video id would miss this data.
					return new CacheDataSource.Factory()
							.setCache(c)
							.setUpstreamDataSourceFactory(upstream)
							.setCacheKeyFactory(new YouTubeCacheKeyFactory())
							// Bypass the cache when reading from it fails.
							.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
							.createDataSource();
				} catch (Exception e) {
					try { Diagnostics.w("MediaCache: createDataSource failed, falling back to upstream: " + e.getMessage()); }
					catch (Exception ignored) { Diagnostics.w("MediaCache: createDataSource fallback"); }
					Logger.printStackTrace(e);
					return upstream.createDataSource();
				}
			}
		};
	}

	/**
	 * Returns true if the resource for the videoId is fully cached. Starts
	 * the cache if needed, so it may touch disk on the calling thread.
	 */
	public boolean isFullyCached(@Nullable String videoId) {
		// A null or empty id is never reported as cached and does not start the cache.
		if (videoId == null || videoId.isEmpty()) return false;
		try {
			SimpleCache c = ensureCacheStarted();
			if (c == null) return false;
			String key = YouTubeCacheKeyFactory.keyForVideoId(videoId);
			return isFullyCachedLocked(c, key);
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: isFullyCached failed videoId=" + videoId + " err=" + e.getMessage()); }
			catch (Exception ignored) { }
			Logger.printStackTrace(e);
			return false;
		}
	}

	/**
	 * Returns true if the cache holds the whole content length recorded in the
	 * key's content metadata; false when the length is unknown or on error.
	 */
	private static boolean isFullyCachedLocked(@NonNull SimpleCache cache, @NonNull String key) {
		try {
			// A missing length is read as unset, which is negative, so the <= 0 test covers both
			// unknown and zero-length resources.
			long len = ContentMetadata.getContentLength(cache.getContentMetadata(key));
			if (len <= 0) return false;
			// True only when [0, len) is cached.
			return cache.isCached(key, /*position*/ 0, /*length*/ len);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Posts CacheCompleted once the video id is fully cached. At most one
	 * listener is registered per video id.
	 *
	 * <p>If already fully cached at registration time, posts CacheCompleted
	 * right away.
	 */
	public void observeFullyCached(@Nullable String videoId) {
		if (videoId == null || videoId.isEmpty()) return;
		try {
			// Unlike eviction, observing starts the cache if needed.
			SimpleCache c = ensureCacheStarted();
			if (c == null) return;
			String key = YouTubeCacheKeyFactory.keyForVideoId(videoId);
			if (isFullyCachedLocked(c, key)) {
				// Already cached: post immediately.
				try { EventBus.getDefault().post(new Events.CacheCompleted(videoId)); }
				catch (Exception ignored) { }
				return;
			}
			// Idempotent: only ever one listener per videoId in flight.
			Cache.Listener listener;
			synchronized (activeListeners) {
				// A second call for an id already being observed is ignored, even if the first
				// listener has not fired yet.
				if (activeListeners.containsKey(videoId)) return;
				listener = new Cache.Listener() {
					@Override
					public void onSpanAdded(@NonNull Cache changedCache, @NonNull CacheSpan span) {
						try {
							// isFullyCachedLocked needs the SimpleCache type; any other Cache
							// implementation is ignored.
							if (!(changedCache instanceof SimpleCache)) return;
							SimpleCache sc = (SimpleCache) changedCache;
							if (!isFullyCachedLocked(sc, key)) return;
							// Fire once: unregister before posting.
							synchronized (activeListeners) {
								// The two-argument remove drops the entry only if it still maps to
								// this listener, so a newer listener for the same id stays
								// registered.
								if (!activeListeners.remove(videoId, this)) return;
							}
						} catch (Exception e) { Logger.printStackTrace(e); return; }
						// Removed from the cache outside the map lock; failures are ignored
						// because the map entry is already gone.
						try { changedCache.removeListener(key, this); } catch (Exception ignored) { }
						try { Diagnostics.d("MediaCache: cache completed videoId=" + videoId); }
						catch (Exception ignored) { }
						try { EventBus.getDefault().post(new Events.CacheCompleted(videoId)); }
						catch (Exception ignored) { }
					}
					@Override
					public void onSpanRemoved(@NonNull Cache changedCache, @NonNull CacheSpan span) {
					}
					@Override
					public void onSpanTouched(@NonNull Cache changedCache, @NonNull CacheSpan oldSpan, @NonNull CacheSpan newSpan) {
					}
				};
				// Stored before addListener so that detachObserver or detachAllListeners can find
				// it once it is attached.
				activeListeners.put(videoId, listener);
			}
			try {
				// Runs outside the map lock.
				c.addListener(key, listener);
			} catch (Throwable t) {
				synchronized (activeListeners) {
					activeListeners.remove(videoId, listener);
				}
				// Undoes the map entry on failure and rethrows; exceptions are then logged below,
				// and errors propagate to the caller.
				throw t;
			}
			// Recheck after attaching: the last span may have landed before the listener was in place.
			if (isFullyCachedLocked(c, key)) {
				boolean mine;
				synchronized (activeListeners) {
					mine = activeListeners.remove(videoId, listener);
				}
				if (mine) {
					try { c.removeListener(key, listener); } catch (Exception ignored) { }
					try { EventBus.getDefault().post(new Events.CacheCompleted(videoId)); }
					catch (Exception ignored) { }
				}
			}
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: observeFullyCached failed videoId=" + videoId + " err=" + e.getMessage()); }
			catch (Exception ignored) { }
			Logger.printStackTrace(e);
		}
	}

	// ----------------------------------------------------------------------
	// Event bus hooks
	// ----------------------------------------------------------------------

	/**
	 * A completed download of type 0 makes the streamed copy redundant:
	 * evict it by video id and by the url-derived cache key.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onDownloadedEvent(Events.DownloadedEvent event) {
		// Only downloads of type 0 evict the streamed copy; null events or tracks are ignored.
		if (event == null || event.trackRemote == null || event.type != 0) return;
		try {
			String url = null;
			try {
				if (event.trackRemote.youtubeURL != null) {
					// Only attempted when the raw URL field is set; on failure url stays null and
					// only the video-id key is evicted.
					url = event.trackRemote.getYoutubeURL(appContext);
				}
			} catch (Exception e) {
				try { Diagnostics.w("MediaCache: onDownloaded url normalise failed: " + e.getMessage()); }
				catch (Exception ignored) { Diagnostics.w("MediaCache: onDownloaded url normalise failed"); }
				Logger.printStackTrace(e);
			}
			evictTrackBlocking(event.trackRemote.videoId, url);
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: onDownloadedEvent failed: " + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: onDownloadedEvent failed"); }
			Logger.printStackTrace(e);
		}
	}

	/**
	 * Evict a cached track by video id with an optional url-derived
	 * cache key, on a background thread.
	 */
	public void evictTrackAsync(@Nullable String videoId, @Nullable String url) {
		SafeThreadStarter.startSafely("myt-cache-evict", true, () -> {
			evictTrackBlocking(videoId, url);
		});
	}

	/**
	 * Removes the videoId-keyed resource (and its listener), then the
	 * url-keyed resource if its key differs. Blocking; call off the main thread.
	 */
	private void evictTrackBlocking(@Nullable String videoId, @Nullable String url) {
		// Does not start the cache; with no live instance nothing is evicted, even if data exists
		// on disk.
		SimpleCache sc = cache;
		if (sc == null) return;
		boolean urlEvicted = false;
		String cacheKey = null;
		try {
			if (videoId != null && !videoId.isEmpty()) {
				cacheKey = YouTubeCacheKeyFactory.keyForVideoId(videoId);
				// The listener is detached before the resource is removed, so removal does not
				// leave an observer behind for this id.
				detachObserver(sc, videoId, cacheKey);
				removeKey(sc, cacheKey);
			}
			if (url != null && !url.isEmpty()) {
				String urlKey = null;
				try {
					urlKey = new YouTubeCacheKeyFactory().buildCacheKey(new DataSpec(Uri.parse(url)));
				} catch (Exception derive) {
					try { Diagnostics.w("MediaCache: evictTrack url-key derive failed: " + derive.getMessage()); }
					catch (Exception ignored) { Diagnostics.w("MediaCache: evictTrack url-key derive failed"); }
					Logger.printStackTrace(derive);
				}
				// Skipped when the url key is the same key already removed by video id.
				if (urlKey != null && !urlKey.isEmpty() && !urlKey.equals(cacheKey)) {
					urlEvicted = removeKey(sc, urlKey);
				}
			}
			try { Diagnostics.d("MediaCache: evictTrack videoId=" + videoId + " urlKey=" + urlEvicted); }
			catch (Exception ignored) { }
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: evictTrack failed: " + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: evictTrack failed"); }
			Logger.printStackTrace(e);
		}
	}

	// ----------------------------------------------------------------------
	// Clearing
	// ----------------------------------------------------------------------

	/**
	 * Deletes {@code dir} and its descendants, checking before each delete that
	 * the off-transition for {@code generation} and {@code instance} is still
	 * current. Returns false as soon as it has been superseded.
	 */
	private boolean deleteTreeGated(File dir, int generation, @Nullable SimpleCache instance) {
		// A null entry counts as success so the walk continues.
		if (dir == null) return true;
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File c : children) {
					// Children go first because a directory can only be deleted once empty; the
					// first supersede aborts the whole walk.
					if (!deleteTreeGated(c, generation, instance)) return false;
				}
			}
		}
		// Short critical section per entry, so an ON toggle can take the
		// instance monitor between deletes.
		synchronized (this) {
			if (offClearSuperseded(generation, instance)) return false;
			// The delete result is ignored; a failed delete still counts as success.
			dir.delete();
			return true;
		}
	}

	/**
	 * Clear all cached resources synchronously. Blocks the calling thread —
	 * caller must run off-main.
	 */
	public void clearCacheBlocking() {
		SimpleCache sc = cache;
		// Listeners are dropped before any resources, even when no cache is running.
		detachAllListeners(sc);
		// Unlike the off-transition purge, this clear ignores the enable state and the generation.
		if (sc != null) {
			try {
				// Remove resource by resource; iterate keys.
				Set<String> keys = sc.getKeys();
				int removed = 0;
				for (String k : keys) {
					try {
						sc.removeResource(k);
						// Counts only the keys whose removal did not throw.
						removed++;
					} catch (Exception ignored) { }
				}
				try { Diagnostics.i("MediaCache: cleared keys=" + removed); }
				catch (Exception ignored) { Diagnostics.i("MediaCache: cleared"); }
			} catch (Exception e) {
				try { Diagnostics.w("MediaCache: clear failed: " + e.getMessage()); }
				catch (Exception ignored) { Diagnostics.w("MediaCache: clear failed"); }
				Logger.printStackTrace(e);
			}
		} else {
			// Cache not yet started — just delete the on-disk directory.
			File dir = cacheDir;
			if (dir != null && dir.exists()) {
				try {
					File[] children = dir.listFiles();
					// Empties the directory but keeps the directory itself.
					if (children != null) for (File c : children) deleteRecursive(c);
					try { Diagnostics.i("MediaCache: cleared via dir delete"); }
					catch (Exception ignored) { Diagnostics.i("MediaCache: cleared via dir"); }
				} catch (Exception e) {
					try { Diagnostics.w("MediaCache: dir delete failed: " + e.getMessage()); }
					catch (Exception ignored) { Diagnostics.w("MediaCache: dir delete failed"); }
					Logger.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Off-transition purge (cache size -> 0). Removes every CacheSpan of the
	 * live cache one by one, taking the instance lock around each removal so
	 * an ON toggle can interleave; stands down as soon as
	 * {@link #offClearSuperseded} reports it superseded. Without a started
	 * cache, deletes the on-disk residue instead. Must run off the main thread.
	 */
	public void clearCacheOnOffTransition() {
		final int generation;
		final SimpleCache captured;
		// Snapshot the enable-generation and the live cache atomically with any
		// applySize so the per-step supersede check has a stable reference.
		synchronized (this) {
			// An ON that already landed supersedes this OFF before it starts.
			if (isEnabled()) {
				try { Diagnostics.d("MediaCache: off-transition clear aborted — cache re-enabled"); }
				catch (Exception ignored) { }
				return;
			}
			generation = cacheEnableGeneration;
			captured = cache;
		}
		SimpleCache sc = captured;
		if (sc != null) {
			int spansRemoved = 0;
			boolean superseded = false;
			try {
				// Spans are listed outside the lock; each removal then rechecks, under the lock,
				// whether this purge has been superseded.
				for (String key : sc.getKeys()) {
					// Spans are read without the monitor; only removeSpan goes
					// through it so an ON can interleave.
					NavigableSet<CacheSpan> spans;
					try { spans = sc.getCachedSpans(key); } catch (Exception ignored) { continue; }
					for (CacheSpan span : spans) {
						synchronized (this) {
							if (offClearSuperseded(generation, sc)) {
								superseded = true;
								// break only leaves the span loop; the flag stops the key loop as
								// well.
								break;
							}
							try { sc.removeSpan(span); spansRemoved++; }
							catch (Exception ignored) { }
						}
					}
					if (superseded) break;
				}
			} catch (Exception e) {
				try { Diagnostics.w("MediaCache: off-transition clear failed: " + e.getMessage()); }
				catch (Exception ignored) { Diagnostics.w("MediaCache: off-transition clear failed"); }
				Logger.printStackTrace(e);
				// A failure while iterating leaves the listeners attached.
				return;
			}
			if (superseded) {
				try { Diagnostics.d("MediaCache: off-transition clear superseded after spans=" + spansRemoved); }
				catch (Exception ignored) { }
				return;
			}
			// Full span purge landed with the generation still current, so
			// the listeners are all stale.
			synchronized (this) {
				// Rechecked under the lock so a re-enable after the last span does not lose its
				// listeners.
				if (!offClearSuperseded(generation, sc)) detachAllListeners(sc);
			}
			try { Diagnostics.i("MediaCache: off-transition cleared spans=" + spansRemoved); }
			catch (Exception ignored) { }
		} else {
			// Cache not yet started — delete the on-disk residue entry by entry
			// so a concurrent ON can interleave; stop once superseded.
			File dir = cacheDir;
			if (dir != null && dir.exists()) {
				File[] children = dir.listFiles();
				if (children != null) {
					for (File c : children) {
						// sc is null on this path, so a cache started meanwhile (cache != null)
						// also stops the delete.
						if (!deleteTreeGated(c, generation, sc)) {
							try { Diagnostics.d("MediaCache: off-transition dir delete superseded"); }
							catch (Exception ignored) { }
							return;
						}
					}
					try { Diagnostics.i("MediaCache: off-transition cleared on-disk residue"); }
					catch (Exception ignored) { }
				}
			}
		}
	}

	/**
	 * Ensure the cached data for {@code videoId} is the wanted variant
	 * ("video" or "audio"), recorded in the content metadata. The cache key
	 * does not depend on the variant, so on a flip the cached body is removed
	 * before the new variant is stamped.
	 */
	public void ensureStreamVariant(@Nullable String videoId, boolean wantVideo) {
		if (videoId == null || videoId.isEmpty()) return;
		// Does nothing until the cache has been started by another path.
		SimpleCache c = cache;
		if (c == null) return;
		String k = YouTubeCacheKeyFactory.keyForVideoId(videoId);
		try {
			String desired = wantVideo ? "video" : "audio";
			ContentMetadata md = c.getContentMetadata(k);
			String tag = md.get(METADATA_KEY_VARIANT, (String) null);
			// A matching stamp leaves the cached body alone.
			if (desired.equals(tag)) return;
			// An unstamped resource with data is treated as a mismatch and evicted; with no spans
			// only the stamp is written.
			if (!c.getCachedSpans(k).isEmpty()) {
				// Variant changed and the cached body no longer matches the
				// requested shape — drop it.
				try { Diagnostics.w("MediaCache: variant flip " + (tag != null ? tag : "unstamped") + "->" + desired + " — evicting id=" + videoId); }
				catch (Exception ignored) { Diagnostics.w("MediaCache: variant flip — evicting"); }
				c.removeResource(k);
			}
			// Stamped after the removal, so the new variant tag is what remains for this key.
			ContentMetadataMutations m = new ContentMetadataMutations();
			m.set(METADATA_KEY_VARIANT, desired);
			c.applyContentMetadataMutations(k, m);
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: ensureStreamVariant failed id=" + videoId + " err=" + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: ensureStreamVariant failed"); }
			Logger.printStackTrace(e);
		}
	}

	/** Deletes {@code f} and every descendant. */
	private static void deleteRecursive(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) for (File c : children) deleteRecursive(c);
		}
		f.delete();
	}

	/** Sums the file bytes under a directory. */
	private static long walkSize(File dir) {
		long[] stats = new long[2];
		walkStats(dir, stats);
		return stats[0];
	}

	/**
	 * Walks a directory accumulating total file bytes (index 0) and file
	 * count (index 1).
	 */
	private static void walkStats(File dir, long[] byteAndFileCount) {
		// Each file adds its length to index 0 and 1 to index 1; anything else is treated as a
		// directory and descended.
		if (dir.isFile()) {
			byteAndFileCount[0] += dir.length();
			byteAndFileCount[1] += 1;
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) walkStats(c, byteAndFileCount);
		}
	}

	// ----------------------------------------------------------------------
	// Internals
	// ----------------------------------------------------------------------

	/**
	 * Detach every active listener and clear the map. Listeners are removed
	 * from {@code sc} only when it is non-null.
	 */
	private void detachAllListeners(@Nullable SimpleCache sc) {
		HashMap<String, Cache.Listener> copy;
		synchronized (activeListeners) {
			if (activeListeners.isEmpty()) return;
			// Snapshot and clear under the lock, then detach outside it so cache callbacks do not
			// run while the map lock is held.
			copy = new HashMap<>(activeListeners);
			activeListeners.clear();
		}
		if (sc != null) {
			for (Map.Entry<String, Cache.Listener> e : copy.entrySet()) {
				String vid = e.getKey();
				Cache.Listener l = e.getValue();
				// The key is rebuilt from the video id and must equal the one used in
				// observeFullyCached for removeListener to match.
				try { sc.removeListener(YouTubeCacheKeyFactory.keyForVideoId(vid), l); }
				catch (Exception ignored) { }
			}
		}
	}

	/**
	 * Detach the listener of one videoId, leaving the other listeners in place.
	 */
	private void detachObserver(SimpleCache sc, String videoId, String key) {
		Cache.Listener l;
		synchronized (activeListeners) {
			// Removed from the map even when the cache-side removal below fails.
			l = activeListeners.remove(videoId);
		}
		if (l == null) return;
		try { sc.removeListener(key, l); }
		catch (Exception ignored) { }
	}

	/** Removes a resource; returns false and logs when removal fails. */
	private boolean removeKey(SimpleCache sc, String cacheKey) {
		try {
			sc.removeResource(cacheKey);
			return true;
		} catch (Exception e) {
			try { Diagnostics.w("MediaCache: removeResource failed key=" + cacheKey + " err=" + e.getMessage()); }
			catch (Exception ignored) { Diagnostics.w("MediaCache: removeResource failed"); }
			Logger.printStackTrace(e);
			return false;
		}
	}

	/**
	 * True when an off-transition that captured {@code capturedGeneration}
	 * over {@code capturedCache} must stop: the cache is re-enabled, a newer
	 * enable bumped {@code cacheEnableGeneration}, or the live cache is a
	 * different instance. Called with the instance lock held.
	 */
	private boolean offClearSuperseded(int capturedGeneration, @Nullable SimpleCache capturedCache) {
		// The last test also catches a cache started after a purge that captured null.
		return isEnabled()
				|| cacheEnableGeneration != capturedGeneration
				|| cache != capturedCache;
	}
}
