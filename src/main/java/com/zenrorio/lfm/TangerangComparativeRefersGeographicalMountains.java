/*
 * Serves the app's search suggestions by merging three sources into one cursor that uses a single
 * column layout. The sources are saved recent queries from the base recents provider, a fixed list
 * of popular terms shown only for an empty query, and remote suggestions that other code stores
 * through putCachedRemote in a process-wide in-memory cache. Recents are read unfiltered and then
 * matched here by folded substring. They are also relabelled with playlist titles kept as a JSON
 * array in SharedPreferences. A shared set of folded texts stops remote rows from repeating recent
 * rows. The label store is only read or rewritten under one lock, and any failure while building
 * falls back to the plain base-class query or an empty cursor.
 */
package com.zenrorio.lfm;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Search suggestions: recent + locale popular + cached remote. */
public class TangerangComparativeRefersGeographicalMountains extends SearchRecentSuggestionsProvider {

    /**
     * Passed to setupSuggestions, so it must equal the authority the provider is registered under
     * and the one that writers of recent queries use.
     */
    public static final String AUTHORITY = TangerangComparativeRefersGeographicalMountains.class.getName();

    /**
     * Query-only mode: the base provider stores one display line per saved search, with no second
     * line.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    /**
     * Extra column added to the standard suggestion columns so a consumer can tell which of the
     * SOURCE_* groups a row came from.
     */
    public static final String COLUMN_SOURCE_TYPE = "source_type";

    public static final int SOURCE_POPULAR = 0;
    public static final int SOURCE_RECENT = 1;
    public static final int SOURCE_REMOTE = 2;
    public static final int SOURCE_RECENT_PLAYLIST = 3;

