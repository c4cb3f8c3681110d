/*
 * Turns a playlist into a compact byte array with a checksum, for sharing, and parses such arrays
 * back. Two encoders build a body: encodeImpl writes a v3 snapshot of track ids and optional
 * titles, and encodeSynced writes a v4 descriptor of a remote playlist id with an optional custom
 * order. Each encoder gzips the body only when that makes it smaller, prefixes magic, version and
 * flags, and appends a big-endian CRC32 through appendCrc. decode checks length, magic, version
 * and CRC in that order, then hands off by version to decodeBodyV3 or decodeBodyV4. Those walk the
 * body with a bounds-checked cursor and reject leftover bytes. Eleven-character ids are packed
 * into 8 bytes through URL-safe Base64 only when every id comes back unchanged.
 */
package com.zenrorio.lfm;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Playlist share codec.
 *
 * <pre>
 * +0   3 bytes  magic "MYT"
 * +3   1 byte   version (0x03 snapshot, 0x04 synced)
 * +4   1 byte   flags
 * +5   ...      body (optionally gzipped)
 * </pre>
 *
 * <p>Version 0x03: snapshot of a user playlist. Body layout:
 * uint16 nameUtf8Len | nameUtf8 | uint16 trackCount | repeat [uint8 idLen | id, or 8-byte packed id | optional uint8 titleLen | title]
 * flags bit0 = GZIP, bit1 = titles, bit2 = IDs are compact YouTube 11-char ids packed as 8 bytes/id.</p>
 *
 * <p>Version 0x04: synced playlist descriptor. Body layout:
 * uint16 nameUtf8Len | nameUtf8 | uint8 ytIdLen | ytId | uint8 sortMode |
 * if sortMode==0 and bytes remain: uint16 idCount | idCount × 8-byte packed YouTube ids. No titles.
 * flags bit0 = GZIP.</p>
 *
 * <p>All integers big-endian. CRC32 covers everything before the 4-byte tail.</p>
 */
public final class PlaylistShareCodec {

    /**
     * decode compares these bytes one by one at offsets 0 onward. Version sits at offset
     * MAGIC.length and flags one byte later, so a different length would shift every header
     * offset.
     */
    public static final byte[] MAGIC = new byte[] { 0x4d, 0x59, 0x54 };
    /**
     * Holds the same value as VERSION_V4. The encoders write VERSION_V3 or VERSION_V4 directly.
     */
    public static final byte VERSION = 0x04;
    public static final byte VERSION_V3 = 0x03;
    public static final byte VERSION_V4 = 0x04;

    /**
     * Flag bits are ORed into the single flags byte. decodeBodyV4 reads only FLAG_GZIP.
     */
    public static final int FLAG_GZIP = 0x01;
    public static final int FLAG_HAS_TITLES = 0x02;
    public static final int FLAG_COMPACT_IDS = 0x04;

    /**
     * Each limit matches the width of its length prefix: names and track counts use uint16 (max
     * 65535), ids and titles a single unsigned byte (max 255).
     */
    public static final int MAX_NAME_BYTES = 65535;
    public static final int MAX_TITLE_BYTES = 255;
    public static final int MAX_ID_BYTES = 255;
    public static final int MAX_TRACK_COUNT = 65535;

    /**
     * 3 + 10 = 13 bytes. Magic, version and flags (5) plus the CRC (4) make 9, so at least 4 body
     * bytes must be present before any parsing starts.
     */
    public static final int MIN_ENCODED_LENGTH = MAGIC.length + 10;

    /** Upper bound on decompressed payload bytes — refuse anything larger. */
    private static final int MAX_DECOMPRESSED_BYTES = 33619459;

    /**
     * OVERSIZED is raised only by the encoders. The decode path raises TOO_SHORT, BAD_MAGIC,
     * BAD_VERSION, BAD_CRC or MALFORMED, and a decompression overflow also surfaces as MALFORMED.
     */
    public enum FailReason {
        TOO_SHORT,
        BAD_MAGIC,
        BAD_VERSION,
        BAD_CRC,
        MALFORMED,
        OVERSIZED,
    }

    /**
     * Set by which DecodedPlaylist constructor runs and tied to the version byte: v3 gives
     * SNAPSHOT, v4 gives SYNCED.
     */
    public enum ShareType { SNAPSHOT, SYNCED }

