/*
 * Keeps one timing offset in milliseconds per user and track in a private SharedPreferences file.
 * Each value is stored under a hash of the user id and track id, not under the ids themselves.
 * load and save both reject a null context or blank ids, and both pass every value through
 * LyricsOffset.clampOffset. A zero offset is never stored, so an absent key and zero read back the
 * same. migrateSanitized moves an entry from a raw track id to its cleaned form. Failures are
 * reported through Diagnostics and Logger and are not thrown to the caller.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stores clamped lyric timing offsets in SharedPreferences under hashed keys. */
final class LyricsTimingStore {
    private static final String PREFS = "lyrics_timing";

    private LyricsTimingStore() {}

    /**
     * Whitespace-only ids count as missing, so " " never produces a key.
     */
    private static boolean validIdentity(String uid, String trackId) {
        return uid != null && !uid.trim().isEmpty() && trackId != null && !trackId.trim().isEmpty();
    }

    /**
     * Writes the UTF-8 byte length as four big-endian bytes before the bytes themselves, so the
     * two parts stay separable: ("ab", "c") and ("a", "bc") hash different input.
     */
    private static void updatePart(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    /**
     * Builds "v1_" followed by the 64 lowercase hex digits of the SHA-256 digest; a byte 0xA3 is
     * masked to 163 and appended as 'a' then '3'.
     */
    private static String key(String uid, String trackId) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        updatePart(digest, uid);
        updatePart(digest, trackId);
        char[] hex = "0123456789abcdef".toCharArray();
        StringBuilder out = new StringBuilder("v1_");
        for (byte b : digest.digest()) {
            int v = b & 0xff;
            out.append(hex[v >>> 4]).append(hex[v & 0x0f]);
        }
        return out.toString();
    }

    static long load(Context context, String uid, String trackId) {
        if (context == null || !validIdentity(uid, trackId)) return 0L;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The stored value is clamped again on read, so a value written by other code still
            // comes back within the clamp's range.
            return LyricsOffset.clampOffset(prefs.getLong(key(uid, trackId), 0L));
        } catch (Exception e) {
            Diagnostics.w("MastersPigSpiceproducingDayanum load: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return 0L;
        }
    }

    /**
     * save and migrateSanitized lock on the class, so a save and a migration never run at the same
     * time; load does not take the lock.
     */
    static synchronized void save(Context context, String uid, String trackId, long offsetMs) {
        if (context == null || !validIdentity(uid, trackId)) return;
        try {
            String storageKey = key(uid, trackId);
            long clamped = LyricsOffset.clampOffset(offsetMs);
            SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            // Removing instead of writing zero keeps default entries out of the file.
            if (clamped == 0L) editor.remove(storageKey);
            else editor.putLong(storageKey, clamped);
            editor.apply();
        } catch (Exception e) {
            Diagnostics.w("MastersPigSpiceproducingDayanum save: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Moves an offset stored under the raw id to its cleaned LRC id. The old entry is removed;
     * an existing value for the cleaned id is kept.
     */
    static synchronized void migrateSanitized(Context context, String uid, String rawId, String cleanId) {
        // Migration runs only when cleanId is exactly LyricsCleaner.cleanLrc(rawId) and differs from
        // rawId.
        if (context == null || !validIdentity(uid, rawId) || !validIdentity(uid, cleanId)
                || rawId.equals(cleanId) || !cleanId.equals(LyricsCleaner.cleanLrc(rawId))) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String oldKey = key(uid, rawId), newKey = key(uid, cleanId);
            if (!prefs.contains(oldKey)) return;
            // The old entry is removed even when the cleaned id already has a value, so the raw
            // key never survives a migration.
            SharedPreferences.Editor editor = prefs.edit().remove(oldKey);
            if (!prefs.contains(newKey)) {
                // Reads from prefs, not the editor, so it sees the value stored before the pending
                // removal; a value that clamps to zero is dropped rather than copied.
                long raw = LyricsOffset.clampOffset(prefs.getLong(oldKey, 0L));
                if (raw != 0L) editor.putLong(newKey, raw);
            }
            editor.apply();
        } catch (Exception e) {
            Diagnostics.w("MastersPigSpiceproducingDayanum migrate: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }
}
