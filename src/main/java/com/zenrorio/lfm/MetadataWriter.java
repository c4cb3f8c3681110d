/*
 * Reads title, artist and album through the platform's MediaMetadataRetriever, and writes title,
 * year, album, artist and cover tags into the item list of an ISO media file parsed with
 * mp4parser. A write edits the first movie box and tries to absorb its size change in a free box.
 * When that is not enough, it moves the file's tail with splitFileAndInsert and, when
 * needsOffsetCorrection allows it, shifts chunk offsets through correctChunkOffsets. The rewritten
 * movie box is serialized to memory before the parsed file is closed, then written into the file.
 * The URI variant copies the content to a private temp file, tags that copy and copies it back.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.mp4parser.Box;
import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.apple.AppleAlbumBox;
import org.mp4parser.boxes.apple.AppleArtistBox;
import org.mp4parser.boxes.apple.AppleCoverBox;
import org.mp4parser.boxes.apple.AppleItemListBox;
import org.mp4parser.boxes.apple.AppleNameBox;
import org.mp4parser.boxes.apple.AppleRecordingYear2Box;
import org.mp4parser.boxes.iso14496.part12.ChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.FreeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MetaBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;
import org.mp4parser.tools.Path;

/**
 * Each instance is bound to one Context, through which every box path, box type, file mode and
 * temp-file name is resolved from string resources; the two readMetadata methods are static and
 * need no instance.
 */
public class MetadataWriter {

        private final Context context;
        MetadataWriter(Context context) {
                this.context = context;
        }

        /**
         * Adds correction to every entry of the chunk offset arrays found under the movie box,
         * first at the primary resource path and, only when that finds nothing, at the fallback
         * path; e.g. offsets 4000 and 9000 with correction 512 become 4512 and 9512, and an empty
         * result from both paths changes nothing.
         */
        private void correctChunkOffsets(MovieBox movieBox, long correction) {
                List<Box> chunkOffsetBoxes = Path.getPaths((Box) movieBox,
                    StringResolver.get(context, R.string.chunkOffsetPath)
                );
                if (chunkOffsetBoxes.isEmpty()) {
                        chunkOffsetBoxes = Path.getPaths((Box) movieBox,
                            StringResolver.get(context, R.string.chunkOffsetFallbackPath)
                        );
                }
		
		for (Box moovBox : chunkOffsetBoxes) {
		    // Every box the path returns must be a ChunkOffsetBox, otherwise the cast throws
		    // ClassCastException.
		    ChunkOffsetBox stco = (ChunkOffsetBox) moovBox;
		    long[] chunkOffsets = stco.getChunkOffsets();
		    for (int i = 0; i < chunkOffsets.length; i++) {
			chunkOffsets[i] += correction;
		    }
		}
	}

	/**
	 * 200 × 1024 × 1024 = 209,715,200 bytes; longer files are rejected before any parsing starts.
	 */
	private static final long MAX_FILE_SIZE = 200L * 1024 * 1024;
	/**
	 * Guards the check-and-fill of the static BOX_MAP_CACHE so that concurrent writers do not load
	 * the properties twice.
	 */
	private static final Object CACHE_LOCK = new Object();

