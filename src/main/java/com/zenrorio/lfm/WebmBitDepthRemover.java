/*
 * Finds the Tracks element inside a WebM file's Segment and, for every Opus track, overwrites any
 * BitDepth element in its Audio settings with a Void element of the same total length, so no bytes
 * move and no parent sizes change. removeBitDepth walks top-level elements to a Segment, then its
 * children to Tracks, and removeFromTracks and removeFromEntry descend from there. All steps share
 * the file pointer: each loop reads a header with readElement and then seeks to that element's
 * end. Any layout the parser does not accept raises UnexpectedLayoutException.
 */
package com.zenrorio.lfm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class WebmBitDepthRemover {
    private static final long SEGMENT = 0x18538067L;
    private static final long TRACKS = 0x1654AE6BL;
    private static final long CLUSTER = 0x1F43B675L;
    /**
     * Caps how far into the file the search for Tracks may go, and also caps the size of the
     * Tracks payload.
     */
    private static final int MAX_HEADER_BYTES = 1024 * 1024;

    private WebmBitDepthRemover() {}

    static void removeBitDepth(RandomAccessFile file) throws IOException {
        long length = file.length();
        file.seek(0);
        while (file.getFilePointer() < length) {
            if (file.getFilePointer() > MAX_HEADER_BYTES) {
                throw new UnexpectedLayoutException("WebM header exceeds read budget");
            }
            // Only a top-level Segment may have unknown size, in which case it runs to the end of
            // the file.
            Element header = readElement(file, length, true);
            if (header.id != SEGMENT) {
                file.seek(header.end);
                continue;
            }
            while (file.getFilePointer() < header.end) {
                if (file.getFilePointer() > MAX_HEADER_BYTES) {
                    throw new UnexpectedLayoutException("WebM header exceeds read budget");
                }
                Element element = readElement(file, header.end, false);
                if (element.id != TRACKS) {
                    // Tracks must precede the first Cluster
                    if (element.id == CLUSTER) {
                        break;
                    }
                    file.seek(element.end);
                    continue;
                }
                if (element.end - element.data > MAX_HEADER_BYTES) {
                    throw new UnexpectedLayoutException("WebM Tracks header too large");
                }
                removeFromTracks(file, element);
                return;
            }
            // Only the first Segment is searched; reaching a Cluster or the Segment's end without
            // Tracks lands on the missing-Tracks exception.
            break;
        }
        throw new UnexpectedLayoutException("WebM Tracks header missing");
    }

    private static void removeFromTracks(RandomAccessFile file, Element tracks) throws IOException {
        while (file.getFilePointer() < tracks.end) {
            Element entry = readElement(file, tracks.end, false);
            // 0xAE is the EBML TrackEntry ID; all other Tracks children are skipped.
            if (entry.id == 0xAE) {
                removeFromEntry(file, entry);
            }
            file.seek(entry.end);
        }
    }

    private static void removeFromEntry(RandomAccessFile file, Element entry) throws IOException {
        boolean opus = false;
        Element audio = null;
        while (file.getFilePointer() < entry.end) {
            Element element = readElement(file, entry.end, false);
            // CodecID is read only when it is exactly six bytes long, and a later CodecID
            // overrides an earlier one; the last Audio element seen is the one edited.
            if (element.id == 0x86 && element.end - element.data == 6) {
                byte[] value = new byte[6];
                file.readFully(value);
                opus = "A_OPUS".equals(new String(value, StandardCharsets.US_ASCII));
            } else if (element.id == 0xE1) {
                audio = element;
            }
            file.seek(element.end);
        }
        if (!opus || audio == null) {
            return;
        }
        file.seek(audio.data);
        while (file.getFilePointer() < audio.end) {
            Element element = readElement(file, audio.end, false);
            if (element.id == 0x6264) {
                // Total length including the ID and size bytes, e.g. bytes 62 64 81 10 give 4.
                long size = element.end - element.start;
                // A one-byte Void size field can hold at most 126 without becoming 0xFF, the
                // unknown-size pattern, so the total stays at most 128; 3 is the smallest possible
                // BitDepth element.
                if (size < 3 || size > 128) {
                    throw new UnexpectedLayoutException("Invalid WebM BitDepth size");
                }
                // Overwrite the BitDepth element in place with a Void element of the same total size
                file.seek(element.start);
                file.writeByte(0xEC);
                // Payload length with the one-byte vint marker, e.g. total 4 gives EC 82 00 00.
                file.writeByte((int) (size - 2) | 0x80);
                for (long i = 2; i < size; i++) {
                    file.writeByte(0);
                }
            }
            // The Void ends exactly where BitDepth ended, so the walk continues with the next
            // sibling.
            file.seek(element.end);
        }
    }

    /**
     * Returns the header start, payload start and payload end; the payload must fit within
     * parentEnd.
     */
    private static Element readElement(RandomAccessFile file, long parentEnd, boolean mayUseUnknownSize)
            throws IOException {
        long start = file.getFilePointer();
        long id = readVint(file, parentEnd, true);
        long size = readVint(file, parentEnd, false);
        long data = file.getFilePointer();
        if (size == -1) {
            if (!mayUseUnknownSize || id != SEGMENT) {
                throw new UnexpectedLayoutException("Unexpected unknown WebM element size");
            }
            size = parentEnd - data;
        }
        if (size > parentEnd - data) {
            throw new UnexpectedLayoutException("WebM element exceeds parent");
        }
        return new Element(id, start, data, data + size);
    }

    // Returns -1 for an element size whose value bits are all ones (unknown size)
    private static long readVint(RandomAccessFile file, long parentEnd, boolean elementId) throws IOException {
        if (file.getFilePointer() >= parentEnd) {
            throw new UnexpectedLayoutException("Truncated WebM element");
        }
        int first = file.readUnsignedByte();
        int mask = 0x80;
        int length = 1;
        while ((first & mask) == 0 && mask != 0) {
            mask >>= 1;
            length++;
        }
        // A zero first byte, an ID over four bytes, or trailing bytes past parentEnd are all
        // rejected.
        if (mask == 0 || elementId && length > 4 || length > parentEnd - file.getFilePointer() + 1) {
            throw new UnexpectedLayoutException("Invalid WebM variable integer");
        }
        long value = elementId ? first : first & (mask - 1);
        // Unknown only if the first byte's value bits are all ones and every further byte is 0xFF.
        boolean unknown = !elementId && value == mask - 1;
        for (int i = 1; i < length; i++) {
            int next = file.readUnsignedByte();
            value = (value << 8) | next;
            unknown &= next == 0xFF;
        }
        return unknown ? -1 : value;
    }

    /**
     * Absolute file offsets of one parsed element.
     */
    private static final class Element {
        final long id;
        final long start;
        final long data;
        final long end;

        Element(long id, long start, long data, long end) {
            this.id = id;
            this.start = start;
            this.data = data;
            this.end = end;
        }
    }

    static final class UnexpectedLayoutException extends IOException {
        UnexpectedLayoutException(String message) {
            super(message);
        }
    }
}