    /**
     * Holds either snapshot or synced fields. Fields of the other kind are null, or -1 for
     * sortMode, so callers should branch on type before reading them.
     */
    public static class DecodedPlaylist {
        public final int version;
        public final ShareType type;
        public final String name;
        /** Snapshot-only — null on SYNCED. */
        public final List<String> trackIds;
        /** Snapshot-only — null on SYNCED; entries are null when FLAG_HAS_TITLES is absent. */
        public final List<String> trackTitles;
        /** Synced-only — null on SNAPSHOT. */
        public final String ytPlaylistId;
        /** Synced-only — -1 on SNAPSHOT. */
        public final int sortMode;
        /** Synced-only — populated when sortMode==0 and ids follow, null otherwise. Always YT IDs. */
        public final List<String> customSortIds;

        /**
         * Used only by decodeBodyV3. trackIds and trackTitles always have equal length, with one
         * title slot per id.
         */
        DecodedPlaylist(int version, String name, List<String> trackIds, List<String> trackTitles) {
            this.version = version;
            this.type = ShareType.SNAPSHOT;
            this.name = name;
            this.trackIds = trackIds;
            this.trackTitles = trackTitles;
            this.ytPlaylistId = null;
            this.sortMode = -1;
            this.customSortIds = null;
        }

        /**
         * Used only by decodeBodyV4. sortMode is the raw unsigned byte, 0 to 255.
         */
        DecodedPlaylist(int version, String name, String ytPlaylistId,
                int sortMode, List<String> customSortIds) {
            this.version = version;
            this.type = ShareType.SYNCED;
            this.name = name;
            this.trackIds = null;
            this.trackTitles = null;
            this.ytPlaylistId = ytPlaylistId;
            this.sortMode = sortMode;
            this.customSortIds = customSortIds;
        }
    }