	/**
	 * Validates size, makes sure mp4parser's box map is filled, then parses the whole file; every
	 * failure surfaces as IOException, so callers handle one exception type.
	 */
	private static IsoFile createIsoFile(String filePath) throws IOException {
		File f = new File(filePath);
		if (!f.exists() || f.length() == 0) {
			throw new IOException("File missing or empty: " + filePath);
		}
		if (f.length() > MAX_FILE_SIZE) {
			throw new IOException("File too large for metadata writing: " + f.length());
		}
		synchronized (CACHE_LOCK) {
			// If the bundled properties resource is absent, the cache stays null and the next call
			// tries again.
			if (PropertyBoxParserImpl.BOX_MAP_CACHE == null) {
				try (java.io.InputStream bundled = MetadataWriter.class.getClassLoader()
					.getResourceAsStream("isoparser2-default.properties")) {
					if (bundled != null) {
						java.util.Properties p = new java.util.Properties();
						p.load(bundled);
						PropertyBoxParserImpl.BOX_MAP_CACHE = p;
					}
				}
			}
		}

		try {
			return new IsoFile(filePath);
		} catch (OutOfMemoryError e) {
			try { Diagnostics.w("MetadataWriter: IsoFile OOM len=" + new File(filePath).length()); }
			catch (Exception ignored) { Diagnostics.w("MetadataWriter: IsoFile OOM"); }
			throw new IOException("File corrupted or too large to parse: " + filePath);
		}
	}

	/**
	 * Delegates to EncodingUtils; used on every non-null string the retriever returns.
	 */
	private static String fixGarbledEncoding(String value) {
		return EncodingUtils.fixGarbledEncoding(value);
	}

	/**
	 * Returns false at once when the skip path resolves to a box; otherwise it scans top-level
	 * boxes in file order and decides by whichever comes first, the payload type giving true and
	 * the no-correction type giving false.
	 */
	private boolean needsOffsetCorrection(IsoFile isoFile) {
		if (Path.getPath(isoFile,
				StringResolver.get(context, R.string.skipOffsetCorrectionPath)
		) != null) {
			return false;
		} else {
			for (Iterator<Box> it = isoFile.getBoxes().iterator(); it.hasNext(); ) {
				Box box = it.next();
				if (StringResolver.get(context, R.string.payloadBoxType).equals(box.getType())) {
					return true;
				}
				if (StringResolver.get(context, R.string.noCorrectionBoxType).equals(box.getType())) {
					return false;
				}
			}
			// Neither box type at top level ends here with an unchecked exception, which
			// writeMetadata does not catch.
			throw new RuntimeException();
		}
	}

