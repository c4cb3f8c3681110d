package com.zenrorio.lfm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.zip.CRC32;

/**
 * On-disk record of which byte-chunks of a download are complete, so an interrupted download can resume by
 * fetching only the missing chunks.
 * <p>
 * The map is an {@link AtomicIntegerArray} bitset, written write-temp→{@code fsync}→rename with a CRC32 trailer so a
 * torn or stale map is detected and rejected on load. It is advisory: a missing / corrupt / fingerprint-mismatched
 * map simply means "start fresh".
 * <p>
 * <b>Lock-free reads</b>: {@link #markComplete} sets one bit of an {@link AtomicIntegerArray} word via a CAS loop
 * (no {@code synchronized}). {@link #persist} writes a snapshot of that array write-temp→{@code fsync}→rename so a
 * crash leaves the previous intact map, never a half-written one.
 */
final class ChunkMap {
    /** Byte-chunk size: progress is tracked at this granularity. */
    static final long CHUNK_SIZE = 1024L * 1024L;

    private static final int MAGIC = 0x4D595443; /* "MYTC" */

    private static final int VERSION = 3;
    /** Cap on persisted word count so a garbled header can't drive a pathological allocation. */
    private static final int MAX_WORDS = 1 << 20; // ~33M chunks ~ 32 TiB theoretical

    private final AtomicInteger completed;

    /** Serializes {@link #persist(int[])} and {@link #delete()}; bit flips are lock-free. */
    private final Object persistLock = new Object();

    private final long totalSize;

    private final int numChunks;

    /** CAS-mutated bit-words; chunk {@code c} is bit {@code c & 31} of word {@code c >>> 5}. */
    private final AtomicIntegerArray words;

    /** Sidecar location; {@code null} means "in-memory only" (no on-disk map will be written). */
    private final File mapFile;

    /** Identity of the bytes; a map for different bytes is rejected as stale. */
    private final String fingerprint;

    /** Fresh map: nothing complete yet, {@code numChunks} derived from {@link #totalSize}. */
    ChunkMap(long totalSize, File mapFile, String fingerprint) {
        this.totalSize = totalSize;
        this.numChunks = chunkCount(totalSize);
        this.words = new AtomicIntegerArray(wordCount(this.numChunks));
        this.completed = new AtomicInteger(0);
        this.mapFile = mapFile;
        // Null becomes "", because writeUTF and getBytes in checksum both need a non-null string.
        this.fingerprint = fingerprint == null ? "" : fingerprint;
    }

    /**
     * This is used only by loadIfValid, after words and count have been validated against
     * chunkCount(totalSize).
     */
    private ChunkMap(long totalSize, File mapFile, String fingerprint, int[] loadedWords, int completedCount) {
        this.totalSize = totalSize;
        this.numChunks = chunkCount(totalSize);
        // The AtomicIntegerArray constructor copies loadedWords, so the caller's array is no
        // longer linked to this map.
        this.words = new AtomicIntegerArray(loadedWords);
        this.completed = new AtomicInteger(completedCount);
        this.mapFile = mapFile;
        this.fingerprint = fingerprint == null ? "" : fingerprint;
    }

