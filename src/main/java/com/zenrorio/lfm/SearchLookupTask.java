/*
 * Runs one lookup on a background thread that turns a query into VideoTrack results through the
 * NewPipe extractors of the given streaming service, then reports back through a SearchListener.
 * onPreExecute rewrites the query first: predefined labels and legacy "MYT: ..." labels become
 * playlist ids, queries holding the channel uploads prefix take the playlist path, and detected
 * links become either a playlist URL or a single-video URL; anything else stays a search.
 * doInBackground fetches either the first page or the page after the one passed in, drops search
 * streams that match user rules, converts items to tracks and marks already-downloaded ones. It
 * leaves page, playlistName, fetchSucceeded and the network error fields set for onPostExecute,
 * which picks the completion or the error callback from them.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * AsyncTask lifecycle fixes the order: onPreExecute sets the mode flags on the UI thread,
 * doInBackground reads them, and onPostExecute reads what doInBackground left behind.
 */
public class SearchLookupTask extends AsyncTask<Context, Void, ArrayList<VideoTrack>> {
    private static final Pattern playlistIdPattern = SafeRegex.compile("[?&]list=([^&]+)");
    /**
     * Tried in order against the host-stripped URL and the first find wins, e.g.
     * "watch?v=abc123&t=5" matches the first pattern at "?v=" and yields "abc123"; the last
     * pattern takes the leading run of letters, digits and hyphens, as in a bare id.
     */
    private static final Pattern[] videoIdPatterns = {
            SafeRegex.compile("\\?vi?=([^&]*)"),
            SafeRegex.compile("watch\\?.*v=([^&]*)"),
            SafeRegex.compile("(?:embed|vi?)/([^/?]*)"),
            SafeRegex.compile("^([A-Za-z0-9\\-]*)")
    };
    /**
     * Not final: the constructor may replace a blank query, and onPreExecute may rewrite it into a
     * playlist id or URL.
     */
    private String query;
    private SearchListener listener;
    private boolean newSearch;
    /**
     * On entry, the page to continue from (null for a first page); after doInBackground, the page
     * just fetched, which is handed back to the listener for the next request.
     */
    private InfoItemsPage<InfoItem> page;
    /**
     * Fixed at construction from whether a page was given; onPostExecute uses it to report an
     * empty continuation page as completion rather than error.
     */
    private final boolean isContinuation;
    /**
     * Set only in onPreExecute; selects the playlist branch of doInBackground.
     */
    private boolean isPlaylist = false;
    /**
     * Set only in onPreExecute for a detected link without a list parameter; it takes priority
     * over isPlaylist in doInBackground.
     */
    private boolean isSingleVideo = false;
    private StreamingService streamingService;

    /**
     * Names the step doInBackground last reached, so the failure and no-results logs can say where
     * the lookup stopped.
     */
    private String diagnosticStage = "setup";
    private final int diagnosticRequestId;
    /**
     * Volatile because it is written on the worker thread and read in onPostExecute; true only
     * when a branch of doInBackground ran to its end without throwing.
     */
    private volatile boolean fetchSucceeded;

    // Resolved in doInBackground; each one enables the downloaded badge for its media type.
    private boolean audioPermission = false;
    /**
     * Both flags start false and are filled from MainActivity once per run; applyDownloadFlags
     * skips a media type whose flag is false.
     */
    private boolean videoPermission = false;

    // Set only when the failure has a network-related cause (DNS, timeout, connect or SSL).
    private volatile boolean networkError = false;
    /**
     * One of "dns", "timeout", "connect", "ssl_handshake" or "ssl"; passed to onSearchError as
     * probeResult, and null when the failure had no network cause.
     */
    private volatile String networkErrorDetail = null;
    /**
     * Simple class name plus message of the network cause, e.g. "UnknownHostException: ...".
     */
    private volatile String networkErrorMessage = null;

    /**
     * Filled only when a playlist's first page is fetched; null for searches, single videos and
     * playlist continuations.
     */
    private String playlistName;