    /**
     * The reason field lets callers branch on the failure kind without parsing the message text.
     */
    public static class CodecException extends Exception {
        public final FailReason reason;
        CodecException(FailReason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    private PlaylistShareCodec() {
    }

    /** Encode a v3 snapshot payload. */
    public static byte[] encode(String name, List<String> ytVideoIds) throws CodecException {
        // Passing null titles makes encodeImpl leave FLAG_HAS_TITLES unset.
        return encodeImpl(name, ytVideoIds, null);
    }

    /** Encode a v3 snapshot payload WITH per-track titles. */
    public static byte[] encodeWithTitles(String name, List<String> ytVideoIds, List<String> titles)
            throws CodecException {
        // An empty titles list behaves like encode. A list shorter than the ids gives the
        // remaining tracks zero-length titles, which decode as null.
        return encodeImpl(name, ytVideoIds, titles);
    }

    /** Encode a v4 synced playlist descriptor. */
    public static byte[] encodeSynced(String name, String ytPlaylistId,
            int sortMode, List<String> customSortIds) throws CodecException {
        // decodeBodyV4 rejects a zero-length ytId as MALFORMED, so an empty one is refused here
        // before anything is written.
        if (ytPlaylistId == null || ytPlaylistId.isEmpty()) {
            throw new CodecException(FailReason.MALFORMED, "synced: empty ytPlaylistId");
        }
        // The limit counts UTF-8 bytes, not chars, because the wire prefix is a single byte count.
        byte[] ytIdBytes = ytPlaylistId.getBytes(StandardCharsets.UTF_8);
        if (ytIdBytes.length > MAX_ID_BYTES) {
            throw new CodecException(FailReason.OVERSIZED,
                    "synced: ytPlaylistId too long: " + ytIdBytes.length);
        }
        // A null name is written as zero length and decodes as an empty string, not null.
        byte[] nameBytes = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
        if (nameBytes.length > MAX_NAME_BYTES) {
            throw new CodecException(FailReason.OVERSIZED,
                    "synced: name too long: " + nameBytes.length);
        }

        // Ids follow only for sortMode 0 with a non-empty list. decodeBodyV4 reads ids only when
        // sortMode is 0 and bytes remain, so nothing else may follow the sort byte.
        boolean hasCustomSort = (sortMode == 0)
                && customSortIds != null && !customSortIds.isEmpty();
        if (hasCustomSort && customSortIds.size() > MAX_TRACK_COUNT) {
            throw new CodecException(FailReason.OVERSIZED,
                    "synced: too many sort ids: " + customSortIds.size());
        }
        // v4 has no length-prefixed id form, so one id that cannot be packed drops the whole
        // custom order.
        boolean compact = hasCustomSort && canPackAllAsYouTubeIds(customSortIds);
        if (hasCustomSort && !compact) {
            // Non-YT ids can't be packed; fall back to descriptor-only.
            try { Diagnostics.w(
                    "LaporanFishVolIntelligenceChildren: synced custom sort skipped \u2014 non-YT ids in list"); } catch (Exception ignored) {}
            // With the flag cleared only name, ytId and sort byte are written. The try around the
            // preceding call swallows any exception from it, so encoding continues.
            hasCustomSort = false;
        }

        // ByteArrayOutputStream.write(byte[]) is declared with IOException, which is why this
        // block needs a catch.
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        try {
            writeUint16BE(p, nameBytes.length);
            p.write(nameBytes);

            // ytPlaylistId length byte + bytes
            p.write(ytIdBytes.length & 0xFF);
            p.write(ytIdBytes);

            // Only the low 8 bits of sortMode reach the output.
            p.write(sortMode & 0xFF);

            if (hasCustomSort) {
                // The count matches the 8-byte ids that follow. For example, 3 ids add 2 + 24 = 26
                // bytes after the sort byte.
                writeUint16BE(p, customSortIds.size());
                for (String id : customSortIds) {
                    p.write(packYouTubeId(id));
                }
            }
        } catch (IOException e) {
            throw new CodecException(FailReason.MALFORMED, "synced encode buffer failed: " + e.getMessage());
        }
        byte[] payload = p.toByteArray();

        byte[] gz;
        try {
            gz = gzip(payload);
        } catch (IOException e) {
            throw new CodecException(FailReason.MALFORMED, "synced gzip failed: " + e.getMessage());
        }
        // gzip adds its own header and trailer, so short bodies often grow. The raw body is kept
        // unless compression strictly shrinks it, and FLAG_GZIP records which form was written.
        boolean useGzip = gz.length < payload.length;
        byte[] body = useGzip ? gz : payload;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(MAGIC);
            out.write(VERSION_V4);
            // v4 never sets the title or compact flags because its ids are always packed.
            out.write((useGzip ? FLAG_GZIP : 0) & 0xFF);
            out.write(body);
        } catch (IOException e) {
            throw new CodecException(FailReason.MALFORMED, "synced encode buffer failed: " + e.getMessage());
        }
        // The CRC covers magic, version, flags and body, which is everything written so far.
        return appendCrc(out.toByteArray());
    }