    /**
     * CRC over everything that defines the map's meaning ({@code totalSize} + {@code numChunks} + every bit-word +
     * fingerprint), so any torn write, header tamper, or fingerprint swap fails verification on load.
     */
    private static long checksum(long totalSize, int numChunks, String fingerprint, int[] words) {
        CRC32 crc = new CRC32();
        // The buffer holds 8 bytes for the size, 4 for the chunk count and 4 per word. The
        // fingerprint is fed to the CRC separately, as UTF-8 bytes.
        ByteBuffer header = ByteBuffer.allocate(8 + 4 + words.length * 4);
        header.putLong(totalSize).putInt(numChunks);
        for (int w : words) {
            header.putInt(w);
        }
        crc.update(header.array());
        crc.update(fingerprint.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /** Number of {@value #CHUNK_SIZE}-byte chunks covering {@code totalSize} (last chunk may be short). */
    static int chunkCount(long totalSize) {
        if (totalSize <= 0L) {
            return 0;
        }
        // This is ceiling division. For 2.5 MiB (2621440 bytes) the result is 3 chunks.
        return (int) ((totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE);
    }

    /**
     * Load a persisted map IFF one exists at {@code mapFile} AND it is self-consistent (CRC) AND its size, chunk count,
     * and (when supplied) fingerprint all match. Any mismatch or corruption returns {@code null}
     * ("start fresh"), never a partial/garbled map.
     *
     * @param mapFile         sidecar location (may be {@code null} / absent)
     * @param expectedSize    the expected byte length
     * @param expectedFingerprint the expected identity, or {@code null}/"" to skip the fingerprint check
     * @return a live map to resume from, or {@code null} when there is nothing trustworthy to resume
     */
    static ChunkMap loadIfValid(File mapFile, long expectedSize, String expectedFingerprint) {
        // A non-positive size never resumes, since it has zero chunks to track.
        if (mapFile == null || !mapFile.exists() || expectedSize <= 0L) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(mapFile))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                return null;
            }
            long size = in.readLong();
            if (size != expectedSize) {
                return null; // wrong length = different bytes: stale/foreign map
            }
            int chunks = in.readInt();
            int expectedChunks = chunkCount(expectedSize);
            if (chunks != expectedChunks) {
                return null;
            }
            int wordLen = in.readInt();
            // A file whose header matched passes with exactly wordCount(expectedChunks) words, so
            // the later read loop never allocates more than the size implies.
            if (wordLen != wordCount(expectedChunks) || wordLen < 0 || wordLen > MAX_WORDS) {
                return null; // bounded allocation: reject a garbled header BEFORE allocating a buffer for it
            }
            // The field order here must match persist exactly: magic, version, size, chunks, word
            // count, UTF fingerprint, words, CRC.
            String storedFp = in.readUTF();
            // Refuse a mismatch only when both sides state a fingerprint, so fingerprint-less maps still resume
            // against the exact-size gate.
            if (expectedFingerprint != null && !expectedFingerprint.isEmpty()
                    && storedFp != null && !storedFp.isEmpty() && !storedFp.equals(expectedFingerprint)) {
                return null;
            }
            int[] words = new int[wordLen];
            for (int i = 0; i < words.length; i++) {
                words[i] = in.readInt();
            }
            long storedCrc = in.readLong();
            // The CRC is recomputed from the values read from the file, including the stored
            // fingerprint, so it detects corruption rather than a mismatch with the expected
            // values.
            if (storedCrc != checksum(size, chunks, storedFp, words)) {
                try {
                    com.zenrorio.lfm.Diagnostics.w("RemainsVellaMountainsKuntayuniDirections.loadIfValid: CRC mismatch \u2014 rejecting (re-download beats a spliced hole)");
                } catch (Exception ignored) { /* ignore — logging is advisory */ }
                return null;
            }
            // A trailing word must not carry bits past numChunks (pad bits must stay 0) — that is always a corrupt map.
            int rem = expectedChunks & 31;
            // Bits from position rem upward in the last word must be clear. For 37 chunks, rem is
            // 5, so the mask ~0 << 5 selects bits 5 through 31 of word 1.
            if (rem != 0 && words.length > 0 && (words[words.length - 1] & (~0 << rem)) != 0) {
                try {
                    com.zenrorio.lfm.Diagnostics.w("RemainsVellaMountainsKuntayuniDirections.loadIfValid: pad bits set \u2014 corrupt map, rejecting");
                } catch (Exception ignored) { /* ignore — logging is advisory */ }
                return null;
            }
            int count = 0;
            for (int w : words) {
                count += Integer.bitCount(w);
            }
            // Belt-and-suspenders against a bitset count that contradicts the stated chunk count (can't happen
            // after the pad-bit gate above, but a cheap guard is worth the two lines).
            if (count > expectedChunks) {
                return null;
            }
            // The stored fingerprint is kept even when the caller passed none, so later persists
            // write it back unchanged.
            return new ChunkMap(expectedSize, mapFile, storedFp, words, count);
        } catch (Exception parseFail) {
            try {
                com.zenrorio.lfm.Diagnostics.w("RemainsVellaMountainsKuntayuniDirections.loadIfValid: parse failed (start fresh): " + parseFail.getMessage());
            } catch (Exception ignored) { /* no logging infra -> still a safe fallback */ }
            return null;
        }
    }

