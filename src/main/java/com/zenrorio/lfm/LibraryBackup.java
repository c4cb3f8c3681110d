/*
 * Builds a JSON snapshot of the library from DatabaseHelper playlists and MediaLibrary tracks,
 * writes it through the content resolver, reads it back and replays it into the database.
 * createBackup then writeToUri make the export path, while readFromUri feeds its parsed object to
 * importBackup and getDownloadsToRestore on the import path. No state is kept between calls: each
 * method queries the database or media library afresh.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Library backups as JSON (format_version 3): every playlist with its tracks, and the downloaded
 * tracks (those whose video id is not a plain MediaStore number). Used by the settings export and
 * import rows (SettingsDialogFragment) and by the scheduled backup (ScheduledBackup,
 * ScheduledBackupWorker, which also call it BackupBuilder and JsonFileWriter).
 */
final class LibraryBackup {

    /**
     * Stored in every backup under format_version, but importBackup never checks it and accepts
     * both object tracks and bare id strings.
     */
    static final int FORMAT_VERSION = 3;

    /**
     * Only static helpers, so no instances are made.
     */
    private LibraryBackup() {
    }

    static JSONObject createBackup(Context ctx) throws JSONException {
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        JSONObject backup = new JSONObject();
        backup.put("format_version", FORMAT_VERSION);
        backup.put("created_ms", System.currentTimeMillis());

        JSONArray playlists = new JSONArray();
        for (Playlist p : db.getPlaylists()) {
            JSONArray tracks = new JSONArray();
            for (LocalTrack t : db.getPlaylistTracks(p.getId())) {
                // Every listed track therefore has a video_id; a null title leaves the title key
                // out, as JSONObject.put with null removes the mapping.
                if (t == null || t.videoId == null) continue;
                tracks.put(new JSONObject().put("video_id", t.videoId).put("title", t.title));
            }
            playlists.put(new JSONObject().put("name", p.getName()).put("tracks", tracks));
        }
        backup.put("playlists", playlists);

        JSONArray downloads = new JSONArray();
        for (LocalTrack t : MediaLibrary.getInstance().getTracks(ctx)) {
            // Tracks whose id parses as a number are MediaStore items and are skipped, so "42" is
            // left out while "a4b" is kept.
            if (t == null || !isDownloadId(t.videoId)) continue;
            downloads.put(new JSONObject().put("video_id", t.videoId).put("title", t.title));
        }
        backup.put("downloads", downloads);
        return backup;
    }

    /**
     * Defaults to pretty output with two-space indentation.
     */
    static boolean writeToUri(Context ctx, Uri uri, JSONObject json) {
        return writeToUri(ctx, uri, json, true);
    }

    /** Writes the JSON as UTF-8, indented when pretty; false when nothing complete was written. */
    static boolean writeToUri(Context ctx, Uri uri, JSONObject json, boolean pretty) {
        // Mode "wt" truncates an existing file, so a shorter backup leaves no tail of older
        // content behind.
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) return false;
            out.write((pretty ? json.toString(2) : json.toString()).getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (Exception e) {
            // The detailed message is built in its own try, so a failure while composing it still
            // leaves a plain log line.
            try { Diagnostics.w("Backup: write failed uri=" + uri + " - " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("Backup: write failed"); }
            Logger.printStackTrace(e);
            return false;
        }
    }

    /** Reads a backup, plain or gzip-compressed. */
    static JSONObject readFromUri(Context ctx, Uri uri) throws Exception {
        byte[] data;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // A null stream is turned into FileNotFoundException, so callers handle one failure
            // path.
            if (in == null) throw new java.io.FileNotFoundException(String.valueOf(uri));
            data = readAll(in);
        }
        // The two bytes are gzip's header magic, masked to compare as unsigned; plain JSON
        // starting with '{' never matches, so it is parsed as read.
        if (data.length >= 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
                data = readAll(gz);
            }
        }
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Creates the backup's playlists. A playlist whose name already exists is left as it is.
     * Returns {playlists created, tracks added, downloads listed in the backup}.
     */
    static int[] importBackup(Context ctx, JSONObject backup) {
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        int playlistCount = 0;
        int trackCount = 0;
        JSONArray playlists = backup.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject p = playlists.optJSONObject(i);
            if (p == null) continue;
            // A missing or empty name skips the whole playlist along with its tracks.
            String name = p.optString("name", "");
            if (name.isEmpty()) continue;
            List<String> ids = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            JSONArray tracks = p.optJSONArray("tracks");
            for (int j = 0; tracks != null && j < tracks.length(); j++) {
                // When an element is not an object it is read as a string, so ["a","b"] gives ids
                // a and b with null titles.
                JSONObject t = tracks.optJSONObject(j);
                // Older backups list bare video ids.
                String id = t != null ? t.optString("video_id", null) : tracks.optString(j, null);
                if (id == null || id.isEmpty()) continue;
                ids.add(id);
                titles.add(t != null ? t.optString("title", null) : null);
            }
            // titles stays index-aligned with ids; a negative id counts neither the playlist nor
            // its tracks.
            long pid = db.createPlaylistWithTracks(name, ids, titles, 0);
            if (pid >= 0) {
                playlistCount++;
                trackCount += ids.size();
            }
        }
        JSONArray downloads = backup.optJSONArray("downloads");
        // The third count is every download entry in the backup, not just the missing ones that
        // getDownloadsToRestore returns.
        return new int[] {playlistCount, trackCount, downloads != null ? downloads.length() : 0};
    }

    /** The backup's downloads that are not on the device now, each as {video_id, title}. */
    static ArrayList<JSONObject> getDownloadsToRestore(Context ctx, JSONObject backup) {
        ArrayList<JSONObject> out = new ArrayList<>();
        JSONArray downloads = backup.optJSONArray("downloads");
        if (downloads == null || downloads.length() == 0) return out;
        // Every id now on the device is collected, MediaStore numbers included, and any match
        // hides that backup entry.
        Set<String> present = new HashSet<>();
        for (LocalTrack t : MediaLibrary.getInstance().getTracks(ctx)) {
            if (t != null && t.videoId != null) present.add(t.videoId);
        }
        for (int i = 0; i < downloads.length(); i++) {
            JSONObject d = downloads.optJSONObject(i);
            if (d == null) continue;
            String id = d.optString("video_id", "");
            if (!id.isEmpty() && !present.contains(id)) out.add(d);
        }
        return out;
    }

    /** Downloaded tracks carry a video-site id; MediaStore tracks a plain number. */
    private static boolean isDownloadId(String videoId) {
        if (videoId == null || videoId.isEmpty()) return false;
        try {
            // Any value Long accepts counts as MediaStore, so "42", "-7" and "0042" give false,
            // while "4a2" gives true.
            Long.parseLong(videoId);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until end of stream; the stream is left open, since callers close
        // it in their own try blocks.
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
