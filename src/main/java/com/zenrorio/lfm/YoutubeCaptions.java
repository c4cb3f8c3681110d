/*
 * Looks up a YouTube video's caption tracks through the NewPipe extractor, downloads their VTT
 * bodies through DataClient, converts them to LRC with CaptionLrc and filters them with
 * LyricsQuality. fetch checks the id, sets up the downloader when needed, lists the tracks, picks
 * an ASR track and a creator track, and converts only the creator track right away. When there are
 * several creator tracks, it checks that track against the ASR text by token overlap. The returned
 * Fetched keeps the remaining tracks and converts them on demand in asr() and creatorForLyrics(),
 * caching per stream and sharing one budget of extra creator conversions.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.SubtitlesStream;

/**
 * Fetches a YouTube video's caption tracks through NewPipe and converts them to LRC lyrics.
 * Caption bodies are downloaded through {@link DataClient}.
 */
class YoutubeCaptions {

    /**
     * matches() must cover the whole string, so only exactly 11 characters from this alphabet
     * pass; full URLs or padded ids are rejected before any network work.
     */
    private static final Pattern YT_VIDEO_ID = SafeRegex.compile("[A-Za-z0-9_-]{11}");

    private YoutubeCaptions() {}

    /**
     * Caption tracks of one video, converted lazily. Besides the creator track picked in
     * {@link #fetch}, at most {@link #MAX_ADDITIONAL_CREATOR_BODIES} more creator tracks
     * are converted.
     */
    static class Fetched {
        private final List<SubtitlesStream> creatorStreams = new ArrayList<>();
        /**
         * Keyed by identity, so two tracks that compare equal still get separate entries. Null
         * results are stored too, and lookups use containsKey, so a track that failed to convert
         * is never downloaded again.
         */
        private final Map<SubtitlesStream, LyricsFetchTask.Result> creatorResults =
                new IdentityHashMap<>();
        private SubtitlesStream asrStream;
        private LyricsFetchTask.Result asrResult;
        /**
         * Set on the first uncancelled call to asr(), so the ASR track is converted at most once
         * even when the result is null.
         */
        private boolean asrTried;
        /**
         * Milliseconds; stays 0 when the extractor cannot report a length.
         */
        private long durationMs;
        /**
         * Result for the track picked in fetch; fetch sets it back to null when the ASR
         * cross-check rejects it.
         */
        LyricsFetchTask.Result creator;

        /**
         * Counts conversions beyond the picked creator track; asrLanguageReference and
         * creatorForLyrics both draw on it, so together they convert at most three more tracks.
         */
        private int additionalCreatorBodies;
        private static final int MAX_ADDITIONAL_CREATOR_BODIES = 3;

        /**
         * Walks the creator tracks in listing order for the first one whose base language equals
         * the ASR track's and that converts to a non-null result. Unconverted matches are
         * converted and cached, using the budget. Once the budget is spent, the next unconverted
         * match ends the search with null.
         */
        private LyricsFetchTask.Result asrLanguageReference() {
            String asrLanguage = CaptionLrc.baseLang(asrStream);
            if (asrLanguage == null) return null;
            for (SubtitlesStream stream : creatorStreams) {
                if (!asrLanguage.equals(CaptionLrc.baseLang(stream))) continue;
                if (!creatorResults.containsKey(stream)) {
                    if (additionalCreatorBodies >= MAX_ADDITIONAL_CREATOR_BODIES) return null;
                    additionalCreatorBodies++;
                    creatorResults.put(stream, convert(stream, false, durationMs));
                }
                LyricsFetchTask.Result result = creatorResults.get(stream);
                if (result != null) return result;
            }
            return null;
        }

        /**
         * Counts distinct base languages among the creator tracks, ignoring tracks whose language
         * is null; two or more makes the ASR language ambiguous.
         */
        private boolean hasMultipleCreatorLanguages() {
            Set<String> languages = new HashSet<>();
            for (SubtitlesStream stream : creatorStreams) {
                String language = CaptionLrc.baseLang(stream);
                if (language != null) languages.add(language);
            }
            return languages.size() >= 2;
        }

        /**
         * Asks CaptionLrc whether the catalog lyrics support the creator's synced LRC, given the
         * duration. A null answer rejects the track. Otherwise it builds a new Result tagged "yt"
         * from the returned LRC and leaves the input Result untouched.
         */
        private LyricsFetchTask.Result supportedCreator(LyricsFetchTask.Result creator,
                                                     String catalogLyrics) {
            if (creator == null) return null;
            String syncedLrc = CaptionLrc.catalogSupportedLrc(
                    creator.syncedLrc, catalogLyrics, durationMs);
            if (syncedLrc == null) return null;
            LyricsFetchTask.Result result = new LyricsFetchTask.Result();
            result.syncedLrc = syncedLrc;
            result.lyrics = LrcParser.stripTimestamps(syncedLrc);
            result.source = "yt";
            return result;
        }