        /**
         * Read metadata directly from a content URI via MediaMetadataRetriever.
         * Returns [title, artist, album]; missing values are empty strings.
         *
         * @param ctx Context for ContentResolver access
         */
        public static String[] readMetadata(Context ctx, Uri uri) {
                // Null arguments return three empty strings without creating a retriever, so
                // callers can index the array without checks.
                if (ctx == null || uri == null) return new String[]{"", "", ""};
                String title  = "";
                String artist = "";
                String album  = "";
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                        // Any failure from here on, including an unreadable source, is logged and
                        // swallowed, and the strings keep whatever they held.
                        mmr.setDataSource(ctx, uri);
                        String rawTitle  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String rawArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        String rawAlbum  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        title  = rawTitle  != null ? fixGarbledEncoding(rawTitle)  : "";
                        artist = rawArtist != null ? fixGarbledEncoding(rawArtist) : "";
                        album  = rawAlbum  != null ? fixGarbledEncoding(rawAlbum)  : "";
                } catch (Exception e) {
                        Diagnostics.w("MetadataWriter: readMetadata(uri) failed");
                        Diagnostics.w(e);
                        Logger.printStackTrace(e);
                } finally {
                        // The retriever is released on every path; a failure during release is
                        // ignored so it cannot replace the return value.
                        try { mmr.release(); } catch (Exception ignored) {}
                }
                // values read before a failure are kept
                return new String[]{title, artist, album};
        }

        /**
         * File-path variant of {@link #readMetadata(Context, Uri)}. Same return contract
         * (never null). Reads via a direct path (MediaMetadataRetriever.setDataSource(String)),
         * so it needs no Context.
         */
        public static String[] readMetadata(String filePath) {
                // A null or empty path returns three empty strings without touching the retriever.
                if (filePath == null || filePath.isEmpty()) return new String[]{"", "", ""};
                String title  = "";
                String artist = "";
                String album  = "";
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                        // Exceptions here are logged and swallowed like in the URI variant, so the
                        // method never throws and never returns null.
                        mmr.setDataSource(filePath);
                        String rawTitle  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String rawArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        String rawAlbum  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        title  = rawTitle  != null ? fixGarbledEncoding(rawTitle)  : "";
                        artist = rawArtist != null ? fixGarbledEncoding(rawArtist) : "";
                        album  = rawAlbum  != null ? fixGarbledEncoding(rawAlbum)  : "";
                } catch (Exception e) {
                        Diagnostics.w("MetadataWriter: readMetadata failed");
                        Diagnostics.w(e);
                        Logger.printStackTrace(e);
                } finally {
                        try { mmr.release(); } catch (Exception ignored) {}
                }
                return new String[]{title, artist, album};
        }

        /**
         * Depth-first search in box order that returns the first FreeBox found, descending into
         * any box that is a Container before moving on to its next sibling; null when there is
         * none.
         */
        FreeBox findFreeBox(Container container) {
		for (Box box : container.getBoxes()) {
                        if (box instanceof FreeBox) {
                                return (FreeBox) box;
                        }
                        if (box instanceof Container) {
                                FreeBox freeBox = findFreeBox((Container) box);
                                if (freeBox != null) {
                                        return freeBox;
                                }
                        }
                }
                return null;
        }

        /**
         * Opens a gap of length bytes at cutPos by copying the tail to a temp file and writing it
         * back starting at cutPos + length; e.g. a 1000-byte file with cutPos 600 and length 50
         * has its 400 tail bytes rewritten at 650..1049, giving 1050 bytes, while 600..649 still
         * hold the old bytes. The returned file is open in read-write mode and the caller must
         * close it.
         */
        public RandomAccessFile splitFileAndInsert(File origFile, long cutPos, long length) throws IOException {
                File emptyTmp = File.createTempFile(
                    StringResolver.get(context, R.string.tempFilePrefix),
                    StringResolver.get(context, R.string.tempFileSuffix) + ".tmp");
                // deleteOnExit is only a backstop; the finally block deletes the temp file as soon
                // as the method ends.
                emptyTmp.deleteOnExit();
                try {
                        try (RandomAccessFile rBuffer = new RandomAccessFile(origFile,
                                 StringResolver.get(context, R.string.readMode));
                             RandomAccessFile rwTmp = new RandomAccessFile(emptyTmp,
                                 StringResolver.get(context, R.string.readWriteMode))) {
                                FileChannel inC = rBuffer.getChannel();
                                FileChannel outTmpC = rwTmp.getChannel();
                                // The tail is everything from cutPos to the current end; with
                                // cutPos at or beyond the end, remaining is not positive and
                                // nothing is copied.
                                inC.position(cutPos);
                                long remaining = inC.size() - cutPos;
                                long transferred = 0;
                                int stallCount = 0;
                                while (transferred < remaining) {
                                        long n = outTmpC.transferFrom(inC, transferred, remaining - transferred);
                                        if (n == 0) {
                                                // More than 100 consecutive zero-byte transfers
                                                // abort with IOException instead of looping forever;
                                                // any progress resets the counter.
                                                if (++stallCount > 100) throw new IOException("transferFrom stalled");
                                        } else {
                                                stallCount = 0;
                                        }
                                        transferred += n;
                                }
                                // The read channel is closed before the same file is reopened for
                                // writing below.
                                inC.close();

                                // copy the saved tail back behind the inserted gap
                                RandomAccessFile rwOut = new RandomAccessFile(origFile,
                                        StringResolver.get(context, R.string.readWriteMode));
                                try {
                                        FileChannel inOutC = rwOut.getChannel();
                                        // Writing starts at cutPos + length, so the bytes before
                                        // cutPos are left as they were.
                                        inOutC.position(cutPos + length);
                                        outTmpC.position(0);
                                        long written = 0;
                                        int stallCount2 = 0;
                                        while (written < outTmpC.size()) {
                                                long n = outTmpC.transferTo(written, outTmpC.size() - written, inOutC);
                                                if (n == 0) {
                                                        if (++stallCount2 > 100) throw new IOException("transferTo stalled");
                                                } else {
                                                        stallCount2 = 0;
                                                }
                                                written += n;
                                        }
                                        try {
                                                Diagnostics.d("MetadataWriter: splitFileAndInsert transferred=" + written);
                                        } catch (Exception e) {
                                                Diagnostics.d("MetadataWriter: splitFileAndInsert");
                                        }
                                } catch (IOException ex) {
                                        // On failure the read-write handle is closed before
                                        // rethrowing, because nobody else would own it.
                                        try { rwOut.close(); } catch (Exception ignored) {}
                                        throw ex;
                                }
                                // Returned while still open; the try-with-resources closes only
                                // the read handle and the temp handle.
                                return rwOut;
                        }
                } finally {
                        try {
                                // Runs whether the split succeeded or not, so the temp copy never
                                // outlives the call.
                                emptyTmp.delete();
                        } catch (Exception e) {}
                }
        }

        /**
         * Exposes the stream's internal array without copying; only the first size() bytes are
         * valid, which is why the write below wraps it with that length.
         */
        private static class BetterByteArrayOutputStream extends ByteArrayOutputStream {
                byte[] getBuffer() {
                        return this.buf;
                }
        }

        /**
         * Write metadata to a SAF content URI. The file at uri is copied to a temp
         * file in filesDir/tag_edit/, tagged in-place via
         * {@link #writeMetadata(String, String, String, String, byte[], String)}, then copied
         * back over the original via ContentResolver.openFileDescriptor("rwt").
         * The temp copy is kept if the writeback does not complete.
         *
         * @param context Context used for file and ContentResolver access
         * @param uri     Content URI of the .m4a to edit
         * @throws IOException if copying, tagging or the writeback fails
         */
        public void writeMetadata(Context context, Uri uri, String title, String album,
                String artist, byte[] coverBytes, String year) throws IOException {
                // The context parameter is used only for the files directory and ContentResolver;
                // the tagging step resolves its resources through the instance's own context.
                if (context == null || uri == null) throw new IOException("ctx/uri null");
                Diagnostics.d("MetadataWriter: writeMetadata(uri) start id=" + uri.getLastPathSegment());

                File tmpDir = new File(context.getFilesDir(), "tag_edit");
                // mkdirs returns false when the directory already exists, so the isDirectory check
                // keeps that case from failing.
                if (!tmpDir.mkdirs() && !tmpDir.isDirectory()) throw new IOException("Could not create tag_edit dir");

                // A random UUID in the name keeps concurrent edits from sharing one temp file.
                File tmpFile = new File(tmpDir, "edit_" + UUID.randomUUID() + ".m4a.tmp");
                boolean writebackOk = false;
                try {
                        // Copy URI content to a filesystem temp so mp4parser can seek freely
                        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri);
                             java.io.FileOutputStream out = new java.io.FileOutputStream(tmpFile)) {
                                // The copy loop stops on a read of 0 as well as at end of stream.
                                if (in == null) throw new IOException("openInputStream returned null");
                                byte[] buf = new byte[65536];
                                int len;
                                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                        }

                        // Tag the temp file in-place using the existing filesystem writer
                        writeMetadata(tmpFile.getAbsolutePath(), title, album, artist, coverBytes, year);

                        // Copy the tagged temp back to the original URI location.
                        // "rwt" = read-write-truncate.
                        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rwt")) {
                                // "rwt" truncates the target before the tagged bytes are written,
                                // so a failure during this copy can leave the original shorter
                                // than before.
                                if (pfd == null) throw new IOException("openFileDescriptor returned null for " + uri);
                                try (java.io.FileInputStream in = new java.io.FileInputStream(tmpFile);
                                     java.io.FileOutputStream out = new java.io.FileOutputStream(pfd.getFileDescriptor())) {
                                        byte[] buf = new byte[65536];
                                        int len;
                                        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                                        out.flush();
                                }
                        }

                        // Verify the writeback didn't truncate the file.
                        long expectedSize = tmpFile.length();
                        // Stays -1 when the verification open fails or returns null, and then the
                        // size check is skipped rather than failing.
                        long actualSize = -1L;
                        try (ParcelFileDescriptor vpfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
                                if (vpfd != null) actualSize = vpfd.getStatSize();
                        } catch (Exception ignored) {}
                        // Any difference between the temp length and the stored size is treated as
                        // a failed writeback, which also keeps the temp copy.
                        if (actualSize >= 0 && actualSize != expectedSize) {
                                try { Diagnostics.e("MetadataWriter: writeback size mismatch expected=" + expectedSize + " actual=" + actualSize); } catch (Exception ignored) {}
                                throw new IOException("writeback size mismatch — original may be truncated");
                        }
                        // Only set after the size check, so a failure while tagging, copying back
                        // or verifying leaves the temp file in tag_edit.
                        writebackOk = true;
            		Diagnostics.d("MetadataWriter: writeMetadata(uri) complete");

                } finally {
                        // the temp copy is only removed once the writeback has been verified
                        if (writebackOk) {
                                try { if (tmpFile.exists()) tmpFile.delete(); } catch (Exception ignored) {}
                        }
                }
        }

        /**
         * Writes title, album, artist, release year and an optional cover image into the
         * iTunes metadata of the file, in place.
         *
         * @param path          full path to the audio file
         * @param title         the new title
         * @param album         the new album
         * @param artist        the new artist
         * @param imageBuffer   JPEG image bytes, or null
         * @param release_year  release year, can be blank
         * @throws IOException when the file can't be parsed or rewritten
         * @throws FileNotFoundException when the file is not found
         * @throws IllegalStateException when unable to write to the file
         */
        public void writeMetadata(String path, String title, String album, String artist,
                byte[] imageBuffer, String release_year) throws IOException {
                Diagnostics.d("MetadataWriter: writeMetadata start");
                // Title, artist and album must be non-null, or trim throws NullPointerException;
                // release_year is stored without trimming.
                title  = title.trim();
                artist = artist.trim();
                album  = album.trim();
                final File fSrc = new File(path);
                // A missing file gives FileNotFoundException and a file without write permission
                // gives IllegalStateException, both before any parsing.
                if (!fSrc.exists()) {
                        Diagnostics.w("MetadataWriter: file not found");
                        throw new FileNotFoundException();
                } else if (!fSrc.canWrite()) {
                        Diagnostics.w("MetadataWriter: no write permission");
                        throw new IllegalStateException();
                }

                BetterByteArrayOutputStream boxWriter = new BetterByteArrayOutputStream();
                long firstMdatPos = 0;
                long sizeDiff;
                // The movie box must be serialized inside this block, before the parsed file is
                // closed; only the buffer and the two long values are used after it.
                try (IsoFile m4a = createIsoFile(path)) {
                        // find the first MovieBox, aka moov atom
                        MovieBox moov = m4a.getBoxes(MovieBox.class).get(0);
                        // The free box is looked up before any changes, so a box added further
                        // down is never the one found here.
                        FreeBox freeBox = findFreeBox(moov);

                        UserDataBox udtaBox;
                        // Taken before any box is added or changed; every size change below is
                        // measured against it.
                        long sizeBefore = moov.getSize();
                        // Decided on the unmodified top-level box order; it throws when neither
                        // decisive box type is present.
                        boolean isOffsetCorrectionNeeded = needsOffsetCorrection(m4a);
                        // byte position of the first payload box in the original file
			for (Box box : m4a.getBoxes()) {
				// firstMdatPos ends as the summed size of all top-level boxes before the first
				// payload box, or the size of all of them if there is none; e.g. boxes of 32 and
				// 5000 bytes before it give 5032.
				if (StringResolver.get(context, R.string.payloadBoxType).equals(box.getType())) {
					break;
				}
			    	firstMdatPos += box.getSize();
			}
                        // even if udta is not in the original, insert an empty box
                        udtaBox = Path.getPath(moov,
                                StringResolver.get(context, R.string.userDataPath)
                        );
                        // A newly created user data box is added to the movie box, so it enlarges
                        // the movie box and is counted in the size delta.
                        if (udtaBox == null) {
                                udtaBox = new UserDataBox();
                                moov.addBox(udtaBox);
                        }

                        // the iTunes meta tags reside a little deeper in the boxes than the udta atom
                        MetaBox metaBox = Path.getPath(udtaBox,
                                StringResolver.get(context, R.string.metaPath)
                        );
                        HandlerBox hdlrBox;
                        // A new meta box gets a handler box with the handler type from resources;
                        // an existing meta box is reused as it is.
                        if (metaBox == null) {
                                // create a meta box with its handler box
                                metaBox = new MetaBox();
                                hdlrBox = new HandlerBox();
                                hdlrBox.setHandlerType(StringResolver.get(context, R.string.metaHandlerType));
                                metaBox.addBox(hdlrBox);
                                udtaBox.addBox(metaBox);
                        }

                        // insert only replacement metadata tag atoms under ilst atom
                        AppleItemListBox ilstBox = Path.getPath(metaBox,
                                StringResolver.get(context, R.string.itemListPath)
                        );
                        if (ilstBox == null) {
                                ilstBox = new AppleItemListBox();
                                metaBox.addBox(ilstBox);
                        }

                        // add a 128K FreeBox if the moov has none
                        if (freeBox == null) {
                                // 131072 bytes = 128 KiB of padding, added inside the meta box so
                                // that later edits can often be absorbed without moving the file's
                                // tail.
                                freeBox = new FreeBox(131072);
                                metaBox.addBox(freeBox);
                        }

                        // specify language 0 "Unspecified" and country 0 "Universal"
                        // embed new metadata directly
                        AppleNameBox nambBox = Path.getPath(ilstBox, "©nam");
                        // Each tag reuses the existing box when present, so the file keeps one box
                        // per tag; new boxes are added only if not already in the item list.
                        if (nambBox == null)
                                nambBox = new AppleNameBox();
                        nambBox.setDataCountry(0);
                        nambBox.setDataLanguage(0);
                        nambBox.setValue(title);
                        if (!ilstBox.getBoxes().contains(nambBox)) ilstBox.addBox(nambBox);

                        AppleRecordingYear2Box recBox = Path.getPath(ilstBox, StringResolver.get(context, R.string.yearPath));
                        if (recBox == null)
                                recBox = new AppleRecordingYear2Box();
                        recBox.setDataCountry(0);
                        recBox.setDataLanguage(0);
                        // The year is stored as given, so a blank value writes a blank year box
                        // rather than leaving out the box.
                        recBox.setValue(release_year);
                        if (!ilstBox.getBoxes().contains(recBox)) ilstBox.addBox(recBox);

                        AppleAlbumBox albmBox = Path.getPath(ilstBox, StringResolver.get(context, R.string.albumPath));
                        if (albmBox == null)
                                albmBox = new AppleAlbumBox();
                        albmBox.setDataCountry(0);
                        albmBox.setDataLanguage(0);
                        albmBox.setValue(album);
                        if (!ilstBox.getBoxes().contains(albmBox)) ilstBox.addBox(albmBox);

                        AppleArtistBox artBox = Path.getPath(ilstBox, StringResolver.get(context, R.string.artistPath));
                        if (artBox == null)
                                artBox = new AppleArtistBox();
                        artBox.setDataCountry(0);
                        artBox.setDataLanguage(0);
                        artBox.setValue(artist);
                        if (!ilstBox.getBoxes().contains(artBox)) ilstBox.addBox(artBox);

                        // the cover is stored as JPEG
                        if (imageBuffer != null) {
                                // The cover is only touched when image bytes are given; with null,
                                // any existing cover stays as it is.
                                AppleCoverBox coverBox = Path.getPath(ilstBox, StringResolver.get(context, R.string.coverPath));
                                if (coverBox == null)
                                        coverBox = new AppleCoverBox();
                                coverBox.setDataCountry(0);
                                coverBox.setDataLanguage(0);
                                coverBox.setJpg(imageBuffer);
                                if (!ilstBox.getBoxes().contains(coverBox)) ilstBox.addBox(coverBox);
                        }

                        // get the difference in size between the moov box before and after the update
                        long sizeDelta = moov.getSize() - sizeBefore;
                        // if the image is large enough, the size difference will exceed the free box!
                        if (freeBox.getData().limit() > sizeDelta) {
                                // Shrinks the free box by the growth, or enlarges it when the moov
                                // got smaller, so the moov returns to its old size; e.g. 4096
                                // bytes of padding and growth of 1500 leave 2596 and a delta of 0,
                                // and shrinking by 200 leaves 4296. When growth is at least the
                                // padding, it is left unchanged and the whole growth must be moved
                                // into the file.
                                freeBox.setData(ByteBuffer.allocate((int) (freeBox.getData().limit() - sizeDelta)));
                                // Recomputed from the real box size, since the free box's header
                                // and rounding decide the final delta rather than the arithmetic
                                // above.
                                sizeDelta = moov.getSize() - sizeBefore; // regenerate size difference
                        }
                        // Offsets are shifted before serialization, so the written moov already
                        // points past the inserted bytes; when no correction is needed or nothing
                        // moves, they stay as they are.
                        if (isOffsetCorrectionNeeded && sizeDelta != 0) {
                                correctChunkOffsets(moov, sizeDelta);
                        }
                        // Copied out because sizeDelta is scoped to the try block and sizeDiff is
                        // needed after the file is closed.
                        sizeDiff = sizeDelta;

                        // write moov box into a contiguous buffer; the isofile is closed afterwards
                        moov.getBox(Channels.newChannel(boxWriter));
                }
                // shift the data from firstMdatPos on by sizeDiff bytes
                RandomAccessFile rExpanded;
        		// Only a non-zero size change moves file data; otherwise the file is opened
        		// read-write and written in place without copying.
        		if (sizeDiff != 0) {
                        rExpanded = splitFileAndInsert(fSrc, firstMdatPos, sizeDiff);
                	} else {
        				// Same read-write mode as the split path, so both branches give a handle
        				// that can be written at firstMdatPos.
        				rExpanded = new RandomAccessFile(fSrc, StringResolver.get(context, R.string.readWriteMode));
        		}
                try {
                        FileChannel out = rExpanded.getChannel();
                        // write the updated moov at firstMdatPos
                        out.position(firstMdatPos);
                        // Wraps only the valid size() bytes of the stream's internal array,
                        // avoiding the copy toByteArray would make.
                        ByteBuffer bb = ByteBuffer.wrap(boxWriter.getBuffer(), 0, boxWriter.size());
                        while (bb.hasRemaining()) {
                                // A write that makes no progress aborts with IOException instead
                                // of spinning.
                                if (out.write(bb) == 0) throw new IOException("moov write stalled");
                        }
                } finally {
                        // The handle from either branch is closed here, including the one returned
                        // by splitFileAndInsert; close failures are ignored so they cannot mask a
                        // write error.
                        try { rExpanded.close(); } catch (Exception ignored) {}
                }
        	Diagnostics.d("MetadataWriter: writeMetadata complete");
        }
}