    private static byte[] encodeImpl(String name, List<String> ytVideoIds, List<String> titles)
            throws CodecException {
        String safeName = name == null ? "" : name;
        // Checks run before any bytes are built: a null or empty list fails as MALFORMED, and more
        // than 65535 ids fails as OVERSIZED.
        validateIds(ytVideoIds);
        byte[] nameBytes = safeName.getBytes(StandardCharsets.UTF_8);
        if (nameBytes.length > MAX_NAME_BYTES) {
            throw new CodecException(FailReason.OVERSIZED, "name too long: " + nameBytes.length);
        }
        // Decided once for the whole playlist. When set, every track gets a title length byte,
        // possibly 0.
        boolean hasTitles = titles != null && !titles.isEmpty();
        // A single id of the wrong length or character set, or one that does not round-trip,
        // switches every track to the length-prefixed form. A null id then fails in idAsBytes.
        boolean compactIds = canPackAllAsYouTubeIds(ytVideoIds);

        ByteArrayOutputStream p = new ByteArrayOutputStream();
        try {
            writeUint16BE(p, nameBytes.length);
            p.write(nameBytes);

            writeUint16BE(p, ytVideoIds.size());
            for (int i = 0; i < ytVideoIds.size(); i++) {
                String id = ytVideoIds.get(i);
                // A packed 11-char id takes 8 bytes against 1 + 11 = 12 in plain form, saving 4
                // bytes per track.
                if (compactIds) {
                    p.write(packYouTubeId(id));
                } else {
                    byte[] idBytes = idAsBytes(id);
                    p.write(idBytes.length & 0xFF);
                    p.write(idBytes);
                }
                if (hasTitles) {
                    // Missing or null titles become zero-length entries, which decodeBodyV3 turns
                    // into null. An empty-string title therefore also decodes as null.
                    String t = (i < titles.size()) ? titles.get(i) : null;
                    byte[] tBytes = t == null ? new byte[0] : t.getBytes(StandardCharsets.UTF_8);
                    if (tBytes.length > MAX_TITLE_BYTES) {
                        // Titles over 255 UTF-8 bytes are cut at a character boundary instead of
                        // being rejected, unlike names and ids.
                        tBytes = truncateUtf8(tBytes, MAX_TITLE_BYTES);
                    }
                    p.write(tBytes.length & 0xFF);
                    p.write(tBytes);
                }
            }
        } catch (IOException e) {
            throw new CodecException(FailReason.MALFORMED, "encode buffer failed: " + e.getMessage());
        }
        byte[] payload = p.toByteArray();

        byte[] gz;
        try {
            gz = gzip(payload);
        } catch (IOException e) {
            throw new CodecException(FailReason.MALFORMED, "gzip failed: " + e.getMessage());
        }
        boolean useGzip = gz.length < payload.length;
        byte[] body = useGzip ? gz : payload;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(MAGIC);
            out.write(VERSION_V3);
            // These bits record exactly the choices made above, so decodeBodyV3 reads the body in
            // the same shape.
            int flags = 0;
            if (useGzip) flags |= FLAG_GZIP;
            if (hasTitles) flags |= FLAG_HAS_TITLES;
            if (compactIds) flags |= FLAG_COMPACT_IDS;
            out.write(flags & 0xFF);
            out.write(body);
        } catch (IOException e) {
            throw new CodecException(FailReason.MALFORMED, "encode buffer failed: " + e.getMessage());
        }
        return appendCrc(out.toByteArray());
    }

