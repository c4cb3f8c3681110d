/*
 * Resolves a YouTube page URL to a playable stream URL through the NewPipe extractor. It chooses
 * among muxed MP4/3GP streams and, in merge mode, among video-only streams that the device can
 * decode and that have matching audio. Each resolver fetches the page, scans the extractor's
 * stream lists, applies a resolution policy and retries a bounded number of times, returning null
 * or an empty list instead of throwing. Video-only candidates go through mergeContainerOf, which
 * classifies container and codec and then asks decodable, a MediaCodecList probe with a shared
 * static cache and a backoff after probe failures. DataClient.ensureReady runs before any
 * extractor use.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.VideoStream;

// Resolves YouTube stream URLs through the NewPipe extractor.
public class EdgeProvider extends StreamLinkTask {

    // A selectable resolution; video-only entries need an audio track merged in.
    static class QualityOption {
        /**
         * Height in pixels, taken from the first digit run of the stream's resolution label;
         * fetchQualities sorts options by it, highest first.
         */
        final int res;
        final boolean videoOnly;       // needs an audio stream merged in
        long sizeBytes = -1;           // known/estimated size; -1 unknown
        QualityOption(int res, boolean videoOnly) { this.res = res; this.videoOnly = videoOnly; }
    }
    /**
     * As a videoQuality argument to the four-argument getLink, selects the lowest muxed resolution
     * available.
     */
    static final int QUALITY_LOWEST = -1;
    /**
     * Any cap at or above this routes getLink(track) through getHighestLink and makes
     * pickVideoOnlyStream rank by highest resolution. The muxed fallback maps it to 0, the
     * highest-below-800p policy.
     */
    static final int QUALITY_MAX = 100000;   // sentinel for "maximum"
    // MP4 video-only itags
    private static final Set<Integer> MP4_VIDEO_ONLY_ITAGS = new HashSet<>(Arrays.asList(
        160, 133, 134, 135, 212, 136, 298, 137, 299, 266,
        394, 395, 396, 397, 398, 399, 400, 401));
    // WebM VP9 video-only itags
    private static final Set<Integer> VP9_VIDEO_ONLY_ITAGS = new HashSet<>(Arrays.asList(
        278, 242, 243, 244, 245, 246, 247, 302, 248, 303, 271, 308, 272, 313, 315));
    // AV1 itags (subset of MP4_VIDEO_ONLY_ITAGS)
    private static final Set<Integer> AV1_VIDEO_ONLY_ITAGS = new HashSet<>(Arrays.asList(
        394, 395, 396, 397, 398, 399, 400, 401));

    // How a video-only stream can be merged with audio.
    static final int MERGE_NONE  = 0;   // not mergeable
    static final int MERGE_MP4   = 1;   // MP4 video-only, merged with M4A audio
    static final int MERGE_WEBM  = 2;   // WebM VP9 video-only, merged with Opus audio

    // Decoder probe results are cached because each miss scans the whole MediaCodecList.
    private static final long DECODER_PROBE_BACKOFF_MS = 45_000L;
    // Standard 16:9 sizes, used to infer a width from a height.
    private static final int[][] DECODE_PROBE_SIZES = {
        {7680, 4320}, {3840, 2160}, {2560, 1440}, {1920, 1080},
        {1280, 720}, {854, 480}, {640, 360}, {426, 240}, {256, 144}
    };
    /**
     * Keys look like "video/avc:0:1920x1080@30" (mime, required profile, size hints as passed,
     * fps). Only definite answers are stored, both true and false, and the shown code only adds
     * entries, so a result holds for the rest of the process.
     */
    private static final ConcurrentHashMap<String, Boolean> DECODER_SUPPORT_CACHE =
            new ConcurrentHashMap<>();
    // elapsedRealtime of the last failed decoder probe
    private static volatile long decoderProbeFailedAtMs = -DECODER_PROBE_BACKOFF_MS;

    // The "probe threw, result unknown" line is logged only once per process.
    private static final AtomicBoolean PROBE_ERR_LOGGED = new AtomicBoolean();
    // mergeContainerOf runs per stream per selection pass, so its failure is logged only once.
    private static final AtomicBoolean MERGE_CLASSIFY_ERR_LOGGED = new AtomicBoolean();

    /**
     * Passes all arguments straight to StreamLinkTask, then sets engineID.
     */
    EdgeProvider(VideoTrack track, Context context, boolean flag) {
        super(track, context, flag);
        engineID = 100;
    }

    /**
     * Reports whether some non-encoder regular decoder for the mime type supports the profile the
     * codec string demands, at the hinted size and frame rate. It consults the cache first, then a
     * failure backoff, then scans MediaCodecList. Definite answers are cached; failed or partly
     * failed probes answer false without caching, so a later call can probe again.
     */
    private static boolean decodable(String mime, String codecString, int widthHint, int heightHint, int fpsHint) {
        // A missing or non-positive fps hint becomes 30, both in the cache key and in the rate
        // check.
        int fps = fpsHint > 0 ? fpsHint : 30;
        int rp = requiredProfile(mime, codecString);
        // The key uses the width hint before inference below, so a call with width 0 and one with
        // the inferred width are cached separately.
        String cacheKey = mime + ":" + rp + ":" + Math.max(widthHint, 0) + "x" + Math.max(heightHint, 0) + "@" + fps;
        Boolean cached = DECODER_SUPPORT_CACHE.get(cacheKey);
        if (cached != null) return cached;
        // After a failed probe, answer false without probing until the backoff has passed.
        if (SystemClock.elapsedRealtime() - decoderProbeFailedAtMs < DECODER_PROBE_BACKOFF_MS) {
            // The field starts at minus the backoff, so the first call always passes this check:
            // at elapsedRealtime 10,000 the difference is 55,000, not below 45,000.
            return false;
        }
        boolean supported = false;
        // A capability query of a matching decoder threw: the result is unknown and is not cached.
        boolean probeThrew = false;
        try {
            // Width inference: an exact 16:9 table height supplies its width, e.g. 1080 gives
            // 1920; otherwise the width is derived below.
            if (widthHint <= 0) {
                for (int[] size : DECODE_PROBE_SIZES) {
                    if (size[1] == heightHint) {
                        widthHint = size[0];
                        break;
                    }
                }
                if (widthHint <= 0 && heightHint > 0) {
                    // Height times 16/9, rounded up to even: 1001 * 16 / 9 = 1779, plus 1 = 1780,
                    // halved and doubled = 1780. With no height, width stays unset.
                    widthHint = ((heightHint * 16 / 9) + 1) / 2 * 2;
                }
            }
            // Any throw from building or reading the list escapes to the outer catch, which starts
            // the backoff.
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                // Ends the decoder scan as soon as one match is found; the inner break only leaves
                // the type loop.
                if (supported) break;
                if (codecInfo.isEncoder()) continue;
                for (String type : codecInfo.getSupportedTypes()) {
                    if (!mime.equalsIgnoreCase(type)) continue;
                    try {
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                        // Profile 0 means the codec string asked for no special profile, so any
                        // decoder of the type qualifies here.
                        if (rp != 0 && !profileSupported(caps, rp)) continue;
                        // Without a height there is nothing to size-check, so a type and profile
                        // match is enough.
                        if (heightHint <= 0) { supported = true; break; }
                        MediaCodecInfo.VideoCapabilities vc = caps.getVideoCapabilities();
                        // Portrait sizes may also be probed rotated, except on the MTK HEVC decoder of the mcv5a device.
                        boolean allowSwap = widthHint < heightHint
                                && !("OMX.MTK.VIDEO.DECODER.HEVC".equals(codecInfo.getName())
                                && "mcv5a".equals(Build.DEVICE));
                        // A portrait size passes if it fits either as given or, when swapping is
                        // allowed, rotated to landscape.
                        if (vc != null && (alignedSizeRateOk(vc, widthHint, heightHint, fps)
                                || (allowSwap && alignedSizeRateOk(vc, heightHint, widthHint, fps)))) {
                            supported = true;
                            break;
                        }
                    } catch (Throwable capabilityFailure) {
                        // A capability query that throws only marks the answer as unknown; the
                        // remaining decoders are still checked.
                        probeThrew = true;
                    }
                }
            }
        } catch (Throwable probeFailure) {
            // Records the failure time so calls within the next 45 seconds answer false without
            // scanning.
            decoderProbeFailedAtMs = SystemClock.elapsedRealtime();
            try {
                Diagnostics.w("Edge: decoder probe failed, not caching mime=" + mime + ": " + probeFailure.getMessage());
            } catch (Exception loggingFailure) {
            }
            return false;
        }
        // If nothing matched and some query threw, false is returned but not cached, since that
        // decoder might have matched.
        if (!supported && probeThrew) {
            if (PROBE_ERR_LOGGED.compareAndSet(false, true)) {
                try {
                    Diagnostics.d("Edge: decodable " + mime + " codec=" + codecString + " p" + rp + " "
                            + heightHint + "p" + fps + " = unknown (decoder probe threw), not caching — logged once");
                } catch (Exception loggingFailure) {
                }
            }
            return false;
        }
        // Only reached for a clean scan, so both true and false are final for this key.
        DECODER_SUPPORT_CACHE.put(cacheKey, supported);
        try {
            Diagnostics.d("Edge: decodable " + mime + " p" + rp + " " + heightHint + "p" + fps + " = " + supported);
        } catch (Exception loggingFailure) {
        }
        return supported;
    }

    // Profile the codec string demands (MediaCodecInfo.CodecProfileLevel):
    // VP9 profile 2/3, AV1 Main10, HEVC Main10. 0 = no profile check needed.
    private static int requiredProfile(String mime, String codecString) {
        // Maps a codec string to the 10-bit profile it implies, or 0. Parse errors, and strings
        // whose split leaves too few fields to index, fall through to 0, meaning no profile check.
        try {
            String codec = codecString != null ? codecString.toLowerCase(Locale.US) : "";
            if (codec.isEmpty()) return 0;
            String[] parts = codec.split("\\.");
            if ("video/x-vnd.on2.vp9".equals(mime) && parts[0].equals("vp09") && parts.length >= 2) {
                int p = Integer.parseInt(parts[1]);
                if (p == 2) return MediaCodecInfo.CodecProfileLevel.VP9Profile2;
                if (p == 3) return MediaCodecInfo.CodecProfileLevel.VP9Profile3;
            } else if ("video/av01".equals(mime) && parts[0].equals("av01") && parts.length >= 4) {
                // The fourth av01 field is the bit depth: "av01.0.08M.10" gives "10" and so
                // Main10.
                if (parts[3].startsWith("10")) return MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10;
            } else if ("video/hevc".equals(mime)
                    && (parts[0].equals("hev1") || parts[0].equals("hvc1")) && parts.length >= 2) {
                // The HEVC profile field may carry a letter prefix, so only its digits are kept:
                // "hvc1.2.4.L153" gives 2 and so Main10, while "1" stays 0.
                String p = parts[1].replaceAll("[^0-9]", "");
                if (!p.isEmpty() && Integer.parseInt(p) >= 2) {
                    return MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10;
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * True when the capabilities list the exact profile or one of the HDR variants listed below
     * for it; a throw while reading them counts as unsupported.
     */
    private static boolean profileSupported(MediaCodecInfo.CodecCapabilities caps, int profile) {
        try {
            for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
                if (pl.profile == profile) return true;
                // HDR variants of a 10-bit profile also cover it.
                if (profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2
                        && (pl.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR
                        || pl.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus)) return true;
                if (profile == MediaCodecInfo.CodecProfileLevel.VP9Profile3
                        && (pl.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR
                        || pl.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR10Plus)) return true;
                if (profile == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10
                        && (pl.profile == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10
                        || pl.profile == MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus)) return true;
                if (profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
                        && (pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                        || pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // Size/rate check with the size rounded up to the decoder's alignment.
    private static boolean alignedSizeRateOk(MediaCodecInfo.VideoCapabilities vc,
                                             int w,
                                             int h,
                                             int fps) {
        // Alignments are clamped to at least 1 so the rounding cannot divide by zero.
        try {
            int wa = Math.max(1, vc.getWidthAlignment());
            int ha = Math.max(1, vc.getHeightAlignment());
            // Rounds up to the next multiple: width 854 with alignment 16 gives (854 + 15) / 16 =
            // 54, times 16 = 864.
            int aw = ((w + wa - 1) / wa) * wa;
            int ah = ((h + ha - 1) / ha) * ha;
            return vc.areSizeAndRateSupported(aw, ah, fps);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the resolutions offered for a video, highest first: muxed MP4/3GP streams and, for
     * heights with no muxed stream, mergeable video-only streams. Any failure that survives the
     * retry yields an empty list, never null.
     */
    static List<QualityOption> fetchQualities(String youtubeUrl) {
        List<QualityOption> qualities = new ArrayList<>();
        try {
            // Must precede any extractor call; a throw here goes straight to the outer catch.
            DataClient.ensureReady();
            int attempts = 2;     // one retry on failure or empty result
            for (int a = 1; a <= attempts; a++) {
                try {
                    qualities.clear();   // no duplicates on retry
                    YoutubeStreamExtractor extractor =
                            (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(youtubeUrl);
                    // The page must be fetched before any stream list is read.
                    extractor.fetchPage();
                    Set<Integer> muxedRes = new HashSet<>();
                    for (VideoStream stream : extractor.getVideoStreams()) {
                        // Labels such as "720p60" reduce to "720"; labels with no digits are
                        // skipped.
                        String res = stripNonDigits(stream.getResolution());
                        if (res.isEmpty()) continue;
                        int height = Integer.parseInt(res);
                        // Muxed MP4/3GP streams, one per resolution.
                        if (stream.isUrl() && !stream.isVideoOnly() && isFtypContainer(stream)
                                && muxedRes.add(height)) {
                            QualityOption option = new QualityOption(height, false);
                            // -1 when the stream carries no known content length.
                            option.sizeBytes = itagContentLength(stream);
                            qualities.add(option);
                        }
                    }
                    // Mergeable video-only resolutions not available muxed, gated by audio
                    // availability (MP4 needs M4A, WebM needs Opus); MP4 replaces WebM at equal res.
                    String m4aUrl;
                    try {
                        // A failed audio pick is logged and treated as no M4A audio, so MP4
                        // video-only streams are not offered.
                        m4aUrl = NewPipeLinkProvider.pickOriginalAudio(extractor.getAudioStreams());
                    } catch (Exception audioPick) {
                        Logger.printStackTrace(audioPick);
                        m4aUrl = null;
                    }
                    String opusUrl;
                    try { opusUrl = NewPipeLinkProvider.pickOpusAudio(extractor.getAudioStreams()); }
                    catch (Exception e) { Logger.printStackTrace(e); opusUrl = null; }
                    boolean hasM4a = m4aUrl != null && !m4aUrl.isEmpty();
                    boolean hasOpus = opusUrl != null && !opusUrl.isEmpty();
                    Map<Integer, VideoStream> videoOnly = new HashMap<>();
                    for (VideoStream stream : extractor.getVideoOnlyStreams()) {
                        String res = stripNonDigits(stream.getResolution());
                        if (res.isEmpty()) continue;
                        int height = Integer.parseInt(res);
                        // A muxed stream at this height already exists, so a merged one would add
                        // nothing.
                        if (muxedRes.contains(height)) continue;
                        int container = EdgeProvider.mergeContainerOf(stream);
                        if (container == MERGE_NONE) continue;
                        if (container == MERGE_MP4 && !hasM4a) continue;
                        if (container == MERGE_WEBM && !hasOpus) continue;
                        VideoStream prev = videoOnly.get(height);
                        // Otherwise the first stream seen at a height is kept, so among
                        // same-container streams list order decides.
                        if (prev == null || (container == MERGE_MP4 && EdgeProvider.mergeContainerOf(prev) == MERGE_WEBM)) {
                            videoOnly.put(height, stream);
                        }
                    }
                    // Size = video-only size plus the size of the audio it is merged with, when known.
                    long audioFallback = -1;   // -1 if unknown
                    // Sizes are found by matching the picked audio URL against the audio list; -1
                    // when absent.
                    long m4aSize = audioContentLengthFor(extractor.getAudioStreams(), m4aUrl);
                    long opusSize = audioContentLengthFor(extractor.getAudioStreams(), opusUrl);
                    for (Map.Entry<Integer, VideoStream> entry : videoOnly.entrySet()) {
                        VideoStream stream = entry.getValue();
                        boolean webm = EdgeProvider.mergeContainerOf(stream) == MERGE_WEBM;
                        QualityOption option = new QualityOption(entry.getKey(), true);
                        long videoSize = itagContentLength(stream);
                        long audioSize = webm ? opusSize : m4aSize;
                        // Example: video 40,000,000 and audio 3,000,000 bytes give 43,000,000;
                        // unknown audio leaves the video size; unknown video gives -1.
                        option.sizeBytes = (videoSize > 0) ? (audioSize > 0 ? videoSize + audioSize : videoSize)
                                : audioFallback;
                        qualities.add(option);
                    }
                    // An empty result triggers the one retry, with no pause; a second empty pass
                    // ends the loop with an empty list.
                    if (!qualities.isEmpty()) break;
                } catch (Exception e) {
                    Diagnostics.w("Edge fetchQualities: attempt " + a + " failed: " + e.getMessage());
                    // The last attempt's exception reaches the outer catch, which empties the
                    // list.
                    if (a == attempts) throw e;
                }
            }

            // Descending by height; the subtraction cannot overflow for pixel heights.
            Collections.sort(qualities, (a, b) -> b.res - a.res);
            Diagnostics.d("Edge fetchQualities: found=" + qualities.size());
        } catch (Exception e) {
            qualities.clear();
            Diagnostics.w("Edge fetchQualities: failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
        return qualities;
    }

    // Highest resolution available: a mergeable video-only stream when it beats the
    // best muxed stream, else the muxed stream.
    private static String getHighestLink(VideoTrack track, int retries) {
        // Used only in merge mode at maximum quality; sets track.resolvedIsVideoOnly to match the
        // URL it returns.
        try {
            DataClient.ensureReady();
            // Retry counts below 1 still run one attempt.
            int attempts = Math.max(1, retries);
            for (int a = 1; a <= attempts; a++) {
                try {
                    YoutubeStreamExtractor extractor =
                            (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(track.youtubeURL);
                    extractor.fetchPage();
                    int muxedMax = 0;
                    String muxedUrl = "";
                    for (VideoStream stream : extractor.getVideoStreams()) {
                        String res = stripNonDigits(stream.getResolution());
                        if (res.isEmpty()) continue;
                        int h = Integer.parseInt(res);
                        // Strictly greater, so the first muxed stream listed at the top height
                        // wins.
                        if (stream.isUrl() && !stream.isVideoOnly() && isFtypContainer(stream) && h > muxedMax) {
                            muxedMax = h;
                            muxedUrl = stream.getContent();
                        }
                    }
                    String m4aUrl;
                    try {
                        m4aUrl = NewPipeLinkProvider.pickOriginalAudio(extractor.getAudioStreams());
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                        m4aUrl = null;
                    }
                    String opusUrl;
                    try {
                        opusUrl = NewPipeLinkProvider.pickOpusAudio(extractor.getAudioStreams());
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                        opusUrl = null;
                    }
                    boolean hasM4a = m4aUrl != null && !m4aUrl.isEmpty();
                    boolean hasOpus = opusUrl != null && !opusUrl.isEmpty();
                    // QUALITY_MAX makes the picker rank candidates purely by highest resolution.
                    VideoStream vo = pickVideoOnlyStream(extractor.getVideoOnlyStreams(), QUALITY_MAX, hasM4a, hasOpus);
                    int voRes = 0;
                    String voUrl = "";
                    if (vo != null) {
                        // An unparsable label leaves voRes at 0, so the muxed stream wins.
                        try { voRes = Integer.parseInt(stripNonDigits(vo.getResolution())); } catch (Exception ignored) {}
                        voUrl = vo.getContent();
                    }
                    // Strictly greater: at equal heights the muxed stream is preferred, as it
                    // needs no merge.
                    if (voRes > muxedMax && voUrl != null && !voUrl.isEmpty()) {
                        track.resolvedIsVideoOnly = true;
                        Diagnostics.d("Edge getHighestLink: video-only " + voRes + "p beats muxed " + muxedMax + "p");
                        return voUrl;
                    }
                    if (!muxedUrl.isEmpty()) {
                        track.resolvedIsVideoOnly = false;
                        Diagnostics.d("Edge getHighestLink: muxed " + muxedMax + "p wins (video-only " + voRes + "p)");
                        return muxedUrl;
                    }
                    // Having neither stream is a final answer; only exceptions lead to another
                    // attempt.
                    return null;
                } catch (Exception e) {
                    Diagnostics.w("Edge getHighestLink: attempt " + a + " failed: " + e.getMessage());
                    if (a == attempts) throw e;
                    // Backoff grows with the attempt: 1 s after the first failure, 2 s after the
                    // second.
                    try { Thread.sleep(a * 1000L); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return null; }
                    if (Thread.interrupted()) return null;
                }
            }
        } catch (Exception e) {
            Diagnostics.w("Edge getHighestLink: failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * Three attempts by default.
     */
    static String getLink(VideoTrack track, Context context) {
        return getLink(track, context, 3);
    }

    // Merge mode: QUALITY_MAX takes the best stream (video-only allowed), a positive cap a
    // mergeable video-only stream; otherwise, or when those fail, a muxed stream.
    static String getLink(VideoTrack track, Context context, int maxRetries) {
        // Chooses the path from the track's merge flag and cap, and records in
        // track.resolvedIsVideoOnly which kind of URL came back.
        if (track == null) return null;
        if (track.videoQualityMerge && track.videoQualityMax >= QUALITY_MAX) {
            String best = getHighestLink(track, maxRetries);
            if (best != null && !best.isEmpty()) return best;
            Diagnostics.w("Edge getLink: highest-resolve failed, degrading to plain muxed");
        } else if (track.videoQualityMerge && track.videoQualityMax > 0) {
            String capped = getVideoOnlyLink(track.youtubeURL, maxRetries, track.videoQualityMax);
            if (capped != null && !capped.isEmpty()) {
                track.resolvedIsVideoOnly = true;
                return capped;
            }
            Diagnostics.w("Edge getLink: no mergeable video-only stream, degrading to muxed cap=" + track.videoQualityMax);
        }
        // QUALITY_MAX becomes 0 (highest below 800p); other values pass through, e.g. 720 stays
        // 720 and QUALITY_LOWEST stays -1.
        int legacyCap = track.videoQualityMax >= QUALITY_MAX ? 0 : track.videoQualityMax;
        String url = getLink(track.youtubeURL, context, maxRetries, legacyCap);
        // The flag is only changed on success, so a failed call leaves it as it was.
        if (url != null && !url.isEmpty()) track.resolvedIsVideoOnly = false;
        return url;
    }

    static String getLink(String youtubeUrl, Context context) {
        return getLink(youtubeUrl, context, 3);
    }

    static String getLink(String youtubeUrl, Context context, int maxRetries) {
        return getLink(youtubeUrl, context, maxRetries, 0);
    }

    // Muxed MP4/3GP stream. videoQuality:
    //   QUALITY_LOWEST: lowest available
    //   positive: lowest at or above the cap, else highest below it
    //   0: highest below 800p
    // Falls back to the highest below 800p, then to the lowest available.
    static String getLink(String youtubeUrl, Context context, int maxRetries, int videoQuality) {
        // The attempt count is used as given: zero or a negative value runs no attempt and the
        // method returns null.
        int attempts = maxRetries;

        try {
            // A throw here skips the loop and ends in the outer catch with null.
            DataClient.ensureReady();

            for (int attempt = 1; attempt <= attempts; attempt++) {
                try {
                    int playableRes = 0;   // highest below 800p
                    String playableUrl = "";
                    // MAX_VALUE is the not-found marker for the lowest resolution; lowestUrl stays
                    // empty until a stream qualifies.
                    int lowestRes = Integer.MAX_VALUE;
                    String lowestUrl = "";
                    int capRes = 0;   // lowest at or above the cap
                    String capUrl = "";
                    int belowCapRes = 0;   // highest below the cap
                    String belowCapUrl = "";

                    YoutubeStreamExtractor extractor = (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(youtubeUrl);

                    extractor.fetchPage();

                    List<VideoStream> videoStreams = extractor.getVideoStreams();
                    for (VideoStream stream : videoStreams) {
                        String res = stripNonDigits(stream.getResolution());

                        if (!res.isEmpty()) {
                            int streamRes = Integer.parseInt(res);

                            // Only muxed URL streams in an MP4 or 3GP container are candidates for
                            // any of the four choices.
                            if (stream.isUrl() && !stream.isVideoOnly() && isFtypContainer(stream)) {
                                if (streamRes < 800 && streamRes > playableRes) {
                                    playableUrl = stream.getContent();
                                    playableRes = streamRes;
                                }
                                if (streamRes < lowestRes) {
                                    lowestUrl = stream.getContent();
                                    lowestRes = streamRes;
                                }
                                if (videoQuality > 0) {
                                    if (streamRes >= videoQuality) {
                                        // The emptiness test is needed because capRes starts at 0,
                                        // which no height is below.
                                        if (capUrl.isEmpty() || streamRes < capRes) {
                                            capUrl = stream.getContent();
                                            capRes = streamRes;
                                        }
                                    } else if (streamRes > belowCapRes) {
                                        belowCapUrl = stream.getContent();
                                        belowCapRes = streamRes;
                                    }
                                }
                            }
                        }
                    }

                    String finalUrl;
                    int chosenRes;
                    // Example with muxed 360, 720 and 1080: cap 800 picks 1080, the lowest at or
                    // above; cap 1440 finds none above, so 1080 is taken as highest below; cap 0
                    // picks 720.
                    if (videoQuality == QUALITY_LOWEST && !lowestUrl.isEmpty()) {
                        finalUrl = lowestUrl;
                        chosenRes = lowestRes;
                    } else if (videoQuality > 0 && !capUrl.isEmpty()) {
                        finalUrl = capUrl;
                        chosenRes = capRes;
                    } else if (videoQuality > 0 && !belowCapUrl.isEmpty()) {
                        finalUrl = belowCapUrl;
                        chosenRes = belowCapRes;
                    } else {
                        finalUrl = playableUrl;
                        chosenRes = playableRes;
                    }
                    // Fallbacks: highest below 800p, then the lowest, e.g. when only 1080 exists
                    // and the cap is 0.
                    if (finalUrl.isEmpty() && !playableUrl.isEmpty()) {
                        finalUrl = playableUrl;
                        chosenRes = playableRes;
                    }
                    if (finalUrl.isEmpty() && !lowestUrl.isEmpty()) {
                        finalUrl = lowestUrl;
                        chosenRes = lowestRes;
                    }
                    // The default policy (cap 0) is not logged here.
                    if (videoQuality != 0) {
                        try {
                            Diagnostics.d("Edge getLink: cap=" + videoQuality + " chose res=" + chosenRes);
                        } catch (Exception loggingFailure) {
                        }
                    }

                    // Logs the chosen stream, or every available stream when nothing was chosen.
                    logVideoStreamChoice("PatrickBceFrederickBaseWars static", videoStreams, finalUrl, null);

                    // With no usable stream the attempt counts as unsuccessful and the loop tries
                    // again.
                    if (chosenRes > 0 && !finalUrl.isEmpty()) {
                        return finalUrl;
                    }
                } catch (Exception e) {
                    Diagnostics.w("Edge getLink: attempt " + attempt + " failed: " + e.getMessage());

                    // Rethrowing on the last attempt sends the error to the outer catch, which
                    // logs it and returns null.
                    if (attempt == attempts) throw e;
                }

                // Pauses of attempt seconds happen only for more than two attempts, e.g. 1 s, 2 s
                // and 3 s for the default three.
                if (attempts > 2) {
                    try {
                        Thread.sleep(attempt * 1000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;  // shutting down, don't keep retrying
                    }
                }
                // Thread.interrupted also clears the flag while stopping the retries.
                if (Thread.interrupted()) break;  // caller interrupted us, honor it
            }

            Diagnostics.w("Edge getLink: no suitable stream found");
        } catch (Exception e) {
            Diagnostics.w("Edge getLink: failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }

        return null;
    }

    // Best mergeable video-only stream URL for targetRes: the closest resolution, ties going
    // to the lower one and then to MP4; QUALITY_MAX takes the highest.
    static String getVideoOnlyLink(String youtubeUrl, int maxRetries, int targetRes) {
        // Zero or negative retries run no attempt and give null.
        int attempts = maxRetries;

        try {
            DataClient.ensureReady();

            for (int attempt = 1; attempt <= attempts; attempt++) {
                try {
                    YoutubeStreamExtractor extractor =
                            (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(youtubeUrl);
                    extractor.fetchPage();

                    boolean hasMp4Audio;
                    try {
                        // Only whether audio exists matters here; the audio URL itself is not
                        // returned.
                        String m4aUrl = NewPipeLinkProvider.pickOriginalAudio(extractor.getAudioStreams());
                        hasMp4Audio = m4aUrl != null && !m4aUrl.isEmpty();
                    }
                    catch (Exception e) { Logger.printStackTrace(e); hasMp4Audio = false; }

                    boolean hasOpusAudio;
                    try {
                        String opusUrl = NewPipeLinkProvider.pickOpusAudio(extractor.getAudioStreams());
                        hasOpusAudio = opusUrl != null && !opusUrl.isEmpty();
                    }
                    catch (Exception e) { Logger.printStackTrace(e); hasOpusAudio = false; }

                    // The picker drops streams whose matching audio is missing, so any result is
                    // mergeable.
                    VideoStream best = pickVideoOnlyStream(extractor.getVideoOnlyStreams(),
                            targetRes, hasMp4Audio, hasOpusAudio);
                    if (best != null && best.getContent() != null && !best.getContent().isEmpty()) {
                        Diagnostics.d("Edge getVideoOnlyLink: target=" + targetRes
                                + " chose " + best.getResolution() + " container=" + mergeContainerOf(best));
                        return best.getContent();
                    }
                    // No suitable stream is a final answer; only exceptions are retried.
                    return null;
                } catch (Exception e) {
                    Diagnostics.w("Edge getVideoOnlyLink: attempt " + attempt + " failed: " + e.getMessage());
                    if (attempt == attempts) throw e;
                }

                if (attempts > 2) {
                    try {
                        Thread.sleep(attempt * 1000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (Thread.interrupted()) break;  // caller interrupted us, honor it
            }
        } catch (Exception e) {
            Diagnostics.w("Edge getVideoOnlyLink: failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }

        return null;
    }

    /**
     * Picks the mergeable video-only stream closest to targetRes. Example with target 720: 480
     * (distance 240) beats 1080 (distance 360); 600 and 840 tie at 120, so 600 wins; at equal
     * heights MP4 replaces an earlier WebM. Streams without matching audio or a usable container
     * are counted as gated and skipped. Returns null for a null list or when no stream qualifies.
     */
    private static VideoStream pickVideoOnlyStream(List<VideoStream> videoOnly,
                                                   int targetRes,
                                                   boolean hasMp4Audio,
                                                   boolean hasOpusAudio) {
        // Null list is treated as no candidates.
        if (videoOnly == null) return null;
        VideoStream best = null;
        int bestRes = 0;
        long bestDist = Long.MAX_VALUE;
        int bestContainer = MERGE_NONE;
        int gated = 0, maxGatedRes = 0;   // streams skipped as not mergeable
        for (VideoStream stream : videoOnly) {
            String res = stripNonDigits(stream.getResolution());
            if (res.isEmpty()) continue;
            int streamRes;
            try { streamRes = Integer.parseInt(res); } catch (Exception e) { continue; }
            int container = mergeContainerOf(stream);
            // Each gated stream updates the count and highest gated height used only for the
            // diagnostic line below.
            if (container == MERGE_NONE) { gated++; if (streamRes > maxGatedRes) maxGatedRes = streamRes; continue; }
            if (container == MERGE_MP4 && !hasMp4Audio) { gated++; if (streamRes > maxGatedRes) maxGatedRes = streamRes; continue; }
            if (container == MERGE_WEBM && !hasOpusAudio) { gated++; if (streamRes > maxGatedRes) maxGatedRes = streamRes; continue; }
            // For QUALITY_MAX the distance is the negated height, so 2160 gives -2160 and beats
            // 1080 at -1080. The long cast keeps the difference exact.
            long dist = (targetRes >= QUALITY_MAX) ? -streamRes : Math.abs((long) streamRes - targetRes);
            // closer wins; on a tie the lower resolution, then MP4 over WebM
            if (best == null
                    || (dist != bestDist ? dist < bestDist
                    : streamRes != bestRes ? streamRes < bestRes
                    : container == MERGE_MP4 && bestContainer == MERGE_WEBM)) {
                // All four best-so-far values move together so later tie-breaks compare against
                // the current winner.
                best = stream;
                bestRes = streamRes;
                bestContainer = container;
                bestDist = dist;
            }
        }
        // Logs only when something was gated and the result misses the target, which includes
        // finding nothing (bestRes 0).
        if (gated > 0 && bestRes != targetRes) {
            Diagnostics.d("Edge pickVideoOnly: target=" + targetRes
                    + " chose=" + bestRes + " gated=" + gated + " maxGatedRes=" + maxGatedRes
                    + " m4a=" + hasMp4Audio + " opus=" + hasOpusAudio);
        }
        return best;
    }

    // Which merge path a video-only stream can take, by container, codec (or itag) and decoder support.
    static int mergeContainerOf(VideoStream stream) {
        // Only URL-delivered video-only streams with a known format suffix can be classified;
        // others are MERGE_NONE.
        try {
            if (!stream.isUrl() || !stream.isVideoOnly() || stream.getFormat() == null
                    || stream.getFormat().getSuffix() == null) {
                return MERGE_NONE;
            }
            String suffix = stream.getFormat().getSuffix();
            String rawCodec = stream.getCodec();
            String codec = rawCodec != null ? rawCodec.toLowerCase(Locale.US) : "";
            int width = 0;
            int height;
            // If the size getters throw, height becomes 0 and is recovered from the label below;
            // width stays 0 and decodable infers it.
            try {
                width = stream.getWidth();
                height = stream.getHeight();
            } catch (Throwable ignored) {
                height = 0;
            }
            // Falls back to the label's digits, e.g. "1440p" gives 1440; an unparsable label
            // leaves 0, and decodable then skips the size check.
            if (height <= 0) {
                try {
                    height = Integer.parseInt(stripNonDigits(stream.getResolution()));
                } catch (Exception ignored) {
                }
            }
            int fps;
            try {
                fps = stream.getFps();
            } catch (Throwable ignored) {
                fps = 0;
            }
            if (suffix.equalsIgnoreCase("mp4")) {
                // AV1 is the default, kept when the codec names av01/av1 or when an itag in the
                // AV1 set is used without a codec string.
                String mime = "video/av01";
                if (!codec.isEmpty()) {
                    if (!codec.startsWith("av01") && !codec.startsWith("av1")) {
                        if (codec.startsWith("hev") || codec.startsWith("hvc")) {
                            mime = "video/hevc";
                        } else if (codec.startsWith("avc1") || codec.startsWith("h264")) {
                            mime = "video/avc";
                        } else {
                            return MERGE_NONE;
                        }
                    }
                } else {
                    // no codec string: classify by itag
                    if (!MP4_VIDEO_ONLY_ITAGS.contains(stream.getItag())) return MERGE_NONE;
                    // MP4 itags outside the AV1 set are probed as AVC.
                    if (!AV1_VIDEO_ONLY_ITAGS.contains(stream.getItag())) mime = "video/avc";
                }
                // MP4 is mergeable only if some decoder supports the derived mime at this size and
                // rate.
                return decodable(mime, codec, width, height, fps) ? MERGE_MP4 : MERGE_NONE;
            }
            // WebM counts only for VP9, by codec string or, lacking one, by itag, and only if the
            // VP9 decoder probe passes.
            if (suffix.equalsIgnoreCase("webm")
                    && (!codec.isEmpty() ? codec.startsWith("vp9") || codec.startsWith("vp09")
                    : VP9_VIDEO_ONLY_ITAGS.contains(stream.getItag()))
                    && decodable("video/x-vnd.on2.vp9", codec, width, height, fps)) {
                return MERGE_WEBM;
            }
            return MERGE_NONE;
        } catch (Exception e) {
            // Only the first classification error per process is logged; each still yields
            // MERGE_NONE.
            if (MERGE_CLASSIFY_ERR_LOGGED.compareAndSet(false, true)) {
                Diagnostics.w("Edge mergeContainerOf: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            return MERGE_NONE;
        }
    }

    /**
     * True for MP4 or 3GP suffixes in any letter case; a null format or suffix, or a throw, gives
     * false.
     */
    private static boolean isFtypContainer(VideoStream stream) {
        try {
            return stream.getFormat() != null && stream.getFormat().getSuffix() != null
                    && (stream.getFormat().getSuffix().equalsIgnoreCase("mp4")
                    || stream.getFormat().getSuffix().equalsIgnoreCase("3gp"));
        } catch (Exception e) {
            return false;
        }
    }

    // Digits of the first digit run, e.g. "1080p60" -> "1080"; "" for null.
    private static String stripNonDigits(CharSequence text) {
        if (text == null) return "";
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(c);
            } else if (builder.length() > 0) {
                // Leading non-digits are skipped, so "hd720" gives "720", while "720p60" stops at
                // the "p".
                break;
            }
        }
        return builder.toString();
    }

    // Content length reported in the stream's itag info; -1 if unknown.
    private static long itagContentLength(Stream stream) {
        // A throw while reading the itag info also gives -1.
        try {
            return stream.getItagItem() != null ? stream.getItagItem().getContentLength() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Finds the audio stream whose content equals the given URL and returns its itag size; null
     * inputs or no match give -1.
     */
    private static long audioContentLengthFor(List<AudioStream> audios, String url) {
        try {
            if (url == null || url.isEmpty() || audios == null) return -1;
            for (AudioStream a : audios) {
                if (url.equals(a.getContent())) return itagContentLength(a);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return -1;
    }

    // Stream description for log lines: capitalized format suffix, resolution and itag.
    private static String describeVideoStream(VideoStream stream) {
        // Example: suffix "mp4" and label "720p" give "Mp4 720p (itag)".
        String formatName = "unknown";
        String suffix = stream.getFormat() != null ? stream.getFormat().getSuffix() : null;
        if (suffix != null && suffix.length() > 0) {
            formatName = Character.toUpperCase(suffix.charAt(0)) + suffix.substring(1).toLowerCase();
        }
        String resolution = stream.getResolution() != null ? stream.getResolution() : "unknown";
        return formatName + " " + resolution + " (" + stream.getItag() + ")";
    }

    /**
     * Finds the chosen stream by URL equality; when the URL is empty or matches none, logs every
     * available stream instead, as a warning.
     */
    private static void logVideoStreamChoice(String label,
                                             List<VideoStream> videoStreams,
                                             String chosenUrl,
                                             String videoId) {
        String chosenDescription = null;
        if (chosenUrl != null && !chosenUrl.isEmpty() && videoStreams != null) {
            for (VideoStream stream : videoStreams) {
                if (chosenUrl.equals(stream.getContent())) {
                    chosenDescription = describeVideoStream(stream);
                    break;
                }
            }
        }

        String idSuffix = videoId != null ? " id=" + videoId : "";

        if (chosenDescription != null) {
            try {
                Diagnostics.d(label + ": chose " + chosenDescription + idSuffix);
            } catch (Exception loggingFailure) {
            }
        } else {
            StringBuilder builder = new StringBuilder();
            if (videoStreams != null) {
                for (int i = 0; i < videoStreams.size(); i++) {
                    if (i > 0) builder.append(", ");
                    builder.append(describeVideoStream(videoStreams.get(i)));
                }
            }
            try {
                Diagnostics.w(label + ": no chosen stream; available=[" + builder + "]" + idSuffix);
            } catch (Exception loggingFailure) {
            }
        }
    }

    // HEAD request for the size of a stream URL; -1 when unknown or on failure.
    static long probeContentLength(String url) {
        // Issues a HEAD request with 3-second connect and read timeouts, following redirects.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setInstanceFollowRedirects(true);
            long length = connection.getContentLengthLong();
            // A missing, zero or negative length reads as unknown.
            return length > 0 ? length : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including after a failure or an early return.
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    protected String getName() {
        return "Edge";
    }

    @Override
    protected int getType() {
        return 1;
    }

    /**
     * Resolves the highest muxed URL stream below 800p over up to five attempts. Unlike getLink,
     * any muxed URL stream counts, whatever its container. It returns null when every attempt
     * fails.
     */
    @Override
    protected String backgroundProcess() {
        Diagnostics.d("Provider2: resolve start id=" + t.videoId);

        try {
            String youtubeURL = t.youtubeURL;

            // Up to five attempts, pausing attempt seconds after each unsuccessful one: 1 s, then
            // 2 s and so on.
            int attempts = 5;

            try {
                DataClient.ensureReady();

                for (int attempt = 1; attempt <= attempts; attempt++) {
                    try {
                        int bestRes = 0;

                        String bestUrl = "";

                        YoutubeStreamExtractor extractor =
                                (YoutubeStreamExtractor) NewPipe.getService(0).getStreamExtractor(youtubeURL);

                        extractor.fetchPage();

                        List<VideoStream> videoStreams = extractor.getVideoStreams();

                        Diagnostics.d("Provider2: sources found count=" + videoStreams.size() + " attempt=" + attempt);

                        for (VideoStream stream : videoStreams) {
                            String res = stripNonDigits(stream.getResolution());

                            if (res.isEmpty()) continue;

                            // A label whose digit run is too long for an int throws here, failing
                            // the whole attempt.
                            int streamRes = Integer.parseInt(res);

                            // highest muxed stream below 800p
                            if (streamRes > bestRes
                                    && stream.isUrl() && !stream.isVideoOnly()
                                    && streamRes < 800) {
                                bestRes = streamRes;
                                bestUrl = stream.getContent();
                            }
                        }

                        // Logs the chosen stream, or the full list when bestUrl stayed empty.
                        logVideoStreamChoice("PatrickBceFrederickBaseWars", videoStreams, bestUrl, t.videoId);

                        try {
                            Diagnostics.d("Provider2: stream selected res=" + bestRes + " id=" + t.videoId);
                        } catch (Exception e) {
                            Diagnostics.d("Provider2: stream selected");
                        }

                        // A pass that finds no stream falls through to the pause and the next
                        // attempt.
                        if (bestRes > 0 && bestUrl != null && !bestUrl.isEmpty()) {
                            Diagnostics.i("Provider2: resolve success id=" + t.videoId);
                            return bestUrl;
                        }
                    } catch (Exception e) {
                        Diagnostics.w("Provider2: attempt " + attempt + " failed id=" + t.videoId);

                        // The last attempt's exception is caught just below, logged, and the
                        // method returns null.
                        if (attempt == attempts) throw e;
                    }

                    try { Thread.sleep(attempt * 1000L); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                    // Also clears the interrupt flag while ending the retries.
                    if (Thread.interrupted()) break;
                }
            } catch (Exception e) {
                Diagnostics.w("Provider2: resolve failed id=" + t.videoId);
                Diagnostics.w(e);
                Logger.printStackTrace(e);
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
        // Reached after every attempt ends without a URL, after an interrupt, or after a failure.
        Diagnostics.w("Provider2: no result id=" + t.videoId);
        return null;
    }
}