    /** Bit-words needed to hold {@code chunks} bits ({@code ceil(chunks / 32)}). */
    private static int wordCount(int chunks) {
        // For 37 chunks this gives 2 words, for 32 chunks 1 word, and for 0 chunks 0 words.
        return (chunks + 31) >>> 5;
    }

    /** Inclusive end-byte of {@code chunk} (clamps the short trailing chunk to {@code totalSize}). */
    long byteEndInclusive(int chunk) {
        long end = byteStart(chunk) + CHUNK_SIZE - 1;
        // The last chunk is clamped to the final byte. For 2.5 MiB, chunk 2 spans 2097152 to
        // 2621439 rather than 3145727.
        return Math.min(end, totalSize - 1);
    }

    /** Inclusive start-byte of {@code chunk}. */
    long byteStart(int chunk) {
        return (long) chunk * CHUNK_SIZE;
    }

    /** Bytes accounted for by completed chunks (last chunk counted at its true length). */
    long completedBytes() {
        long total = 0L;
        for (int c = 0; c < numChunks; c++) {
            if (isComplete(c)) {
                total += byteEndInclusive(c) - byteStart(c) + 1;
            }
        }
        return total;
    }

    /** Completed-chunk count. */
    int completedCount() {
        return completed.get();
    }

    /**
     * Delete this map's on-disk sidecar and its temp file. No map -> no-op.
     */
    void delete() {
        if (mapFile == null) {
            return;
        }
        // Remove both the live map and its .tmp.
        synchronized (persistLock) {
            try {
                if (mapFile.exists()) {
                    mapFile.delete();
                }
            } catch (Exception ignored) { /* best-effort: a stranded torn map is harmless (CRC-rejected on load) */ }
            try {
                // The temp path must match the one built in persist, or a stranded temp survives
                // the delete.
                java.io.File tmp = new java.io.File(mapFile.getAbsolutePath() + ".tmp");
                if (tmp.exists()) {
                    tmp.delete();
                }
            } catch (Exception ignored) { /* best-effort */ }
        }
    }

    String fingerprint() {
        return fingerprint;
    }

    /**
     * Whether every chunk is complete.
     */
    boolean isAllComplete() {
        // With zero chunks this is true immediately.
        return completed.get() >= numChunks;
    }

    boolean isComplete(int chunk) {
        if (chunk < 0 || chunk >= numChunks) {
            return false;
        }
        int word = chunk >>> 5;
        int bit = 1 << (chunk & 31);
        return (words.get(word) & bit) != 0;
    }

    /**
     * Mark {@code chunk} complete via a CAS bit-flip (idempotent; only the first flip bumps the count). No {@code
     * synchronized}: a lost CAS just re-reads and retries the single bit.
     */
    void markComplete(int chunk) {
        if (chunk < 0 || chunk >= numChunks) {
            return;
        }
        int word = chunk >>> 5;
        int bit = 1 << (chunk & 31);
        while (true) {
            int cur = words.get(word);
            if ((cur & bit) != 0) {
                return; // already complete; no count bump
            }
            // A failed CAS means another bit in the same word changed, so the loop re-reads and
            // retries until this bit is seen set by anyone.
            if (words.compareAndSet(word, cur, cur | bit)) {
                // The count rises only for the thread whose CAS set the bit, so completed always
                // equals the number of set bits.
                completed.incrementAndGet();
                return;
            }
        }
    }