    /**
     * Every cursor this class builds uses this layout, including the empty fallback cursor, so the
     * MergeCursor parts line up column for column.
     */
    private static final String[] UNIFIED_COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            COLUMN_SOURCE_TYPE
    };

    /**
     * Remote entries older than 5 minutes (300000 ms) are treated as missing and removed on the
     * next read.
     */
    private static final long REMOTE_CACHE_TTL_MS = 5 * 60 * 1000L;
    private static final int REMOTE_CACHE_MAX_ENTRIES = 64;
    /**
     * Threshold for the diagnostic log in buildMergedCursor. It only controls logging and never
     * shortens the work.
     */
    private static final long SLOW_LOCAL_PASS_MS = 150L;

    private static final String LABELS_PREFS = "playlist_labels";
    private static final String LABELS_KEY = "labels";
    /**
     * Upper bound on stored playlist labels; putPlaylistLabel drops the oldest entries beyond it.
     */
    private static final int LABELS_MAX = 50;

    /**
     * The third constructor argument true puts the map in access order, so each get moves a key to
     * the end. Together with removeEldestEntry this evicts the least recently used query once a
     * 65th key is inserted. A get therefore changes the map's structure, which is why the callers
     * also lock the map around their compound get, check and remove steps.
     */
    private static final Map<String, RemoteCacheEntry> remoteCache =
            Collections.synchronizedMap(new LinkedHashMap<String, RemoteCacheEntry>(
                    REMOTE_CACHE_MAX_ENTRIES + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, RemoteCacheEntry> eldest) {
                    return size() > REMOTE_CACHE_MAX_ENTRIES;
                }
            });

    /**
     * Registers the authority and mode with the base class before any query, insert or delete
     * reaches it.
     */
    public TangerangComparativeRefersGeographicalMountains() {
        setupSuggestions(AUTHORITY, MODE);
    }

    /**
     * Integer.MAX_VALUE limits mean the row-count checks below never stop a loop in practice, so
     * every matching row is returned.
     */
    static final int MAX_ROWS = Integer.MAX_VALUE;
    static final int MAX_RECENTS_EMPTY = Integer.MAX_VALUE;
    static final int MAX_RECENTS_TYPING = Integer.MAX_VALUE;
    /**
     * Guards every read-modify-write of the label preferences within this process, so two
     * concurrent puts cannot lose each other's entry.
     */
    private static final Object LABELS_LOCK = new Object();

    /** Suppresses locale default suggestions; recents still query. */
    private static volatile boolean sSuppressDefaults = false;

    /**
     * Only the popular rows read this flag; recents and remote rows are unaffected.
     */
    public static void setSuppressDefaults(boolean suppress) {
        sSuppressDefaults = suppress;
    }

    /**
     * Has a side effect: an expired entry is removed from the cache during the check.
     */
    static boolean hasCachedRemote(String query) {
        return getCachedRemote(query) != null;
    }

    /** Trims and collapses whitespace. */
    @NonNull
    public static String normalizeQuery(String query) {
        // Example: "  a \t b  " becomes "a b". A null query becomes "", which every caller treats
        // as an empty query.
        if (query == null) return "";
        try {
            return query.trim().replaceAll("\\s+", " ");
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return query.trim();
        }
    }

    /** Stable cache key: lowercase for suggest lookups. */
    @NonNull
    static String foldQuery(String query) {
        try {
            // Uses the default locale, unlike searchFold, so the same text can fold differently on
            // devices with different locales.
            return normalizeQuery(query).toLowerCase(Locale.getDefault());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return normalizeQuery(query);
        }
    }

    /**
     * Stores a copy of the list, so later changes to the caller's list do not reach the cache. An
     * empty key or a null list is ignored.
     */
    static void putCachedRemote(String query, List<String> suggestions) {
        try {
            String key = foldQuery(query);
            if (key.isEmpty() || suggestions == null) return;
            synchronized (remoteCache) {
                remoteCache.put(key, new RemoteCacheEntry(new ArrayList<>(suggestions), System.currentTimeMillis()));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Returns null both for a miss and for an expired entry. The stored list itself is returned,
     * not a copy, so callers must only read it.
     */
    private static List<String> getCachedRemote(String query) {
        try {
            String key = foldQuery(query);
            synchronized (remoteCache) {
                RemoteCacheEntry entry = remoteCache.get(key);
                if (entry == null) return null;
                if (System.currentTimeMillis() - entry.timestampMs > REMOTE_CACHE_TTL_MS) {
                    remoteCache.remove(key);
                    return null;
                }
                return entry.suggestions;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // In limited mode, only the base provider's own recents cursor is returned, without
        // popular, remote or label handling.
        if (LimitedModeGate.isLimited()) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        try {
            return buildMergedCursor(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Diagnostics.w(
                    "Suggestions: build failed " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            try {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (Exception e2) {
                Logger.printStackTrace(e2);
                return new MatrixCursor(UNIFIED_COLUMNS);
            }
        }
    }

    private Cursor buildMergedCursor(@NonNull Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        long t0 = SystemClock.elapsedRealtime();
        // The typed text arrives as the first selection argument; a missing argument normalizes to
        // "".
        String query = normalizeQuery((selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : null);
        boolean emptyQuery = query == null || query.isEmpty();

        // When a query is typed, an empty string is passed instead. The base provider then returns
        // all recents, and wrapRecentsCursor applies its own folded substring match.
        Cursor recents = super.query(uri, projection, selection,
                ((selectionArgs != null) && (selectionArgs.length > 0)) ? new String[]{""} : selectionArgs,
                sortOrder);
        // Shared between recents and remote so that remote suggestions already shown as recents
        // are skipped. Popular rows are not added to it.
        Set<String> seen = new HashSet<>();
        int remoteMax = emptyQuery ? MAX_ROWS : MAX_ROWS;
        MatrixCursor recentRows;
        MatrixCursor popularRows;
        MatrixCursor remoteRows;
        // The finally block closes the base cursor even if building any part throws. All rows have
        // already been copied into MatrixCursors by then.
        try {
            // Substring match on folded text, not only prefix.
            recentRows = wrapRecentsCursor(recents, query,
                    emptyQuery ? MAX_RECENTS_EMPTY : MAX_RECENTS_TYPING, seen);
            popularRows = buildPopularCursor(query, MAX_ROWS);
            remoteRows = buildRemoteCursor(query, remoteMax, seen);
        } finally {
            if (recents != null) {
                try {
                    recents.close();
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
        }
        // Covers the base query and all three builds, so the log shows the full local cost.
        long elapsed = SystemClock.elapsedRealtime() - t0;
        if (elapsed > SLOW_LOCAL_PASS_MS) {
            Diagnostics.d("Suggestions slow: " + elapsed
                    + "ms rows=" + (popularRows.getCount() + recentRows.getCount() + remoteRows.getCount()));
        }
        // Display order is popular, then recents, then remote. Popular rows appear only for an
        // empty query and remote rows only for a typed one.
        return new MergeCursor(new Cursor[]{popularRows, recentRows, remoteRows});
    }

    private MatrixCursor buildPopularCursor(String query, int maxRows) {
        MatrixCursor cursor = new MatrixCursor(UNIFIED_COLUMNS);
        boolean emptyQuery = query == null || query.isEmpty();
        // Popular terms are defaults for an empty box only, and they can be turned off through
        // setSuppressDefaults.
        if (!emptyQuery || maxRows <= 0 || sSuppressDefaults) {
            return cursor;
        }
        // The country code is lowercased with Locale.ENGLISH before it is compared with the
        // resource string, so the comparison does not depend on the device locale.
        String locale = Locale.getDefault().getCountry();
        String[] popular;
        // A matching region yields six rows, three regional terms followed by the three defaults;
        // any other region yields just the three defaults.
        if (locale != null && locale.toLowerCase(Locale.ENGLISH)
                .equals(StringResolver.get(getContext(), R.string.popular_region_country))) {
            popular = new String[]{
                    StringResolver.get(getContext(), R.string.popular_region_1),
                    StringResolver.get(getContext(), R.string.popular_region_2),
                    StringResolver.get(getContext(), R.string.popular_region_3),
                    StringResolver.get(getContext(), R.string.popular_default_1),
                    StringResolver.get(getContext(), R.string.popular_default_2),
                    StringResolver.get(getContext(), R.string.popular_default_3)
            };
        } else {
            popular = new String[]{
                    StringResolver.get(getContext(), R.string.popular_default_1),
                    StringResolver.get(getContext(), R.string.popular_default_2),
                    StringResolver.get(getContext(), R.string.popular_default_3)
            };
        }
        // Row ids are the positions 0 to 5, which stay clear of the recent ids offset by 1000.
        for (int i = 0; i < popular.length && i < maxRows; i++) {
            cursor.addRow(new Object[]{i, popular[i], popular[i], Intent.ACTION_SEARCH,
                    SOURCE_POPULAR});
        }
        return cursor;
    }

    private MatrixCursor buildRemoteCursor(String query, int maxRows, Set<String> seen) {
        MatrixCursor cursor = new MatrixCursor(UNIFIED_COLUMNS);
        // Remote rows apply only to a typed query, and only when a fresh cache entry exists;
        // nothing is fetched here.
        if (query == null || query.isEmpty() || maxRows <= 0) {
            return cursor;
        }
        List<String> remote = getCachedRemote(query);
        if (remote == null) {
            return cursor;
        }
        // Ids count down from Integer.MAX_VALUE (the first row gets MAX_VALUE, the second
        // MAX_VALUE - 1) to stay clear of the popular and recent ids.
        int id = Integer.MAX_VALUE;
        for (String text : remote) {
            String key = foldQuery(text);
            // Skips blank texts and anything already shown as a recent. The add also drops repeats
            // within the remote list itself.
            if (key.isEmpty() || seen.contains(key)) continue;
            seen.add(key);
            cursor.addRow(new Object[]{id--, text, text, Intent.ACTION_SEARCH, SOURCE_REMOTE});
            if (cursor.getCount() >= maxRows) {
                break;
            }
        }
        return cursor;
    }

    /** Lowercases and strips diacritics for accent-safe contains checks. */
    static String searchFold(String text) {
        try {
            // Lowercases with Locale.ROOT so the result does not vary with the device locale. If
            // stripping throws, it falls back to the locale-dependent foldQuery.
            return TrackListAdapter.stripDiacritics(normalizeQuery(text).toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return foldQuery(text);
        }
    }

    /**
     * The needle must already be folded by searchFold; only the haystack is folded here. An empty
     * needle matches everything, including a null haystack.
     */
    static boolean containsLoose(String haystack, String needleFolded) {
        if (needleFolded.isEmpty()) return true;
        if (haystack == null || haystack.isEmpty()) return false;
        return searchFold(haystack).contains(needleFolded);
    }

    private MatrixCursor wrapRecentsCursor(Cursor recents, String query, int maxRows, Set<String> seen) {
        MatrixCursor cursor = new MatrixCursor(UNIFIED_COLUMNS);
        if (recents == null || maxRows <= 0) {
            return cursor;
        }
        // getColumnIndex returns -1 for a missing column, and each read below falls back when that
        // happens.
        int idIdx = recents.getColumnIndex(BaseColumns._ID);
        int text1Idx = recents.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int queryIdx = recents.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        // searchFold("") gives "", which turns off the substring filter, so an empty query keeps
        // every recent.
        String loose = searchFold(query);
        try {
            Map<String, String> labels = readLabelsSnapshot(getContext());
            if (recents.moveToFirst()) {
                int count = 0;
                do {
                    // Without an _ID column, the running row count serves as the id.
                    long id = idIdx >= 0 ? recents.getLong(idIdx) : count;
                    count++;
                    String text = text1Idx >= 0 ? recents.getString(text1Idx) : "";
                    // The stored query column is used both for the label lookup and as the text
                    // the row submits. It falls back to the display text.
                    String email = queryIdx >= 0 ? recents.getString(queryIdx) : text;
                    String rawText = text == null ? "" : text;
                    String rawEmail = email;
                    String label = null;
                    // Tries the normalized key directly first. It then scans for a stored key that
                    // matches once dotless ı is folded, because lowercasing with Locale.ROOT never
                    // produces that letter.
                    if (rawEmail != null && !labels.isEmpty()) {
                        String lookupKey = labelKey(rawEmail);
                        label = labels.get(lookupKey);
                        if (label == null) {
                            for (Map.Entry<String, String> entry : labels.entrySet()) {
                                if (keyMatches(entry.getKey(), lookupKey)) {
                                    label = entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                    // A labelled recent shows the playlist title but still submits its stored
                    // query.
                    int sourceType = label != null ? SOURCE_RECENT_PLAYLIST : SOURCE_RECENT;
                    String displayText = label != null ? label : rawText;
                    String key = foldQuery(displayText);
                    // Duplicates are judged by the displayed text, so two recents that show the
                    // same label collapse into one row.
                    if (key.isEmpty() || seen.contains(key)) {
                        continue;
                    }
                    // The filter matches either the label shown or the underlying stored query.
                    // For example, typing "mix" finds a recent labelled "Morning Mix" whatever its
                    // stored query is.
                    if (loose != null && !loose.isEmpty()) {
                        boolean match = containsLoose(displayText, loose)
                                || containsLoose(rawEmail, loose);
                        if (!match) {
                            continue;
                        }
                    }
                    // Marked as seen only after passing the filter, so a filtered-out recent does
                    // not hide a matching remote suggestion.
                    seen.add(key);
                    // Example: a recent with _ID 5 gets display id 1005, which keeps it off the
                    // popular ids 0 to 5.
                    long displayId = id + 1000L;
                    cursor.addRow(new Object[]{displayId, displayText, rawEmail,
                            Intent.ACTION_SEARCH, sourceType});
                    if (cursor.getCount() >= maxRows) {
                        break;
                    }
                } while (recents.moveToNext());
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return cursor;
    }

    // Normalized key for playlist label lookup.
    private static String labelKey(String url) {
        // Keys are stored in this form, so every lookup and removal must pass its url through here
        // first.
        return url.toLowerCase(Locale.ROOT).trim();
    }

    // Also matches stored keys once dotless ı is folded to i.
    private static boolean keyMatches(String stored, String lookupKey) {
        if (stored == null) return false;
        if (stored.equals(lookupKey)) return true;
        // Only the stored side is folded, and the lookup key is expected to be normalized already.
        return stored.replace('ı', 'i').equals(lookupKey);
    }

    public static void putPlaylistLabel(Context context, String url, String title) {
        // Blank urls or titles are ignored rather than stored.
        if (context == null || url == null || url.isEmpty() || title == null || title.isEmpty()) return;
        String key = labelKey(url);
        synchronized (LABELS_LOCK) {
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(LABELS_PREFS, Context.MODE_PRIVATE);
                JSONArray list = readLabels(prefs);
                // Walks backwards so that removing an item does not shift indexes not yet visited.
                // This removal keeps one entry per key.
                for (int i = list.length() - 1; i >= 0; i--) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    if (keyMatches(item.optString("url"), key)) list.remove(i);
                }
                JSONObject entry = new JSONObject();
                entry.put("url", key);
                entry.put("label", title);
                // The newest entry goes last, so trimming from index 0 drops the oldest entries
                // first. For example, with 50 stored entries plus a new one, the first entry is
                // removed.
                list.put(entry);
                while (list.length() > LABELS_MAX) {
                    list.remove(0);
                }
                // apply writes to disk asynchronously, but later reads in this process see the new
                // value at once.
                prefs.edit().putString(LABELS_KEY, list.toString()).apply();
                try {
                    Diagnostics.d("PlaylistLabel: stored size=" + list.length());
                } catch (Exception e) {
                    Diagnostics.d("PlaylistLabel: stored");
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    }

    public static void removePlaylistLabel(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return;
        String key = labelKey(url);
        synchronized (LABELS_LOCK) {
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(LABELS_PREFS, Context.MODE_PRIVATE);
                JSONArray list = readLabels(prefs);
                boolean changed = false;
                for (int i = list.length() - 1; i >= 0; i--) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    if (keyMatches(item.optString("url"), key)) {
                        list.remove(i);
                        changed = true;
                    }
                }
                // Skips the write when nothing matched.
                if (changed) {
                    prefs.edit().putString(LABELS_KEY, list.toString()).apply();
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    }

    public static String getPlaylistLabel(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return null;
        String key = labelKey(url);
        synchronized (LABELS_LOCK) {
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(LABELS_PREFS, Context.MODE_PRIVATE);
                JSONArray list = readLabels(prefs);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    if (keyMatches(item.optString("url"), key)) {
                        // optString with a null fallback returns null for a missing label, and
                        // empty labels are skipped. The first non-empty match wins.
                        String label = item.optString("label", null);
                        if (label != null && !label.isEmpty()) return label;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        return null;
    }

    private static JSONArray readLabels(SharedPreferences prefs) {
        try {
            // Missing or unparsable data reads as an empty list. The next put then replaces the
            // stored value with only the new entry.
            String raw = prefs.getString(LABELS_KEY, "[]");
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Copies the labels into a map once per suggestion query, so the loop over recents does no
     * preference reads.
     */
    private static Map<String, String> readLabelsSnapshot(Context context) {
        Map<String, String> labels = new LinkedHashMap<>();
        if (context == null) return labels;
        synchronized (LABELS_LOCK) {
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(LABELS_PREFS, Context.MODE_PRIVATE);
                JSONArray list = readLabels(prefs);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    String key = item.optString("url");
                    String label = item.optString("label", null);
                    if (key.isEmpty() || label == null || label.isEmpty()) continue;
                    // For duplicate keys, the entry appearing first in the array is kept.
                    if (!labels.containsKey(key)) {
                        labels.put(key, label);
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        return labels;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        try {
            // Removal of recent queries is done by the base provider; this override only logs the
            // count. It returns 0 if the delete throws.
            int deleted = super.delete(uri, selection, selectionArgs);
            try {
                Diagnostics.i(
                        "Recent suggestion deleted: count=" + deleted);
            } catch (Exception e) {
                Diagnostics.i("Recent suggestion deleted");
            }
            return deleted;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Immutable pair of a suggestion list and the wall-clock time it was stored. getCachedRemote
     * compares that time with REMOTE_CACHE_TTL_MS.
     */
    private static final class RemoteCacheEntry {
        final List<String> suggestions;
        final long timestampMs;

        RemoteCacheEntry(List<String> suggestions, long timestampMs) {
            this.suggestions = suggestions;
            this.timestampMs = timestampMs;
        }
    }
}