        /**
         * A cancelled call returns before asrTried is set, so a later call can still try. A
         * cancellation during conversion leaves asrTried true and asrResult null.
         */
        LyricsFetchTask.Result asr() {
            if (CallScope.currentCancelled()) return null;
            if (!asrTried) {
                asrTried = true;
                if (asrStream != null) {
                    // With one creator language, or none, the ASR text is kept after conversion
                    // without any comparison.
                    boolean ambiguous = hasMultipleCreatorLanguages();
                    LyricsFetchTask.Result reference =
                            ambiguous ? asrLanguageReference() : null;
                    if (ambiguous && reference == null) {
                        Diagnostics.d("Lyrics: ambiguous multilingual ASR skipped without matching creator text");
                        return null;
                    }
                    // The && binds tighter than ||: an ambiguous ASR result must agree with the
                    // reference and keep at least 65% of its letters. For example, a 200-letter
                    // reference needs at least 130 ASR letters.
                    LyricsFetchTask.Result result = convert(asrStream, true, durationMs);
                    // With several creator languages, keep ASR only when it agrees with the
                    // same-language creator text and is not much shorter than it.
                    if (result != null && (!ambiguous
                            || LyricsQuality.agreesWithCatalog(result.lyrics, reference.lyrics)
                            && LyricsQuality.letterCount(result.lyrics)
                                    >= LyricsQuality.letterCount(reference.lyrics) * 0.65)) {
                        asrResult = result;
                    }
                }
            }
            return asrResult;
        }

        /**
         * Returns the track converted eagerly in fetch; null when cancelled, when no track was
         * picked, or when the ASR check rejected it.
         */
        LyricsFetchTask.Result creator() {
            if (CallScope.currentCancelled()) return null;
            return creator;
        }

        /**
         * The picked creator track is tried first. After that, every creator track is ranked by
         * how well its language fits the catalog text, and ranks are tested in order. List.sort is
         * stable, so tracks with equal rank keep their listing order.
         */
        LyricsFetchTask.Result creatorForLyrics(String catalogLyrics) {
            if (CallScope.currentCancelled() || catalogLyrics == null
                    || catalogLyrics.isEmpty()) return null;
            LyricsFetchTask.Result supported = creator == null ? null
                    : supportedCreator(creator, catalogLyrics);
            if (supported != null) return supported;
            // Try the other creator tracks, likeliest language first, within the conversion budget.
            List<SubtitlesStream> ordered = new ArrayList<>(creatorStreams);
            // Built once per call, because the script counts depend only on the catalog text.
            CatalogLanguageHint catalogHint = new CatalogLanguageHint(catalogLyrics);
            ordered.sort(
                    (SubtitlesStream firstStream, SubtitlesStream secondStream) -> Integer.compare(
                            catalogHint.rank(firstStream), catalogHint.rank(secondStream)));
            for (SubtitlesStream stream : ordered) {
                if (CallScope.currentCancelled()) return null;
                LyricsFetchTask.Result result;
                // Cached tracks, including the picked one and failed conversions, are reused
                // without using the budget.
                if (creatorResults.containsKey(stream)) {
                    result = creatorResults.get(stream);
                } else {
                    // continue rather than break: once the budget is spent, later tracks that are
                    // already cached can still be checked.
                    if (additionalCreatorBodies >= MAX_ADDITIONAL_CREATOR_BODIES) continue;
                    additionalCreatorBodies++;
                    result = convert(stream, false, durationMs);
                    creatorResults.put(stream, result);
                }
                // Converting downloads a body, so cancellation is checked again before the result
                // is compared with the catalog text.
                if (CallScope.currentCancelled()) return null;
                supported = supportedCreator(result, catalogLyrics);
                if (supported != null) return supported;
            }
            return null;
        }

        /**
         * Guesses likely languages from the Unicode scripts of the catalog text. likelyLanguages
         * is padded with spaces so rank can match whole codes with " xx ", and it is empty when no
         * script dominates.
         */
        private static final class CatalogLanguageHint {
            final String likelyLanguages;

            final String lower;