    /**
     * Write the map (header + CRC trailer) to its sidecar via write-temp→{@code fsync}→rename. Callers pass a
     * snapshot of the bit-words ({@link #snapshotWords()}).
     */
    void persist(int[] wordsSnapshot) {
        if (mapFile == null) {
            return;
        }
        // Serialize the WHOLE snapshot-write, not just the temp path: two concurrent persists would otherwise race
        // on the temp file and the rename. Bit flips themselves stay lock-free.
        synchronized (persistLock) {
            File tmp = new File(mapFile.getAbsolutePath() + ".tmp");
            try {
                File parent = mapFile.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                int wordLen = wordsSnapshot.length;
                try (FileOutputStream fos = new FileOutputStream(tmp);
                     DataOutputStream dos = new DataOutputStream(fos)) {
                    // Any reordering here must be mirrored in loadIfValid, or every existing map
                    // fails to load.
                    dos.writeInt(MAGIC);
                    dos.writeInt(VERSION);
                    dos.writeLong(totalSize);
                    dos.writeInt(numChunks);
                    dos.writeInt(wordLen);
                    dos.writeUTF(fingerprint);
                    for (int i = 0; i < wordLen; i++) {
                        dos.writeInt(wordsSnapshot[i]);
                    }
                    // Trailing CRC lets a load reject a truncated or torn map.
                    dos.writeLong(checksum(totalSize, numChunks, fingerprint, wordsSnapshot));
                    dos.flush();
                    try {
                        fos.getFD().sync(); // durable before rename, so a crash leaves the previous intact map
                    } catch (Exception ignored) { /* fsync is best-effort; a crash window loses progress, not correctness */ }
                }
                // If the rename fails, clear the live map and retry once.
                if (!tmp.renameTo(mapFile)) {
                    // This deletes the target before retrying the rename. A crash between the two
                    // steps leaves no live map, which load treats as start fresh.
                    if (mapFile.exists()) {
                        mapFile.delete();
                    }
                    if (!tmp.renameTo(mapFile)) {
                        tmp.delete(); // best-effort: a stranded .tmp is never loaded
                    }
                }
            } catch (Exception ex) {
                try {
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                } catch (Exception ignored) { /* best-effort */ }
            }
        }
    }

    /** Text progress bar: {@code [\u2588\u2588\u2592\u00b7\u00b7] 137/512 26%}. */
    String renderBar(int width) {
        if (width <= 0) {
            width = 32;
        }
        // Capping the width to the chunk count makes each cell cover at least one chunk.
        if (numChunks > 0 && numChunks < width) {
            width = numChunks;
        }
        if (width <= 0) {
            width = 1;
        }
        // Partial-fill ramp: a cell's fill is its completed-chunk fraction.
        final char[] ramp = {'\u00B7', '\u2591', '\u2592', '\u2593', '\u2588'};
        StringBuilder sb = new StringBuilder(width + 24).append('[');
        for (int i = 0; i < width; i++) {
            // Cells split the chunks proportionally. For 512 chunks across 32 cells, cell i covers
            // chunks 16i to 16i+15.
            int lo = (int) ((long) i * numChunks / width);
            int hi = (int) ((long) (i + 1) * numChunks / width);
            if (hi <= lo) {
                // With zero chunks, hi stays 0 and span is 0. The done == 0 test below picks
                // ramp[0] before any division happens.
                hi = Math.min(lo + 1, numChunks);
            }
            int done = 0;
            for (int c = lo; c < hi; c++) {
                if (isComplete(c)) {
                    done++;
                }
            }
            int span = hi - lo;
            // Partial cells map to ramp[1..3]. For 8 of 16 done, the index is 1 + 24/16 = 2.
            sb.append(ramp[done == 0 ? 0 : done >= span ? 4 : 1 + done * 3 / span]);
        }
        // The 100L keeps the multiplication in long. For 137 of 512 this gives 26.
        int pct = numChunks > 0 ? (int) (100L * completed.get() / numChunks) : 0;
        sb.append("] ").append(completed.get()).append('/').append(numChunks).append(' ').append(pct).append('%');
        return sb.toString();
    }

    /** Copy of the live bit-words for persisting (see {@link #persist(int[])}). */
    int[] snapshotWords() {
        // Words are read one at a time, so a bit set mid-copy may be missed. Bits are never
        // cleared, so the copy is always a subset of the live map.
        int[] out = new int[words.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = words.get(i);
        }
        return out;
    }

    int totalChunks() {
        return numChunks;
    }

    long totalSize() {
        return totalSize;
    }
}
