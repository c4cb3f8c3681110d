/*
 * Serializable record of one video search result, together with its download and streaming state.
 * The display getters for title, artist, album and artwork prefer the attached MetaData, but only
 * when isMetadataCorrect finds its artist and title consistent with values derived from the raw
 * title. Otherwise they fall back to splitting the raw title at the artist/title separator, or to
 * the channel title. Audio and video locations are kept as strings rather than Uri objects and are
 * parsed on each read. The formatted duration is cached in transient fields.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class VideoTrack implements Serializable {
    // download statuses
    static final int DOWNLOAD_STATUS_DEFAULT = 0;
    static final int DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY = 2;
    static final int DOWNLOAD_STATUS_COMPLETED = 3;
    static final int DOWNLOAD_STATUS_DOWNLOADING = 4;
    static final int DOWNLOAD_STATUS_QUEUED = 5;
    static final int DOWNLOAD_STATUS_CONVERTING = 6;
    static final int DOWNLOAD_STATUS_PREPARING = 7;
    static final int DOWNLOAD_STATUS_ERROR = -1;
    // streaming constants
    static final int STREAM_STATUS_DEFAULT = 0;
    static final int STREAM_STATUS_BUFFERING = 1;
    static final int STREAM_STATUS_PLAYING = 2;
    static final int STREAM_STATUS_PREPARING = 3;
    static final int STREAM_STATUS_PAUSED = 4;
    private static final long serialVersionUID = 1L;
    String album;
    public boolean bringToTopOnComplete;
    public boolean isForbidden;
    // audio and video are separate pieces (may not necessarily share uri)
    private String audioUri;
    private String videoUri;
    MetaData metaData = new MetaData();
    String thumbnailURL;
    String resolvedDownloadLink = null;
    // download states
    int retries = 0;
    int retriesProtocol = 0;
    int audioDownloadProgress = 0;
    int videoDownloadProgress = 0;
    public int convertProgress = 0;
    int audioDownloadStatus = DOWNLOAD_STATUS_DEFAULT;
    int videoDownloadStatus = DOWNLOAD_STATUS_DEFAULT;
    int videoQualityMax = 0;
    boolean videoQualityMerge = false;
    boolean resolvedIsVideoOnly = false;
    boolean mergedWebmOutput = false;
    boolean isAudioDownloadedBefore;
    boolean isVideoDownloadedBefore;
    // streaming states
    int streamStatus = STREAM_STATUS_DEFAULT;
    boolean isSoundcloud = false;
    int engineTemp;
    public int id;
    public String title;
    String channelTitle;
    String youtubeURL;
    public String videoId;
    /**
     * -1 marks an unknown duration; other values are milliseconds, since getDuration divides by
     * 1000 before formatting.
     */
    long duration = -1;
    // Cached formatted duration; recomputed only when duration changes.
    private transient String durationFormatted;
    /**
     * The millisecond value that durationFormatted was built from; a mismatch with duration forces
     * reformatting.
     */
    private transient long durationFormattedFromMs = Long.MIN_VALUE;
    String viewCount = "";
    String likeCount = "";
    private String durationText;

    public VideoTrack(Context context, String title, String channelTitle, String thumbnailURL, String youtubeURL, String videoId, boolean isAudioDownloadedBefore, boolean isVideoDownloadedBefore) {
        // Derived from videoId, so videoId must be non-null; equal ids give equal values, but
        // distinct ids can also collide.
        this.id = videoId.hashCode();
        this.title = title;
        this.channelTitle = channelTitle;
        this.thumbnailURL = thumbnailURL;
        this.youtubeURL = youtubeURL;
        this.videoId = videoId;
        this.isAudioDownloadedBefore = isAudioDownloadedBefore;
        this.isVideoDownloadedBefore = isVideoDownloadedBefore;
    }

    private String getYoutubeTitle() {
        try {
            String[] arr = QueueTrack.splitArtistSong(this.title, ResourceStrings.getString(R.string.artist_title_separator));
            // A non-null split result is read as {artist, song}, so index 1 is the song part; with
            // no split the whole title is used.
            return arr != null ? arr[1] : this.title;
        } catch (Exception e) {
            return this.title;
        }
    }

    private boolean isMetadataCorrect() {
        // Metadata counts as correct only when both artist and title are present and each pair
        // matches by substring containment in either direction.
        if (metaData != null && metaData.getArtist() != null && !StringUtils.isEmpty(metaData.getArtist())) {
            String metadataArtist = metaData.getArtist().toLowerCase(Locale.ENGLISH);
            String youtubeArtist = getYoutubeArtist().toLowerCase(Locale.ENGLISH);
            // Example: metadata artist "the band" and title-derived artist "band" match, because
            // the first contains the second.
            boolean isRightArtist = metadataArtist.contains(youtubeArtist) || youtubeArtist.contains(metadataArtist);

            if (isRightArtist && metaData.getTitle() != null && !StringUtils.isEmpty(metaData.getTitle())) {
                // Both titles are normalised the same way before the containment check.
                String metaTitle = ITunesSongLookup.normaliseTitleForPureChars(metaData.getTitle(), false).trim();
                String youtubeTitle = ITunesSongLookup.normaliseTitleForPureChars(getYoutubeTitle(), false).trim();
                return metaTitle.contains(youtubeTitle) || youtubeTitle.contains(metaTitle);
            }
        }
        return false;
    }

    String getAlbum() {
        // Falls back to the full raw title, not just the song part.
        return isMetadataCorrect() ? metaData.getAlbum() : this.title;
    }

    String getArtist() {
        return isMetadataCorrect() ? metaData.getArtist() : getYoutubeArtist();
    }

    public Uri getAudioUri() {
        return hasAudioUri() ? Uri.parse(audioUri) : null;
    }

    String getDuration(Context context) {
        if (this.duration == -1) {
            // For an unknown duration, text set through setDurationText wins; otherwise the
            // localized unknown label is returned.
            return (this.durationText != null) ? this.durationText : ResourceStrings.get(context, R.string.duration_unknown);
        }
        // The null check also covers deserialized objects, whose transient fields come back as
        // null and 0 instead of their initializers. Example: 215000 ms is formatted from 215
        // seconds.
        if (durationFormatted == null || durationFormattedFromMs != this.duration) {
            durationFormatted = SearchLookupTask.getDurationString(this.duration / 1000L);
            durationFormattedFromMs = this.duration;
        }
        return durationFormatted;
    }

    String getThumbnailURL() {
        return thumbnailURL;
    }

    String getThumbnailURLHighQuality(Context context) {
        try {
            // Artwork from matching metadata is preferred; otherwise a URL is built from videoId
            // through a string resource template.
            if (isMetadataCorrect() && StringUtils.isNotEmpty(metaData.getArtworkURL())) {
                return metaData.getArtworkURL();
            } else {
                return String.format(ResourceStrings.get(context, R.string.youtube_thumbnail_url_format), this.videoId);
            }
        } catch (Exception e) {
            // On any exception the stored thumbnail URL is returned instead.
            Logger.printStackTrace(e);
            return thumbnailURL;
        }
    }

    String getTitle() {
        return isMetadataCorrect() ? metaData.getTitle() : getYoutubeTitle();
    }

    Uri getUri(Context context, int trackDownloadMode) {
        // Mode 0 selects the audio location; any other mode selects video.
        return trackDownloadMode == 0 ? Uri.parse(audioUri) : Uri.parse(videoUri);
    }

    public Uri getVideoUri() {
        return hasVideoUri() ? Uri.parse(videoUri) : null;
    }

    String getYoutubeArtist() {
        try {
            String[] arr = QueueTrack.splitArtistSong(this.title, ResourceStrings.getString(R.string.artist_title_separator));
            if (arr != null) return arr[0];
            // When the title has no separator, the channel title is used, so "Some Artist - Topic"
            // becomes "Some Artist"; an empty result falls back to the raw title.
            if (this.channelTitle == null || StringUtils.isEmpty(this.channelTitle)) {
                return this.title;
            }
            String result = this.channelTitle.trim();
            if (result.endsWith(" - Topic")) {
                result = result.substring(0, result.length() - " - Topic".length()).trim();
            }
            return result.isEmpty() ? this.title : result;
        } catch (Exception e) {
            return this.title;
        }
    }

    String getYoutubeURL(Context context) {
        // URLs that already start with the resource prefix are kept; anything else gets the base
        // URL prepended.
        return this.youtubeURL.startsWith(ResourceStrings.get(context, R.string.youtube_url_prefix)) ? this.youtubeURL : ResourceStrings.get(context, R.string.youtube_base_url) + this.youtubeURL;
    }

    public boolean hasAudioUri() {
        return this.audioUri != null;
    }

    public boolean hasVideoUri() {
        return this.videoUri != null;
    }

    boolean isAudioDownloadedBefore() {
        return this.isAudioDownloadedBefore;
    }

    boolean isVideoDownloadedBefore() {
        return this.isVideoDownloadedBefore;
    }

    public void setAudioUri(Uri uri) {
        // Stored as a string and parsed back by getAudioUri; uri must be non-null here.
        this.audioUri = uri.toString();
    }

    void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    void setUri(Uri uri, int trackDownloadMode) {
        // Uses the same mode convention as getUri: 0 for audio, anything else for video.
        if (trackDownloadMode == 0) {
            this.audioUri = uri.toString();
        } else {
            this.videoUri = uri.toString();
        }
    }

    public void setVideoUri(Uri uri) {
        this.videoUri = uri.toString();
    }

    /**
     * Lookup result attached to a track. Its fields start as null, and VideoTrack uses them only
     * after isMetadataCorrect passes.
     */
    static class MetaData implements Serializable {
        private static final long serialVersionUID = 1L;
        String album;
        String artist;
        String artworkURL = null;
        String title;

        MetaData() {
            this.title = null;
            this.artist = null;
            this.album = null;
        }

        String getAlbum() {
            return this.album;
        }

        void setAlbum(String album) {
            this.album = album;
        }

        String getArtist() {
            return this.artist;
        }

        void setArtist(String artist) {
            this.artist = artist;
        }

        String getArtworkURL() {
            return this.artworkURL;
        }

        void setArtworkURL(String url) {
            this.artworkURL = url;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