            CatalogLanguageHint(String text) {
                // Locale.ROOT keeps lowercasing independent of the device locale, so the Latin
                // letter checks in rank behave the same everywhere.
                lower = text.toLowerCase(Locale.ROOT);
                EnumMap<Character.UnicodeScript, Integer> counts =
                        new EnumMap<>(Character.UnicodeScript.class);
                int letters = 0;
                // Steps by code point so that supplementary characters count as one letter;
                // non-letters are skipped and do not count toward the 40% shares.
                for (int i = 0; i < text.length();) {
                    int codePoint = text.codePointAt(i);
                    i += Character.charCount(codePoint);
                    if (!Character.isLetter(codePoint)) continue;
                    letters++;
                    Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
                    counts.put(script, counts.getOrDefault(script, 0) + 1);
                }
                // Kana plus Han is tested before Hangul or Han alone, so Japanese text full of
                // kanji is not read as Chinese. For example, 10 letters with 3 hiragana and 2 Han
                // give 5, which is at least 4.0, so the result is " ja ".
                int japanese = counts.getOrDefault(Character.UnicodeScript.HIRAGANA, 0)
                        + counts.getOrDefault(Character.UnicodeScript.KATAKANA, 0);
                int han = counts.getOrDefault(Character.UnicodeScript.HAN, 0);
                int hangul = counts.getOrDefault(Character.UnicodeScript.HANGUL, 0);
                if (japanese >= 2 && japanese + han >= letters * 0.4) {
                    likelyLanguages = " ja ";
                } else if (hangul >= 8 && hangul >= letters * 0.4) {
                    likelyLanguages = " ko ";
                } else if (han >= 8 && han >= letters * 0.4) {
                    likelyLanguages = " zh ja ";
                } else {
                    // Picks the most frequent script. Because the comparison is strict, a tie
                    // keeps the script that comes first in enum order. Latin text ends in the
                    // default branch with no likely languages.
                    Character.UnicodeScript dominant = Character.UnicodeScript.UNKNOWN;
                    int dominantCount = 0;
                    for (Map.Entry<Character.UnicodeScript, Integer> entry
                            : counts.entrySet()) {
                        if (entry.getValue() > dominantCount) {
                            dominant = entry.getKey();
                            dominantCount = entry.getValue();
                        }
                    }
                    // For example, 20 letters with 9 Cyrillic give 9 ≥ 8 and 9 ≥ 8.0, so the
                    // Cyrillic language list is used.
                    if (dominantCount >= 8 && dominantCount >= letters * 0.4) {
                        switch (dominant) {
                            case CYRILLIC:
                                likelyLanguages = " ru uk bg sr mk be kk ky mn ";
                                break;
                            case ARABIC:
                                likelyLanguages = " ar fa ur ps ";
                                break;
                            case HEBREW:
                                likelyLanguages = " he iw yi ";
                                break;
                            case DEVANAGARI:
                                likelyLanguages = " hi mr ne ";
                                break;
                            case BENGALI:
                                likelyLanguages = " bn as ";
                                break;
                            case GREEK:
                                likelyLanguages = " el ";
                                break;
                            case ARMENIAN:
                                likelyLanguages = " hy ";
                                break;
                            case GEORGIAN:
                                likelyLanguages = " ka ";
                                break;
                            case TAMIL:
                                likelyLanguages = " ta ";
                                break;
                            case TELUGU:
                                likelyLanguages = " te ";
                                break;
                            case KANNADA:
                                likelyLanguages = " kn ";
                                break;
                            case MALAYALAM:
                                likelyLanguages = " ml ";
                                break;
                            case SINHALA:
                                likelyLanguages = " si ";
                                break;
                            case THAI:
                                likelyLanguages = " th ";
                                break;
                            case LAO:
                                likelyLanguages = " lo ";
                                break;
                            case KHMER:
                                likelyLanguages = " km ";
                                break;
                            case MYANMAR:
                                likelyLanguages = " my ";
                                break;
                            default:
                                likelyLanguages = "";
                                break;
                        }
                    } else {
                        likelyLanguages = "";
                    }
                }
            }

            /**
             * Lower ranks sort first: 0 for a likely language or a matching Latin diacritic, 1 for
             * English, 5 for other known languages and 10 when the track has no base language.
             */
            int rank(SubtitlesStream stream) {
                String language = CaptionLrc.baseLang(stream);
                if (language == null) return 10;
                if (likelyLanguages.contains(" " + language + " ")) return 0;
                // Resolve common Latin-script ambiguity using language-specific letters.
                // Turkish-only letters outrank English; other Latin text falls back to English
                // before unrelated languages.
                if (language.equals("tr") && (lower.indexOf('ğ') >= 0 || lower.indexOf('ı') >= 0
                        || lower.indexOf('ş') >= 0)) return 0;
                if (language.equals("es") && lower.indexOf('ñ') >= 0) return 0;
                if (language.equals("pt") && (lower.indexOf('ã') >= 0 || lower.indexOf('õ') >= 0)) {
                    return 0;
                }
                return language.equals("en") ? 1 : 5;
            }
        }

