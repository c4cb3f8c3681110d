package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A download's record of finished chunks: it resumes only the same bytes and rejects a damaged record. */
@RunWith(RobolectricTestRunner.class)
public class ChunkResumeTest {
    private static final long SIZE = 2 * ChunkMap.CHUNK_SIZE + ChunkMap.CHUNK_SIZE / 2; // 2.5 chunks

    private static File saved(String fingerprint, int... done) throws Exception {
        File f = new File(Files.createTempDirectory("chunks").toFile(), "track.map");
        ChunkMap map = new ChunkMap(SIZE, f, fingerprint);
        for (int c : done) map.markComplete(c);
        map.persist(map.snapshotWords());
        return f;
    }

    @Test
    public void resumesTheFinishedChunksOfTheSameBytes() throws Exception {
        File f = saved("etag-1", 0, 2, 2);
        ChunkMap map = ChunkMap.loadIfValid(f, SIZE, "etag-1");
        assertNotNull(map);
        assertEquals(2, map.completedCount());
        assertTrue(map.isComplete(0));
        assertFalse(map.isComplete(1));
        assertFalse(map.isAllComplete());
        // The short last chunk counts its own bytes only and ends at the last byte.
        assertEquals(SIZE - 1, map.byteEndInclusive(2));
        assertEquals(ChunkMap.CHUNK_SIZE + ChunkMap.CHUNK_SIZE / 2, map.completedBytes());
        // A record without a fingerprint still resumes on the exact size.
        assertNotNull(ChunkMap.loadIfValid(f, SIZE, null));
    }

    @Test
    public void otherBytesOrADamagedRecordStartFresh() throws Exception {
        File f = saved("etag-1", 1);
        assertNull(ChunkMap.loadIfValid(f, SIZE, "etag-2"));
        assertNull(ChunkMap.loadIfValid(f, SIZE + 1, "etag-1"));
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.seek(raf.length() - 12); // a word of the bitset, before the CRC
            raf.write(0xFF);
        }
        assertNull(ChunkMap.loadIfValid(f, SIZE, "etag-1"));
    }
}
