/*
 * Builds media cache keys so that a URL matching a domain pattern from a string resource, and
 * yielding a video ID, maps to a "yt:"-prefixed key. This lets different stream URLs for the same
 * video share cache entries. Other URLs fall back to their full text, and an explicit DataSpec key
 * is used as it is.
 */
package com.zenrorio.lfm;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;

import java.util.regex.Pattern;

/**
 * Custom CacheKeyFactory untuk YouTube streams: video ID dipakai sebagai cache key.
 *
 * URL yang bukan YouTube fall back ke URL full sebagai cache key.
 */
public final class YouTubeCacheKeyFactory implements CacheKeyFactory {

    static final String KEY_PREFIX = "yt:";
    /**
     * Compiled lazily and cached. It is volatile so other threads see the cached value, and a race
     * at worst compiles it twice.
     */
    @Nullable private static volatile Pattern ytDomainPattern;

    @Nullable
    static String extractVideoId(@Nullable Uri uri) {
        if (uri == null) return null;
        String urlString = uri.toString();
        if (urlString.isEmpty()) return null;
        try {
            Pattern p = getYtDomainPattern();
            // Uses find rather than matches, so the pattern may occur anywhere in the URL.
            if (p != null && p.matcher(urlString).find()) {
                return SearchLookupTask.extractVideoIdFromUrl(urlString);
            }
        } catch (Exception ignored) {}
        return null;
    }

    @Nullable
    private static Pattern getYtDomainPattern() {
        Pattern p = ytDomainPattern;
        if (p != null) return p;
        try {
            String pattern = StringResolver.getString(R.string.youtube_domain_pattern);
            // A missing or empty resource is not cached, so later calls try again.
            if (pattern == null || pattern.isEmpty()) return null;
            p = Pattern.compile(pattern);
            ytDomainPattern = p;
            return p;
        } catch (Exception ignored) {
            return null;
        }
    }

    static String keyForVideoId(String videoId) {
        return KEY_PREFIX + videoId;
    }

    @Override
    public String buildCacheKey(DataSpec dataSpec) {
        // An explicit key set on the DataSpec always takes priority.
        if (dataSpec.key != null) return dataSpec.key;
        String videoId = extractVideoId(dataSpec.uri);
        if (videoId != null && !videoId.isEmpty()) return keyForVideoId(videoId);
        return dataSpec.uri.toString();
    }
}