        /**
         * Reports only that an ASR track exists; whether it converts is known only after asr().
         */
        boolean hasAsr() {
            return asrStream != null && !CallScope.currentCancelled();
        }
    }

    /**
     * Lists a video's caption tracks through NewPipe and converts the creator track picked
     * for the video's original language. Returns an empty result when rate-limited,
     * cancelled, or when the id is not a YouTube video id.
     */
    static Fetched fetch(Context context, String videoId) {
        // The result is never null; every early exit returns this possibly empty instance.
        Fetched fetched = new Fetched();
        if (LimitedModeGate.isLimited() || CallScope.currentCancelled() || videoId == null
                || !YT_VIDEO_ID.matcher(videoId).matches()) return fetched;

        try {
            // The downloader is set up only the first time, and consent is accepted then. A
            // failure there is logged but does not stop the fetch.
            if (DataClient.getInstance() == null) {
                // Set up the shared downloader and accept YouTube's consent up front.
                DataClient.init(new OkHttpClient.Builder());
                try { YoutubeParsingHelper.setConsentAccepted(true); }
                catch (Exception e) { Diagnostics.w(e);
                    Logger.printStackTrace(e); }
            }
            if (NewPipe.getDownloader() == null) DataClient.initNewPipe();

            StreamExtractor extractor = NewPipe.getService(0).getStreamExtractor(
                    "https://www.youtube.com/watch?v=" + videoId);
            // fetchPage does the network request, so cancellation is checked right after it,
            // before any track is read.
            extractor.fetchPage();
            if (CallScope.currentCancelled()) return fetched;

            // The length is reported in seconds.
            try { fetched.durationMs = Math.max(0, extractor.getLength()) * 1000L; }
            catch (Exception e) { /* duration stays unknown (0) */ }

            // VTT is requested because convert passes the bodies to vttToLrc.
            List<SubtitlesStream> subs = extractor.getSubtitles(MediaFormat.VTT);
            if (subs == null || subs.isEmpty()) {
                Diagnostics.d("Lyrics: YT no caption tracks id=" + videoId);
                return fetched;
            }
            // The ASR track is picked first so that its language can stand in when the extractor
            // gives no original language.
            SubtitlesStream asr = CaptionLrc.pickAsrTrack(subs);
            String originalLanguage;
            try {
                // Uses the extractor's content language, lowercased. A missing or empty language,
                // or an exception, leaves null so that the ASR language is used instead.
                Locale contentLanguage = extractor.getLanguageInfo();
                originalLanguage = contentLanguage != null
                        && contentLanguage.getLanguage() != null
                        && !contentLanguage.getLanguage().isEmpty()
                        ? contentLanguage.getLanguage().toLowerCase(Locale.ENGLISH)
                        : null;
            } catch (Exception e) {
                originalLanguage = null;
            }
            if (originalLanguage == null) originalLanguage = CaptionLrc.baseLang(asr);
            SubtitlesStream creator = CaptionLrc.pickCreatorTrack(subs, originalLanguage);
            // The count drives both the log line and the decision to cross-check the picked track
            // against ASR.
            int creatorTracks = CaptionLrc.creatorTrackCount(subs);
            try {
                // Wrapped so that a failure while building the log text cannot abort the fetch.
                Diagnostics.d("Lyrics: YT captions id=" + videoId
                        + " tracks=" + subs.size() + " creatorTracks=" + creatorTracks
                        + " original=" + originalLanguage
                        + " creator=" + (creator != null ? creator.getLanguageTag()
                                : (creatorTracks > 0 ? "SKIPPED(translations/ambiguous)" : "-"))
                        + " asr=" + (asr != null ? asr.getLanguageTag() : "-"));
            } catch (Exception e) {
                Diagnostics.d("Lyrics: YT captions listed");
            }
            // Stored even when no creator track is picked, so asr() can still run later.
            fetched.asrStream = asr;
            for (SubtitlesStream sub : subs)
                if (sub != null && !sub.isAutoGenerated()) fetched.creatorStreams.add(sub);
            // Without a picked track, only the lazy paths in Fetched remain.
            if (creator == null) return fetched;
            fetched.creator = convert(creator, false, fetched.durationMs);
            // Caching here, null included, keeps creatorForLyrics from converting this track again
            // or using budget for it.
            fetched.creatorResults.put(creator, fetched.creator);
            // With several creator tracks, check the picked one against the ASR text so a
            // translation is not taken for the original.
            if (fetched.creator != null && asr != null && creatorTracks > 1) {
                // Calling asr() converts and caches the ASR text now. When creator languages are
                // ambiguous, this may also convert a same-language creator track.
                LyricsFetchTask.Result ref = fetched.asr();
                // Without ASR text the picked track cannot be confirmed, so it is dropped rather
                // than risk taking a translation for the original.
                if (ref == null || ref.lyrics == null) { fetched.creator = null; return fetched; }
                double overlap = CaptionLrc.tokenOverlap(fetched.creator.lyrics, ref.lyrics);
                // For example, an overlap of 0.10 rejects the track and 0.20 keeps it.
                if (overlap < 0.15) {
                    try {
                        Diagnostics.w(
                                "Lyrics: YT creator track " + creator.getLanguageTag()
                                + " rejected — overlap with ASR "
                                + String.format(Locale.ROOT, "%.2f", overlap) + " (translation?)");
                    } catch (Exception e) {
                        Diagnostics.w("Lyrics: YT creator track rejected (translation?)");
                    }
                    fetched.creator = null;
                } else {
                    try {
                        Diagnostics.d(
                                "Lyrics: YT creator track validated against ASR, overlap "
                                + String.format(Locale.ROOT, "%.2f", overlap));
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged only when not cancelled. Fields set before the failure stay in
            // the returned result.
            if (!CallScope.currentCancelled()) {
                try {
                    Diagnostics.d("Lyrics: YT subtitle fetch miss: " + e.getMessage());
                } catch (Exception ignored) { Diagnostics.d("Lyrics: YT subtitle fetch miss"); }
                Logger.printStackTrace(e);
            }
        }
        return fetched;
    }

    /**
     * Returns null on cancellation, on an empty URL or body, on LRC that LyricsQuality judges
     * unusable, on empty plain text or on any exception. The asr flag and the duration are passed
     * to both conversion and assessment.
     */
    private static LyricsFetchTask.Result convert(SubtitlesStream stream, boolean asr, long durationMs) {
        if (CallScope.currentCancelled()) return null;
        try {
            String vtt = stream.getContent();
            if (vtt == null || vtt.isEmpty()) return null;
            // getContent supplies the body's URL here, so the real VTT text is downloaded before
            // conversion.
            vtt = fetchBody(vtt); // download the caption body from its URL
            if (CallScope.currentCancelled() || vtt == null || vtt.isEmpty()) return null;
            String lrc = CaptionLrc.vttToLrc(vtt, asr, durationMs);
            LyricsQuality.Assessment assessment = LyricsQuality.assess(lrc, asr, durationMs);
            if (lrc == null || !assessment.usable) {
                Diagnostics.d("Lyrics: YT captions unusable asr=" + asr
                        + " reason=" + assessment.reason);
                return null;
            }
            String text = LrcParser.stripTimestamps(lrc);
            if (text == null || text.trim().isEmpty()) return null;
            LyricsFetchTask.Result r = new LyricsFetchTask.Result();
            r.lyrics = text;
            r.syncedLrc = lrc;
            r.source = asr ? "yt-asr" : "yt"; // automatic captions get their own source tag
            return r;
        } catch (Exception e) {
            // Cancelled: stay silent.
            if (CallScope.currentCancelled()) return null;
            try { Diagnostics.d("Lyrics: YT subtitle convert miss asr=" + asr + ": " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.d("Lyrics: YT subtitle convert miss"); }
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Downloads a caption body through {@link DataClient}. Returns null when no
     * downloader is set up, no stream is returned, or the body exceeds 2 MiB. Checks for
     * cancellation before each chunk is stored.
     */
    private static String fetchBody(String url) throws IOException {
        // Cancellation is checked before the request and again after each chunk is read.
        CallScope.checkCurrent();
        DataClient downloader = DataClient.getInstance();
        if (downloader == null) return null;
        try (InputStream in = downloader.stream(url)) {
            if (in == null) { if (in != null) in.close(); return null; }
            ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                CallScope.checkCurrent();
                total += n;
                // The limit is 2 MiB (2097152 bytes). It is checked before writing, so 256 full
                // chunks of 8192 bytes still pass, but one more byte returns null.
                if (total > 2097152) { return null; }
                out.write(buf, 0, n);
            }
            // Bytes are decoded as UTF-8 only after the whole body has been read, so multibyte
            // characters split across chunks stay intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
