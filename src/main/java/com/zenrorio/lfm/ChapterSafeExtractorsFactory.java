package com.zenrorio.lfm;

import android.net.Uri;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.List;
import java.util.Map;

/**
 * Wraps DefaultExtractorsFactory and replaces its Matroska extractor. Every setter is forwarded to
 * the delegate so the other extractors get the same settings, and is also kept here so the
 * replacement can be built with them.
 */
@SuppressWarnings("deprecation")
public final class ChapterSafeExtractorsFactory implements ExtractorsFactory {

    private final DefaultExtractorsFactory delegate;
    private SubtitleParser.Factory subtitleParserFactory;
    private boolean textTrackTranscodingEnabled;
    private boolean parseHagcMetadata;

    public ChapterSafeExtractorsFactory() {
        delegate = new DefaultExtractorsFactory();
        subtitleParserFactory = new DefaultSubtitleParserFactory();
        textTrackTranscodingEnabled = true;
        parseHagcMetadata = true;
    }

    @Override
    public synchronized Extractor[] createExtractors() {
        // Synchronized so a setter cannot change the flags or the parser factory while extractors
        // are being built.
        return replaceMatroska(delegate.createExtractors());
    }

    @Override
    public synchronized Extractor[] createExtractors(
            Uri uri, Map<String, List<String>> responseHeaders) {
        return replaceMatroska(delegate.createExtractors(uri, responseHeaders));
    }

    @Override
    public synchronized ChapterSafeExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(
            int codecsToParseWithinGopSampleDependencies) {
        delegate.experimentalSetCodecsToParseWithinGopSampleDependencies(
                codecsToParseWithinGopSampleDependencies);
        return this;
    }

    @Deprecated
    @Override
    public synchronized ChapterSafeExtractorsFactory experimentalSetTextTrackTranscodingEnabled(
            boolean textTrackTranscodingEnabled) {
        this.textTrackTranscodingEnabled = textTrackTranscodingEnabled;
        delegate.experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled);
        return this;
    }

    public synchronized ChapterSafeExtractorsFactory setParseHagcMetadata(
            boolean parseHagcMetadata) {
        this.parseHagcMetadata = parseHagcMetadata;
        return this;
    }

    @Override
    public synchronized ChapterSafeExtractorsFactory setSubtitleParserFactory(
            SubtitleParser.Factory subtitleParserFactory) {
        this.subtitleParserFactory = subtitleParserFactory;
        delegate.setSubtitleParserFactory(subtitleParserFactory);
        return this;
    }

    // Swaps each Matroska extractor of the delegate for the chapter-safe one,
    // passing on the flags that match this factory's settings.
    private Extractor[] replaceMatroska(Extractor[] extractors) {
        // The delegate's settings cannot be read back, so the flags are rebuilt from the fields
        // mirrored above.
        @MatroskaExtractor.Flags
        int flags = 0;
        // Each flag bit follows one setting being off. Both settings default to on, so by default
        // no flag is set.
        if (!textTrackTranscodingEnabled) {
            flags |= 2;
        }
        if (!parseHagcMetadata) {
            flags |= 4;
        }
        for (int index = 0; index < extractors.length; index++) {
            if (extractors[index] instanceof MatroskaExtractor) {
                // A new instance is built on each call, so no chapter state is shared between
                // extractors.
                extractors[index] = new ChapterSafeMatroskaExtractor(
                        subtitleParserFactory,
                        flags);
            }
        }
        return extractors;
    }

    /** Reports a ChapterAtom nested inside another one as an unknown element, so it is skipped. */
    private static final class ChapterSafeMatroskaExtractor extends MatroskaExtractor {
        private static final int ID_CHAPTER_ATOM = 0xB6;
        private static final int ELEMENT_TYPE_UNKNOWN = 0;

        /**
         * A boolean is enough. A nested atom is reported as unknown and skipped whole, so no inner
         * start or end arrives before the outer end clears the flag.
         */
        private boolean insideChapter;

        ChapterSafeMatroskaExtractor(
                SubtitleParser.Factory subtitleParserFactory,
                @Flags int flags) {
            super(subtitleParserFactory, flags);
        }

        @Override
        protected void startMasterElement(int elementId, long contentPosition, long contentSize)
                throws ParserException {
            super.startMasterElement(elementId, contentPosition, contentSize);
            if (elementId == ID_CHAPTER_ATOM) {
                // Set after super, so the outer atom itself was already typed normally by
                // getElementType.
                insideChapter = true;
            }
        }

        @Override
        protected void endMasterElement(int elementId) throws ParserException {
            super.endMasterElement(elementId);
            if (elementId == ID_CHAPTER_ATOM) {
                insideChapter = false;
            }
        }

        @Override
        protected int getElementType(int id) {
            int elementType = super.getElementType(id);
            if (id == ID_CHAPTER_ATOM && insideChapter) {
                return ELEMENT_TYPE_UNKNOWN;
            }
            return elementType;
        }

        @Override
        public void seek(long position, long timeUs) {
            super.seek(position, timeUs);
            // Reading resumes at an arbitrary position where the end of the current atom may never
            // be read, so the flag is reset.
            insideChapter = false;
        }
    }

}