    public static DecodedPlaylist decode(byte[] data) throws CodecException {
        // The length check comes first, so the magic, version and CRC reads below stay in range.
        if (data == null || data.length < MIN_ENCODED_LENGTH) {
            throw new CodecException(FailReason.TOO_SHORT,
                    "data too short: " + (data == null ? -1 : data.length));
        }

        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                throw new CodecException(FailReason.BAD_MAGIC, "magic mismatch at byte " + i);
            }
        }

        int version = data[MAGIC.length] & 0xFF;
        // The version is checked before the CRC, so a corrupted version byte reports BAD_VERSION
        // rather than BAD_CRC.
        if (version != VERSION_V3 && version != VERSION_V4) {
            throw new CodecException(FailReason.BAD_VERSION, "unsupported version: " + version);
        }

        // The last 4 bytes are the stored CRC. The checksum is computed over everything before
        // them, header included.
        int crcOffset = data.length - 4;
        CRC32 crc = new CRC32();
        crc.update(data, 0, crcOffset);
        long expected = crc.getValue();
        // Read as a long so the unsigned 32-bit value compares directly with CRC32.getValue(),
        // which is also non-negative.
        long actual = readUint32BE(data, crcOffset);
        if (expected != actual) {
            throw new CodecException(FailReason.BAD_CRC, "crc mismatch");
        }

        // Body parsing starts only after the checksum matches.
        if (version == VERSION_V4) {
            return decodeBodyV4(data, crcOffset);
        } else {
            return decodeBodyV3(data, crcOffset);
        }
    }

    private static DecodedPlaylist decodeBodyV3(byte[] data, int crcOffset) throws CodecException {
        if (crcOffset < MAGIC.length + 2) {
            throw new CodecException(FailReason.MALFORMED, "header truncated");
        }
        // The flags byte follows the version. The body runs from offset 5 up to the CRC.
        int flags = data[MAGIC.length + 1] & 0xFF;
        boolean gzip = (flags & FLAG_GZIP) != 0;
        boolean hasTitles = (flags & FLAG_HAS_TITLES) != 0;
        boolean compactIds = (flags & FLAG_COMPACT_IDS) != 0;
        // The copy gives gunzip and the cursor a body indexed from 0.
        byte[] body = Arrays.copyOfRange(data, MAGIC.length + 2, crcOffset);
        if (gzip) {
            try {
                body = gunzip(body);
            } catch (IOException e) {
                throw new CodecException(FailReason.MALFORMED, "gunzip failed: " + e.getMessage());
            }
        }

        // p is the read cursor. Every read is preceded by a bounds check that throws MALFORMED
        // instead of letting an index exception escape.
        int p = 0;
        if (p + 2 > body.length) throw new CodecException(FailReason.MALFORMED, "missing name length");
        int nameLen = readUint16BE(body, p);
        p += 2;
        if (p + nameLen > body.length) throw new CodecException(FailReason.MALFORMED, "name overrun");
        String name = new String(body, p, nameLen, StandardCharsets.UTF_8);
        p += nameLen;

        if (p + 2 > body.length) throw new CodecException(FailReason.MALFORMED, "missing track count");
        // The count only bounds the loop. Each iteration rechecks the remaining bytes, so a large
        // count over a short body fails at the first overrun.
        int trackCount = readUint16BE(body, p);
        p += 2;

        List<String> ids = new ArrayList<>(trackCount);
        List<String> titles = new ArrayList<>(trackCount);
        for (int i = 0; i < trackCount; i++) {
            String id;
            // Compact mode reads fixed 8-byte slots with no length prefix, the size packYouTubeId
            // produces.
            if (compactIds) {
                if (p + YT_PACKED_LEN > body.length) throw new CodecException(FailReason.MALFORMED,
                        "compact id overrun at track " + i);
                id = unpackYouTubeId(Arrays.copyOfRange(body, p, p + YT_PACKED_LEN));
                p += YT_PACKED_LEN;
            } else {
                if (p + 1 > body.length) throw new CodecException(FailReason.MALFORMED,
                        "missing id length at track " + i);
                int idLen = body[p] & 0xFF;
                p += 1;
                // Zero-length ids are rejected, matching idAsBytes, which never writes one.
                if (idLen == 0 || p + idLen > body.length) throw new CodecException(FailReason.MALFORMED,
                        "id overrun at track " + i);
                id = new String(body, p, idLen, StandardCharsets.UTF_8);
                p += idLen;
            }
            ids.add(id);
            if (hasTitles) {
                if (p + 1 > body.length) throw new CodecException(FailReason.MALFORMED,
                        "missing title length at track " + i);
                int tLen = body[p] & 0xFF;
                p += 1;
                if (p + tLen > body.length) throw new CodecException(FailReason.MALFORMED,
                        "title overrun at track " + i);
                // A zero-length title becomes null, and a slot is still added, so titles stay
                // aligned with ids.
                String title = tLen > 0 ? new String(body, p, tLen, StandardCharsets.UTF_8) : null;
                p += tLen;
                titles.add(title);
            } else {
                titles.add(null);
            }
        }

        // The body must be consumed exactly. Leftover bytes mean the count or flags disagree with
        // the body.
        if (p != body.length) {
            throw new CodecException(FailReason.MALFORMED,
                    "trailing bytes: " + (body.length - p));
        }
        return new DecodedPlaylist(VERSION_V3, name, ids, titles);
    }

    private static DecodedPlaylist decodeBodyV4(byte[] data, int crcOffset) throws CodecException {
        if (crcOffset < MAGIC.length + 2) {
            throw new CodecException(FailReason.MALFORMED, "v4 header truncated");
        }
        // Only FLAG_GZIP is read here; other bits have no effect.
        int flags = data[MAGIC.length + 1] & 0xFF;
        boolean gzip = (flags & FLAG_GZIP) != 0;
        byte[] body = Arrays.copyOfRange(data, MAGIC.length + 2, crcOffset);
        if (gzip) {
            try {
                body = gunzip(body);
            } catch (IOException e) {
                throw new CodecException(FailReason.MALFORMED, "v4 gunzip failed: " + e.getMessage());
            }
        }

        int p = 0;
        if (p + 2 > body.length) throw new CodecException(FailReason.MALFORMED, "v4 missing name length");
        int nameLen = readUint16BE(body, p);
        p += 2;
        if (p + nameLen > body.length) throw new CodecException(FailReason.MALFORMED, "v4 name overrun");
        String name = new String(body, p, nameLen, StandardCharsets.UTF_8);
        p += nameLen;

        if (p + 1 > body.length) throw new CodecException(FailReason.MALFORMED, "v4 missing ytId length");
        int ytIdLen = body[p] & 0xFF;
        p += 1;
        // As with v3 ids, a zero-length playlist id is rejected; encodeSynced never writes one.
        if (ytIdLen == 0 || p + ytIdLen > body.length)
            throw new CodecException(FailReason.MALFORMED, "v4 ytId overrun");
        String ytPlaylistId = new String(body, p, ytIdLen, StandardCharsets.UTF_8);
        p += ytIdLen;

        if (p + 1 > body.length) throw new CodecException(FailReason.MALFORMED, "v4 missing sort mode");
        int sortMode = body[p] & 0xFF;
        p += 1;

        List<String> customSortIds = null;
        // Ids are read only for sort mode 0 with bytes remaining. Mode 0 with nothing after it
        // leaves customSortIds null, and a nonzero mode followed by extra bytes fails the trailing
        // check below.
        if (sortMode == 0 && p < body.length) {
            if (p + 2 > body.length) throw new CodecException(FailReason.MALFORMED, "v4 missing track count");
            int trackCount = readUint16BE(body, p);
            p += 2;
            // A count of 0 gives an empty list, not null.
            customSortIds = new ArrayList<>(trackCount);
            for (int i = 0; i < trackCount; i++) {
                if (p + YT_PACKED_LEN > body.length)
                    throw new CodecException(FailReason.MALFORMED, "v4 sort id overrun at " + i);
                customSortIds.add(unpackYouTubeId(Arrays.copyOfRange(body, p, p + YT_PACKED_LEN)));
                p += YT_PACKED_LEN;
            }
        }

        if (p != body.length) {
            throw new CodecException(FailReason.MALFORMED,
                    "v4 trailing bytes: " + (body.length - p));
        }
        return new DecodedPlaylist(VERSION_V4, name, ytPlaylistId, sortMode, customSortIds);
    }

    /**
     * Writes the CRC most significant byte first, matching readUint32BE in decode. For example,
     * 0x1A2B3C4D becomes the bytes 1A 2B 3C 4D.
     */
    private static byte[] appendCrc(byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(payload);
        long v = crc.getValue();
        byte[] out = new byte[payload.length + 4];
        System.arraycopy(payload, 0, out, 0, payload.length);
        out[payload.length] = (byte) ((v >>> 24) & 0xFF);
        out[payload.length + 1] = (byte) ((v >>> 16) & 0xFF);
        out[payload.length + 2] = (byte) ((v >>> 8) & 0xFF);
        out[payload.length + 3] = (byte) (v & 0xFF);
        return out;
    }

    /**
     * Called only from encodeImpl; v4 has no track list to check here.
     */
    private static void validateIds(List<String> ids) throws CodecException {
        if (ids == null || ids.isEmpty()) {
            throw new CodecException(FailReason.MALFORMED, "no tracks");
        }
        if (ids.size() > MAX_TRACK_COUNT) {
            throw new CodecException(FailReason.OVERSIZED, "too many tracks: " + ids.size());
        }
    }

    /**
     * Used for the length-prefixed form. Ids that are too long fail here as MALFORMED, not
     * OVERSIZED.
     */
    private static byte[] idAsBytes(String id) throws CodecException {
        if (id == null) throw new CodecException(FailReason.MALFORMED, "null id");
        byte[] b = id.getBytes(StandardCharsets.UTF_8);
        if (b.length == 0 || b.length > MAX_ID_BYTES) {
            throw new CodecException(FailReason.MALFORMED, "invalid id length: " + b.length);
        }
        return b;
    }

    /**
     * 11 Base64 chars carry 66 bits but 8 bytes hold only 64, which is why packing is checked by a
     * round trip.
     */
    private static final int YT_ID_LEN = 11;
    private static final int YT_PACKED_LEN = 8;

    /**
     * A null or empty list returns false, so v3 uses the length-prefixed form and v4 skips the
     * custom order.
     */
    private static boolean canPackAllAsYouTubeIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return false;
        for (String id : ids) {
            if (!isYouTubeIdRoundTripSafe(id)) return false;
        }
        return true;
    }

    /**
     * Shape alone is not enough: 11 × 6 = 66 bits go in and only 64 are kept, so the low 2 bits of
     * the last char are lost. Comparing the unpacked string with the original rejects any id that
     * changes, and any exception also counts as not packable.
     */
    private static boolean isYouTubeIdRoundTripSafe(String id) {
        if (!isYouTubeIdShape(id)) return false;
        try {
            byte[] packed = packYouTubeId(id);
            String back = unpackYouTubeId(packed);
            return id.equals(back);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts exactly 11 characters from the URL-safe Base64 alphabet, which excludes '=', '+' and
     * '/' before any decoding.
     */
    private static boolean isYouTubeIdShape(String id) {
        if (id == null || id.length() != YT_ID_LEN) return false;
        for (int i = 0; i < YT_ID_LEN; i++) {
            char c = id.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '-'
                    || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    private static byte[] packYouTubeId(String id) throws CodecException {
        // URL-safe Base64; the appended '=' pads the 11 chars to a full quantum of 8 bytes.
        try {
            // Appending '=' gives 12 chars, three 4-char groups that decode to 9 bytes. The single
            // pad removes 1, leaving 8.
            byte[] packed = Base64.decode(id + "=", Base64.URL_SAFE | Base64.NO_WRAP);
            // Guards the 8-byte size that callers rely on, for input that reaches here without the
            // shape check.
            if (packed == null || packed.length != YT_PACKED_LEN) {
                throw new CodecException(FailReason.MALFORMED,
                        "youtube-id pack length " + (packed == null ? -1 : packed.length) + " for " + id);
            }
            return packed;
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException(FailReason.MALFORMED, "youtube-id pack failed for " + id + ": " + e.getMessage());
        }
    }

    private static String unpackYouTubeId(byte[] packed) throws CodecException {
        if (packed == null || packed.length != YT_PACKED_LEN) {
            throw new CodecException(FailReason.MALFORMED,
                    "youtube-id unpack length " + (packed == null ? -1 : packed.length));
        }
        try {
            // 8 bytes are 64 bits, which encode to ceil(64 / 6) = 11 chars without padding. The
            // substring trims only if the output is longer than that.
            String s = Base64.encodeToString(packed, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            return s.length() >= YT_ID_LEN ? s.substring(0, YT_ID_LEN) : s;
        } catch (Exception e) {
            throw new CodecException(FailReason.MALFORMED, "youtube-id unpack failed: " + e.getMessage());
        }
    }

    /**
     * Writes only the low 16 bits; the MAX_ limits keep callers at or below 65535.
     */
    private static void writeUint16BE(ByteArrayOutputStream out, int v) {
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * The caller must keep offset + 1 in range; the decoders check p + 2 first.
     */
    private static int readUint16BE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Assembles four bytes most significant first into a long, so values above 0x7FFFFFFF stay
     * positive.
     */
    private static long readUint32BE(byte[] data, int offset) {
        return (((long) (data[offset] & 0xFF)) << 24)
                | (((long) (data[offset + 1] & 0xFF)) << 16)
                | (((long) (data[offset + 2] & 0xFF)) << 8)
                | ((long) (data[offset + 3] & 0xFF));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream through try-with-resources finishes the deflate stream and
        // writes the gzip trailer. Reading bos inside the block would give truncated output.
        try (OutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
             GZIPInputStream gz = new GZIPInputStream(bis)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = gz.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The size is checked after each chunk, so up to one more 4096-byte buffer than
                // the cap may be held before the IOException. Callers turn that exception into
                // MALFORMED.
                if (out.size() > MAX_DECOMPRESSED_BYTES) {
                    throw new IOException("decompressed payload exceeds " + MAX_DECOMPRESSED_BYTES);
                }
            }
            return out.toByteArray();
        }
    }

    /**
     * Drops whole characters only, so a valid UTF-8 input stays valid after the cut.
     */
    private static byte[] truncateUtf8(byte[] bytes, int maxBytes) {
        if (bytes.length <= maxBytes) return bytes;
        int end = maxBytes;
        while (end > 0 && (bytes[end] & 0xC0) == 0x80) end--;
        return Arrays.copyOf(bytes, end);
    }
}