    /**
     * A non-null page marks this task as a continuation. A null or whitespace-only query is
     * replaced by the popular-worldwide label, which onPreExecute then compares against the same
     * resource and turns into that playlist's id.
     */
    SearchLookupTask(String query, InfoItemsPage<InfoItem> page, boolean newSearch, SearchListener listener, StreamingService streamingService, int diagnosticRequestId) {
        this.query = query;
        this.listener = listener;
        this.newSearch = newSearch;
        this.page = page;
        this.isContinuation = page != null;
        this.streamingService = streamingService;
        this.diagnosticRequestId = diagnosticRequestId;
        // Guards only the resource lookup; if it throws, the blank query is kept and the lookup
        // continues with it.
        try {
            if (query == null || query.trim().isEmpty()) {
                Diagnostics.d("Lookup: empty query, using default");
                this.query = StringResolver.getString(R.string.query_popular_worldwide);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Converts one search page into tracks: only STREAM items are kept, minus those whose
     * lower-cased title or uploader contains a rule; playlists, channels and other items are only
     * counted for the summary log. Example: rule "live" blocks a stream titled "Song (LIVE)"
     * because both sides are lower-cased before the substring check.
     */
    private ArrayList<VideoTrack> addInfoItemToList(InfoItemsPage<InfoItem> infoItemsPage, Context context) {
        ArrayList<VideoTrack> list = new ArrayList<>();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        int streams = 0, playlists = 0, channels = 0, other = 0;
        int dmcaBlocked = 0;
        int emptyRules = 0, invalidRules = 0;
        String matchedField = "none";
        String firstBlockedRule = null;
        long parseStart = android.os.SystemClock.elapsedRealtime();

        String rulesKey = StringResolver.getString(R.string.pref_key_dmca_rules);
        // A null array means no rules are stored, so nothing is filtered.
        org.json.JSONArray rulesArray = RestArchaeologyCornelis.getJSONArray(context, rulesKey, null);
        ArrayList<String> rules = new ArrayList<>();
        if (rulesArray != null) {
            for (int r = 0; r < rulesArray.length(); r++) {
                try {
                    // English locale keeps case folding independent of the device language. Only
                    // the blank check trims; a kept rule keeps any surrounding spaces, and they
                    // take part in the substring match.
                    String rule = rulesArray.getString(r).toLowerCase(java.util.Locale.ENGLISH);
                    if (rule.trim().isEmpty()) {
                        emptyRules++;
                    } else {
                        rules.add(rule);
                    }
                } catch (JSONException e) {
                    invalidRules++;
                }
            }
        }

        for (InfoItem infoItem : infoItemsPage.getItems()) {
            if (infoItem.getInfoType() == InfoItem.InfoType.STREAM) {
                streams++;

                boolean blocked = false;
                // With no rules every stream is converted, so the cast is only needed on the
                // filtering path.
                if (!rules.isEmpty()) {
                    StreamInfoItem streamInfoItem = (StreamInfoItem) infoItem;
                    String name = streamInfoItem.getName() != null ? streamInfoItem.getName().toLowerCase(java.util.Locale.ENGLISH) : "";
                    String uploader = streamInfoItem.getUploaderName() != null ? streamInfoItem.getUploaderName().toLowerCase(java.util.Locale.ENGLISH) : "";
                    for (String rule : rules) {
                        // The first matching rule blocks the item and the loop breaks, so each
                        // item adds at most one to dmcaBlocked.
                        if (name.contains(rule) || uploader.contains(rule)) {
                            blocked = true;
                            dmcaBlocked++;
                            // Only the first blocked item is described in the log; the title is
                            // tested first, so when both fields match, "title" is reported.
                            if (firstBlockedRule == null) {
                                matchedField = name.contains(rule) ? "title" : "uploader";
                                firstBlockedRule = rule;
                            }
                            break;
                        }
                    }
                }
                if (!blocked) {
                    list.add(itemToTrack(db, (StreamInfoItem) infoItem, context));
                }
            } else if (infoItem.getInfoType() == InfoItem.InfoType.PLAYLIST) {
                playlists++;
            } else if (infoItem.getInfoType() == InfoItem.InfoType.CHANNEL) {
                channels++;
            } else {
                other++;
            }
        }

        // The log is wrapped so a failure while building it never loses the converted list.
        try {
            String message = "Lookup: parse done req=" + diagnosticRequestId
                    + " received=" + infoItemsPage.getItems().size()
                    + " streams=" + streams
                    + " playlists=" + playlists
                    + " channels=" + channels
                    + " other=" + other
                    + " dmcaBlocked=" + dmcaBlocked
                    + " rules=" + rules.size()
                    + " emptyRules=" + emptyRules
                    + " invalidRules=" + invalidRules
                    + " firstRule=" + diagnosticText(firstBlockedRule)
                    + " matched=" + matchedField
                    + " kept=" + list.size()
                    + " hasNext=" + infoItemsPage.hasNextPage()
                    + " durMs=" + (android.os.SystemClock.elapsedRealtime() - parseStart);
            // Verbose when something was kept and every rule was usable; otherwise a warning, e.g.
            // 20 received streams all blocked leave the list empty and log at warning level.
            if (!list.isEmpty() && emptyRules <= 0 && invalidRules <= 0) {
                Diagnostics.v(message);
            } else {
                Diagnostics.w(message);
            }
        } catch (Exception e) {
            Diagnostics.w("Lookup: parse diagnostic failed "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
        // Records the stage so the failure log in doInBackground can point at flag setup.
        diagnosticStage = "library_flags";
        applyDownloadFlags(list, context, audioPermission, videoPermission);
        return list;
    }

    /**
     * Playlist pages carry StreamInfoItem only, so every item is converted with no rule filtering
     * and no per-type counts.
     */
    private ArrayList<VideoTrack> addStreamInfoItemToList(InfoItemsPage<StreamInfoItem> streamInfoItemInfoItemsPage, Context context) {
        ArrayList<VideoTrack> list = new ArrayList<>();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        for (StreamInfoItem infoItem : streamInfoItemInfoItemsPage.getItems()) {
            list.add(itemToTrack(db, infoItem, context));
        }
        applyDownloadFlags(list, context, audioPermission, videoPermission);
        return list;
    }

    /**
     * Sets {@code isAudioDownloadedBefore}/{@code isVideoDownloadedBefore} on the given results.
     * Audio (type 0) and video (type 1) are resolved separately, each only when its permission
     * is granted. Downloaded ids whose file no longer resolves on the device are dropped first,
     * then ids the user has hidden, so neither shows the downloaded badge.
     */
    static void applyDownloadFlags(java.util.List<VideoTrack> list,
                                   Context context,
                                   boolean audioPermission,
                                   boolean videoPermission) {
        // Nothing to do for an empty list or when neither media type may be checked.
        if (list == null || list.isEmpty() || (!audioPermission && !videoPermission)) return;
        try {
            // Tracks without a videoId are left out here and skipped again when flags are set, so
            // they never get a badge.
            java.util.ArrayList<String> ids = new java.util.ArrayList<>(list.size());
            for (VideoTrack t : list) {
                if (t.videoId != null) ids.add(t.videoId);
            }
            if (ids.isEmpty()) return;
            long dlStartMs = android.os.SystemClock.elapsedRealtime();
            // Each lookup runs only with its permission, otherwise an empty set stands in; the
            // isEmpty checks below keep that immutable empty set from being changed.
            java.util.Set<String> downloadedAudio = audioPermission
                    ? MediaLibrary.getInstance().filterDownloaded(
                    context, ids, 0)
                    : java.util.Collections.emptySet();
            try {
                Diagnostics.v("Lookup: audio dl flags durMs="
                        + (android.os.SystemClock.elapsedRealtime() - dlStartMs)
                        + " found=" + downloadedAudio.size());
            } catch (Exception ignored) {}
            // Timed separately from the audio lookup so each log line shows its own duration.
            long dlStartMs2 = android.os.SystemClock.elapsedRealtime();
            java.util.Set<String> downloadedVideo = videoPermission
                    ? MediaLibrary.getInstance().filterDownloaded(
                    context, ids, 1)
                    : java.util.Collections.emptySet();
            try {
                Diagnostics.v("Lookup: video dl flags durMs="
                        + (android.os.SystemClock.elapsedRealtime() - dlStartMs2)
                        + " found=" + downloadedVideo.size());
            } catch (Exception ignored) {}
            // Drop downloaded ids whose track no longer resolves to a file on the device.
            int droppedAudio = verifyOnDevice(downloadedAudio, context, 0);
            int droppedVideo = verifyOnDevice(downloadedVideo, context, 1);
            // Logged only when at least one stale id was removed from either set.
            if (droppedAudio + droppedVideo > 0) {
                try {
                    Diagnostics.i("Lookup: stale downloaded rows dropped audio="
                            + droppedAudio + " video=" + droppedVideo);
                } catch (Exception ignored) {}
            }
            // Hidden tracks never get the downloaded badge.
            try {
                // Hidden ids are read per type; if this block throws, the sets stay as verified
                // and badges are still applied from them.
                java.util.Set<String> excludedAudio = DatabaseHelper.getInstance(context)
                        .getHiddenVideoIds(0);
                java.util.Set<String> excludedVideo = DatabaseHelper.getInstance(context)
                        .getHiddenVideoIds(1);
                int removedAudio = 0, removedVideo = 0;
                // removeAll runs only when both sets have entries, and the removed count is the
                // size difference, e.g. 5 downloaded with 2 hidden leaves 3 and reports 2.
                if (!downloadedAudio.isEmpty() && !excludedAudio.isEmpty()) {
                    int before = downloadedAudio.size();
                    downloadedAudio.removeAll(excludedAudio);
                    removedAudio = before - downloadedAudio.size();
                }
                if (!downloadedVideo.isEmpty() && !excludedVideo.isEmpty()) {
                    int before = downloadedVideo.size();
                    downloadedVideo.removeAll(excludedVideo);
                    removedVideo = before - downloadedVideo.size();
                }
                if (removedAudio + removedVideo > 0) {
                    Diagnostics.d("Lookup: hidden tracks suppressed from downloaded badges"
                            + " audio=" + removedAudio + " video=" + removedVideo);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            // Flags are only ever set to true here, never cleared, so a track already marked keeps
            // its mark.
            for (VideoTrack t : list) {
                if (t.videoId == null) continue;
                if (downloadedAudio.contains(t.videoId)) t.isAudioDownloadedBefore = true;
                if (downloadedVideo.contains(t.videoId)) t.isVideoDownloadedBefore = true;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Null becomes "none"; other text is cut to its first 160 characters and line breaks become
     * spaces so each diagnostic stays on one log line.
     */
    private static String diagnosticText(String value) {
        if (value == null) return "none";
        return value.substring(0, Math.min(value.length(), 160))
                .replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Strips the configured host prefix, then returns group 1 of the first pattern that finds a
     * match, or null when none does.
     */
    static String extractVideoIdFromUrl(String url) {
        String urlWithoutHost = youTubeLinkWithoutProtocolAndDomain(url);
        for (Pattern pattern : videoIdPatterns) {
            Matcher matcher = pattern.matcher(urlWithoutHost);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    // Removes ids from videoIds whose track does not resolve to an existing file and returns how many
    // were removed. An empty resolver result is treated as a probe failure and removes nothing; when
    // every id of more than two is removed, a warning is logged as a possible partial index.
    private static int verifyOnDevice(java.util.Set<String> videoIds,
                                      Context context, int type) {
        int dropped = 0;
        try {
            if (videoIds.isEmpty()) return 0;
            int requested = videoIds.size();
            // The ids are copied into a list for the resolver, so it never works on the set that
            // is pruned below.
            java.util.ArrayList<String> probe = new java.util.ArrayList<>(videoIds);
            java.util.Map<String, LocalTrack> resolved =
                    MediaLibrary.getInstance().resolveTracksByVideoIds(context, probe, type);
            if (resolved == null || resolved.isEmpty()) {
                // Probe failure, not "no tracks resolved". A real drop-everything would remove
                // all N>0 requested ids; resolver silently returning empty would remove all of
                // them too. Can't distinguish; leaving flipped is the safer direction.
                try {
                    Diagnostics.w("Search: on-device verify resolved 0 of " + requested
                            + " — treating as probe failure, keeping badges");
                } catch (Exception ignored) {}
                return 0;
            }
            // Removes through the iterator while walking the set. An id is kept when its track
            // resolved and its file exists, or when checking throws; it is removed when it did not
            // resolve or the file is gone.
            for (java.util.Iterator<String> it = videoIds.iterator(); it.hasNext();) {
                String id = it.next();
                try {
                    LocalTrack track = resolved.get(id);
                    if (track != null && track.exists(context)) continue;
                } catch (Exception e) {
                    // Can't check the file — keep it as downloaded.
                    Logger.printStackTrace(e);
                    continue;
                }
                it.remove();
                dropped++;
            }
            // Every file of more than two failed the existence check: warn about a possibly partial index.
            if (dropped > 0 && dropped == requested && requested > 2) {
                try {
                    Diagnostics.w("Search: on-device verify dropped ALL "
                            + requested + " ids — suspect partial index");
                } catch (Exception ignored) {}
            }
            return dropped;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return dropped;
        }
    }

    /**
     * Removes the matched text from the URL, every literal occurrence of it, not only the match
     * position; with no match the URL is returned unchanged.
     */
    private static String youTubeLinkWithoutProtocolAndDomain(String url) {
        Pattern youtubePattern = getYouTubeUrlPattern();
        Matcher matcher = youtubePattern.matcher(url);
        if (matcher.find()) {
            return url.replace(matcher.group(), "");
        }
        return url;
    }

    // Cached to avoid regex recompilation on every URL check.
    private static Pattern youTubeUrlPatternCached;
    /**
     * Filled on first use; while the resource string is missing, a new match-nothing pattern is
     * built on each call, so a later non-empty resource still gets compiled and cached.
     */
    private static Pattern getYouTubeUrlPattern() {
        if (youTubeUrlPatternCached == null) {
            String pattern = StringResolver.getString(R.string.regex_youtube_url_prefix);
            // A missing pattern falls back to match-nothing and is not cached.
            if (pattern == null || pattern.isEmpty()) {
                return Pattern.compile("^$");
            }
            youTubeUrlPatternCached = Pattern.compile(pattern);
        }
        return youTubeUrlPatternCached;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds, dropping leading zero units: 59 gives
     * "0:59", 3725 gives "1:02:05", 90061 gives "1:01:01:01", and any negative value gives "0:00".
     * Locale.US keeps the digits ASCII.
     */
    static String getDurationString(long durationInSeconds) {
        if (durationInSeconds < 0) durationInSeconds = 0;
        long days = durationInSeconds / (60 * 60 * 24);
        durationInSeconds -= days * (60 * 60 * 24);
        long hours = durationInSeconds / (60 * 60);
        durationInSeconds -= hours * (60 * 60);
        long minutes = durationInSeconds / 60;
        long seconds = durationInSeconds - minutes * 60;
        if (days > 0) {
            return String.format(Locale.US, "%d:%02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        }
    }

    /**
     * Completion receives the kept tracks, the page to continue from, whether the service is
     * YouTube, and the playlist name, which is null outside a playlist's first page. Errors
     * receive the networkError, networkErrorDetail and networkErrorMessage fields.
     */
    public interface SearchListener {
        public void onSearchCompleted(ArrayList<VideoTrack> list, InfoItemsPage<InfoItem> page, boolean isHaveFavAndExclButton, String playlistName);

        void onSearchError(boolean isNetworkError, String probeResult, String networkErrorMessage);
    }

    // Cached to avoid regex recompilation on every search.
    private static Pattern ytLinkDetectPatternCached;
    /**
     * Same lazy caching and match-nothing fallback as getYouTubeUrlPattern; with the fallback,
     * onPreExecute finds no link and the query stays a search.
     */
    private static Pattern getYtLinkDetectPattern() {
        if (ytLinkDetectPatternCached == null) {
            String pattern = StringResolver.getString(R.string.regex_youtube_link_detect);
            if (pattern == null || pattern.isEmpty()) {
                return Pattern.compile("^$"); // match-nothing fallback, same rationale as getYouTubeUrlPattern
            }
            ytLinkDetectPatternCached = Pattern.compile(pattern);
        }
        return ytLinkDetectPatternCached;
    }

    private boolean isYoutube() {
        return streamingService instanceof YoutubeService;
    }

    /**
     * Builds one track from a search or playlist item. For YouTube the id comes from the URL; for
     * other services, or when extraction gives null, it is the URL's hashCode as decimal text,
     * which may be negative, e.g. "-1234567".
     */
    private VideoTrack itemToTrack(DatabaseHelper db, StreamInfoItem streamInfoItem, Context context) {
        String name = streamInfoItem.getName();
        String author = streamInfoItem.getUploaderName();
        String duration = getDurationString(streamInfoItem.getDuration());
        String albumArtUrl = null;
        String videoId;
        // A missing or empty thumbnail list only logs the error and leaves the art URL null; the
        // track is still created.
        try {
            albumArtUrl = streamInfoItem.getThumbnails().get(0).getUrl();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        if (isYoutube()) {
            videoId = extractVideoIdFromUrl(streamInfoItem.getUrl());
        } else {
            videoId = String.valueOf(streamInfoItem.getUrl().hashCode());
        }
        if (videoId == null) {
            videoId = String.valueOf(streamInfoItem.getUrl().hashCode());
        }

        VideoTrack track = new VideoTrack(context, name, author, albumArtUrl, streamInfoItem.getUrl(), videoId, false, false);

        track.setDurationText(duration);
        // Set from the service, not the URL: any service other than YouTube marks the track this
        // way.
        track.isSoundcloud = !isYoutube();
        return track;
    }

    /**
     * Logs the raw fetch result before conversion: received is -1 when the page or its item list
     * is null, and only the first extractor error and its direct cause are shown.
     */
    private void logFetchedPage(long fetchDurationMs) {
        try {
            int received = page != null && page.getItems() != null ? page.getItems().size() : -1;
            java.util.List<Throwable> errors = page != null ? page.getErrors() : null;
            int errorCount = errors != null ? errors.size() : 0;
            Diagnostics.d("Lookup: fetch done req=" + diagnosticRequestId
                    + " durMs=" + fetchDurationMs
                    + " received=" + received
                    + " extractorErrors=" + errorCount
                    + " hasNext=" + (page != null && page.hasNextPage()));
            if (errorCount > 0) {
                Throwable first = errors.get(0);
                Throwable cause = first != null ? first.getCause() : null;
                Diagnostics.w("Lookup: extractor error req=" + diagnosticRequestId
                        + " count=" + errorCount
                        + " first=" + diagnosticText(first != null
                        ? first.getClass().getSimpleName() + ": " + first.getMessage() : null)
                        + " cause=" + diagnosticText(cause != null
                        ? cause.getClass().getSimpleName() + ": " + cause.getMessage() : null));
            }
        } catch (Exception e) {
            Diagnostics.w("Lookup: page diagnostic failed " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Exact labels, in English and Turkish, that mapLegacyPredefined compares with equals, so a
     * label with extra spaces does not match.
     */
    private static final String MYT_POPULAR_TURKEY_PREFIX = "MYT: Popular Turkey";
    private static final String MYT_POPULAR_TURKEY_PREFIX_TR = "MYT: Popüler (Türkiye)";
    private static final String MYT_POPULAR_WORLDWIDE_PREFIX = "MYT: Popular Worldwide";
    private static final String MYT_POPULAR_WORLDWIDE_PREFIX_TR = "MYT: Popüler (Dünya)";
    private static final String MYT_POPULAR_THISWEEK_PREFIX = "MYT: Popular This Week";
    private static final String MYT_POPULAR_THISWEEK_PREFIX_TR = "MYT: Haftalık Popüler Şarkılar";
    private static final String MYT_LATEST_MUSICS_PREFIX = "MYT: Latest Musics";
    private static final String MYT_LATEST_MUSICS_PREFIX_TR = "MYT: Son Çıkanlar";

    // Maps legacy "MYT: ..." predefined-list labels to their playlist IDs. Returns null for any other query.
    private static String mapLegacyPredefined(String query) {
        if (MYT_POPULAR_TURKEY_PREFIX.equals(query) || MYT_POPULAR_TURKEY_PREFIX_TR.equals(query)) {
            return StringResolver.getString(R.string.playlist_popular_turkey_id);
        } else if (MYT_POPULAR_WORLDWIDE_PREFIX.equals(query) || MYT_POPULAR_WORLDWIDE_PREFIX_TR.equals(query)) {
            return StringResolver.getString(R.string.playlist_popular_worldwide_id);
        } else if (MYT_POPULAR_THISWEEK_PREFIX.equals(query) || MYT_POPULAR_THISWEEK_PREFIX_TR.equals(query)) {
            return StringResolver.getString(R.string.playlist_popular_week_id);
        } else if (MYT_LATEST_MUSICS_PREFIX.equals(query) || MYT_LATEST_MUSICS_PREFIX_TR.equals(query)) {
            return StringResolver.getString(R.string.playlist_latest_musics_id);
        }
        return null;
    }

    @Override
    protected ArrayList<VideoTrack> doInBackground(Context... contextArray) {
        // Stays empty on the early exits and on any failure, since every step that can throw runs
        // before the list is assigned or filled; onPostExecute treats an empty list as an error
        // unless it is a continuation whose fetch succeeded.
        ArrayList<VideoTrack> audioFileArrayList = new ArrayList<>();
        long doInBackgroundStartMs = android.os.SystemClock.elapsedRealtime();
        try {
            Diagnostics.v("Lookup: doInBackground entered req=" + diagnosticRequestId
                    + " q=" + query + " isPlaylist=" + isPlaylist + " isSingleVideo=" + isSingleVideo
                    + " nextPageRequest=" + isContinuation);
        } catch (Exception ignored) {}
        // Without a context nothing can be looked up; fetchSucceeded stays false, so onPostExecute
        // reports an error with networkError false.
        if (contextArray.length == 0 || contextArray[0] == null) {
            Diagnostics.w("Lookup: skipped req=" + diagnosticRequestId + " reason=no_context");
            return audioFileArrayList;
        }
        // Permissions are read once per run from the first context, before the limited-mode check.
        if (!audioPermission) {
            audioPermission = MainActivity.isAudioPermissionGranted(contextArray[0]);
        }
        if (!videoPermission) {
            videoPermission = MainActivity.isVideoPermissionGranted(contextArray[0]);
        }
        // In limited mode no request is made and the empty result ends in onSearchError.
        if (LimitedModeGate.isLimited()) {
            Diagnostics.d("Lookup: skipped req=" + diagnosticRequestId + " reason=limited");
            return audioFileArrayList;
        }
        try {
            if (isSingleVideo) {
                diagnosticStage = "single_fetch";
                Diagnostics.d("Lookup: resolving single video req=" + diagnosticRequestId);
                StreamExtractor YouTubeStreamExtractor = streamingService.getStreamExtractor(query);
                // forceLocale is applied to each extractor before it fetches, in all three
                // branches.
                DataClient.forceLocale(YouTubeStreamExtractor);
                StreamInfo info = StreamInfo.getInfo(YouTubeStreamExtractor);
                diagnosticStage = "single_convert";
                DatabaseHelper.getInstance(contextArray[0]);
                String name = info.getName();
                String author = info.getUploaderName();
                String duration = getDurationString(info.getDuration());
                String albumArtUrl = null;
                String videoId;
                try {
                    albumArtUrl = info.getThumbnails().get(0).getUrl();
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                videoId = extractVideoIdFromUrl(info.getUrl());
                // Hash fallback, as in itemToTrack.
                if (videoId == null) videoId = String.valueOf(info.getUrl().hashCode());
                VideoTrack fromSingle = new VideoTrack(contextArray[0], name, author, albumArtUrl, info.getUrl(), videoId, false, false);
                fromSingle.setDurationText(duration);
                fromSingle.isSoundcloud = false;
                // Same flag setup as the bulk path in addInfoItemToList.
                applyDownloadFlags(Collections.singletonList(fromSingle), contextArray[0],
                        audioPermission, videoPermission);
                audioFileArrayList.add(fromSingle);
            } else if (isPlaylist) {
                // query is a playlist id or URL from onPreExecute, or a query holding the uploads
                // prefix.
                PlaylistExtractor playlistExtractor = streamingService.getPlaylistExtractor(query);
                diagnosticStage = "playlist_fetch";
                DataClient.forceLocale(playlistExtractor);
                InfoItemsPage<StreamInfoItem> streamInfoItemsPage;
                // A first page is fetched when no page was given or the given page has no next
                // page; fetchPage must run before getName and getInitialPage. A name failure is
                // only logged, and the page is still read.
                if (page == null || page.getNextPage() == null) {
                    playlistExtractor.fetchPage();
                    try {
                        playlistName = playlistExtractor.getName();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    streamInfoItemsPage = playlistExtractor.getInitialPage();
                } else {
                    streamInfoItemsPage = playlistExtractor.getPage(page.getNextPage());
                }
                // Raw cast so the playlist page can be stored in the shared page field and
                // returned to the listener for the next request.
                page = (InfoItemsPage) streamInfoItemsPage;
                diagnosticStage = "playlist_convert";
                audioFileArrayList = addStreamInfoItemToList(streamInfoItemsPage, contextArray[0]);
            } else {
                // A continuation asks for the page after the stored one; a first search calls
                // fetchPage and then reads the initial page. Only these calls are timed, not the
                // conversion.
                SearchExtractor streamInfoItemSearchExtractor = streamingService.getSearchExtractor(query);
                diagnosticStage = "search_fetch";
                DataClient.forceLocale(streamInfoItemSearchExtractor);
                long fetchStartMs = android.os.SystemClock.elapsedRealtime();
                if (page != null) {
                    page = streamInfoItemSearchExtractor.getPage(page.getNextPage());
                } else {
                    streamInfoItemSearchExtractor.fetchPage();
                    page = streamInfoItemSearchExtractor.getInitialPage();
                }
                long fetchDurationMs = android.os.SystemClock.elapsedRealtime() - fetchStartMs;
                logFetchedPage(fetchDurationMs);
                diagnosticStage = "search_convert";
                audioFileArrayList = addInfoItemToList(page, contextArray[0]);
            }
            // Reached only when the branch finished without throwing; onPostExecute relies on it
            // to tell an empty continuation page from a failure.
            fetchSucceeded = true;
        } catch (Throwable e) {
            Diagnostics.w("Lookup: resolve failed req=" + diagnosticRequestId
                    + " stage=" + diagnosticStage
                    + " isPlaylist=" + isPlaylist
                    + " isSingleVideo=" + isSingleVideo);
            Diagnostics.w(e);
            Logger.printStackTrace(e);
            // Classify the first network-related cause for the error callback.
            Throwable networkCause = findNetworkCause(e);
            if (networkCause != null) {
                networkError = true;
                if (networkCause instanceof java.net.UnknownHostException) {
                    networkErrorDetail = "dns";
                } else if (networkCause instanceof java.io.InterruptedIOException) {
                    networkErrorDetail = "timeout";
                } else if (networkCause instanceof java.net.SocketException) {
                    networkErrorDetail = "connect";
                } else if (networkCause instanceof SSLHandshakeException) {
                    networkErrorDetail = "ssl_handshake";
                } else {
                    networkErrorDetail = "ssl";
                }
                networkErrorMessage = networkCause.getClass().getSimpleName() + ": " + networkCause.getMessage();
            }
        }
        try {
            long totalMs = android.os.SystemClock.elapsedRealtime() - doInBackgroundStartMs;
            Diagnostics.v("Lookup: doInBackground exit req=" + diagnosticRequestId
                    + " durMs=" + totalMs
                    + " items=" + audioFileArrayList.size()
                    + " networkError=" + networkError);
        } catch (Exception ignored) {}
        return audioFileArrayList;
    }

    @Override
    protected void onPostExecute(ArrayList<VideoTrack> list) {
        if (list != null && !list.isEmpty()) {
            Diagnostics.d("Lookup: postExecute req=" + diagnosticRequestId + " results=" + list.size());
            listener.onSearchCompleted(list, page, isYoutube(), playlistName);
        } else if (isContinuation && fetchSucceeded && list != null) {
            Diagnostics.d("Lookup: postExecute empty continuation req=" + diagnosticRequestId
                    + " hasNext=" + (page != null && page.hasNextPage()));
            listener.onSearchCompleted(list, page, isYoutube(), playlistName);
        } else {
            Diagnostics.w("Lookup: postExecute no results req=" + diagnosticRequestId
                    + " fetched=" + fetchSucceeded
                    + " stage=" + diagnosticStage
                    + " networkError=" + networkError);
            listener.onSearchError(networkError, networkErrorDetail, networkErrorMessage);
        }
    }

    /**
     * Walks the cause chain looking for a network-related failure. Cycle-safe via an
     * identity set. Returns null when no such cause is found.
     */
    private static Throwable findNetworkCause(Throwable error) {
        // Identity comparison means overridden equals cannot merge distinct causes, and a chain
        // that loops back stops at the first repeated throwable.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable current = error;
        // add returns false for a throwable already seen, which ends the walk.
        while (current != null && visited.add(current)) {
            if (current instanceof java.net.UnknownHostException
                    || current instanceof java.io.InterruptedIOException
                    || current instanceof java.net.SocketException
                    || current instanceof SSLException) {
                return current;
            }
            current = current.getCause();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Each exact label match swaps the label for its playlist id and sets the playlist flag;
        // these checks run before the legacy mapping and link detection.
        if (query != null && query.equals(StringResolver.getString(R.string.query_popular_turkey))) {
            query = StringResolver.getString(R.string.playlist_popular_turkey_id);
            isPlaylist = true;
        }
        if (query != null && query.equals(StringResolver.getString(R.string.query_popular_week))) {
            query = StringResolver.getString(R.string.playlist_popular_week_id);
            isPlaylist = true;
        }
        if (query != null && query.equals(StringResolver.getString(R.string.query_latest_musics))) {
            query = StringResolver.getString(R.string.playlist_latest_musics_id);
            isPlaylist = true;
        }
        if (query != null && query.equals(StringResolver.getString(R.string.query_popular_worldwide))) {
            query = StringResolver.getString(R.string.playlist_popular_worldwide_id);
            isPlaylist = true;
        }
        if (query != null && query.equals(StringResolver.getString(R.string.query_shortcut_fifth))) {
            query = StringResolver.getString(R.string.playlist_shortcut_fifth_id);
            isPlaylist = true;
        }
        if (query != null && query.equals(StringResolver.getString(R.string.query_shortcut_sixth))) {
            query = StringResolver.getString(R.string.playlist_shortcut_sixth_id);
            isPlaylist = true;
        }
        // Legacy "MYT: ..." labels go through the playlist path with their playlist IDs.
        if (!isPlaylist && query != null) {
            String legacyResolved = mapLegacyPredefined(query);
            if (legacyResolved != null) {
                query = legacyResolved;
                isPlaylist = true;
            }
        }
        // A query containing the channel uploads prefix anywhere goes through the playlist path.
        String uploadsPrefix = StringResolver.getString(R.string.channel_uploads_prefix);
        if (query != null && !uploadsPrefix.isEmpty()
                && query.contains(uploadsPrefix)) {
            isPlaylist = true;
        }
        // Link detection runs only for queries not already sent down the playlist path.
        if (!isPlaylist && query != null) {
            String trimmed = query.trim();
            if (getYtLinkDetectPattern().matcher(trimmed).find()) {
                if (!trimmed.startsWith("http")) trimmed = "https://" + trimmed;
                Matcher m = playlistIdPattern.matcher(trimmed);
                if (m.find()) {
                    query = StringResolver.getString(R.string.playlist_url_prefix) + m.group(1);
                    isPlaylist = true;
                    Diagnostics.d("Lookup: detected playlist URL");
                } else {
                    query = trimmed;
                    isSingleVideo = true;
                    Diagnostics.d("Lookup: detected single video URL");
                }
            }
        }
        super.onPreExecute();
    }
}
