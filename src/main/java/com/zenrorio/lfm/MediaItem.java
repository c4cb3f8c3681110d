/*
 * Holds one serializable video or track: its identity, display text, URIs of downloaded audio and
 * video files, and per-item download and stream state. The title, artist and album getters prefer
 * the attached MetaData only when its artist matches the artist parsed from the title; otherwise
 * they split the title on a resource-defined separator. URIs are kept as strings, which
 * Serializable can write, and are parsed back on read. Download and stream progress, retries and
 * tried engines are plain fields that callers update directly.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MediaItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Derived from videoId.hashCode(), so items with the same videoId share an id.
     */
    public int id;
    public String title, videoId;
    MetaData metaData = new MetaData();

    /**
     * The numeric values do not follow the order of a download's progress, so compare them by
     * equality, not by range.
     */
    static final int
            DOWNLOAD_STATUS_ERROR = -1,
            DOWNLOAD_STATUS_DEFAULT = 0,
            DOWNLOAD_STATUS_DOWNLOADING = 4,
            DOWNLOAD_STATUS_QUEUED = 5,
            DOWNLOAD_STATUS_COMPLETED = 3,
            DOWNLOAD_STATUS_FAILED_WILL_AUTO_RETRY = 2,
            DOWNLOAD_STATUS_CONVERTING = 6,
            DOWNLOAD_STATUS_PREPARING = 7
    ;
    String resolvedDownloadLink = null;
    int retries = 0;
    int retriesProtocol = 0;
    int audioDownloadProgress = 0, videoDownloadProgress = 0;
    public int convertProgress = 0;
    int audioDownloadStatus = DOWNLOAD_STATUS_DEFAULT, videoDownloadStatus = DOWNLOAD_STATUS_DEFAULT;
    int streamStatus = STREAM_STATUS_DEFAULT;
    static final int
            STREAM_STATUS_DEFAULT = 0,
            STREAM_STATUS_BUFFERING = 1,
            STREAM_STATUS_PLAYING = 2,
            STREAM_STATUS_PREPARING = 3;
    String album;
    private String audioUri, videoUri;
    /**
     * Kept free of duplicates by addEngine and emptied by resetEngines.
     */
    ArrayList<Integer> triedEngines = new ArrayList<>();
    boolean isSoundcloud = false;
    /**
     * In milliseconds; -1 means unknown and makes getDuration use the stored text instead.
     */
    long duration = -1;
    private String durationText;
    String viewCount = "", likeCount = "";
    String channelTitle, youtubeURL, thumbnailURL;
    int engineTemp;
    boolean isAudioDownloadedBefore, isVideoDownloadedBefore;
    public boolean isForbidden;

    public MediaItem(Context context, String title, String channelTitle, String thumbnailURL, String youtubeURL, String videoId, boolean isAudioDownloadedBefore, boolean isVideoDownloadedBefore) {
        this.id = videoId.hashCode();
        this.title = title;
        this.channelTitle = channelTitle;
        this.thumbnailURL = thumbnailURL;
        this.youtubeURL = youtubeURL;
        this.videoId = videoId;
        this.isAudioDownloadedBefore = isAudioDownloadedBefore;
        this.isVideoDownloadedBefore = isVideoDownloadedBefore;
    }

    public void setAudioUri(Uri uri) {
        audioUri = uri.toString();
    }
    public void setVideoUri(Uri uri) {
        videoUri = uri.toString();
    }

    /**
     * Matches when either lowercased artist contains the other, so metadata "Daft Punk" matches a
     * title artist "Daft Punk ft. X". If the title lacks a single separator, the whole title is
     * compared against the artist.
     */
    private boolean isMetadataCorrect() {
        return metaData != null && metaData.getArtist() != null && !StringUtils.isEmpty(metaData.getArtist()) && (metaData.getArtist().toLowerCase().contains(getYoutubeArtist().toLowerCase()) || getYoutubeArtist().toLowerCase().contains(metaData.getArtist().toLowerCase()));
    }

    private String getYoutubeTitle() {
        try {
            // Splits only when the separator occurs exactly once; with zero or several occurrences
            // the full title is used.
            if (StringUtils.countMatches(title, ResourceStrings.getString(R.string.RoscoeAimedRegencycity)) == 1) {
                // A separator at the very end leaves no second element; the exception is caught
                // and the full title is returned.
                return title.split(ResourceStrings.getString(R.string.RoscoeAimedRegencycity))[1].trim();
            } else {
                return title;
            }
        } catch (Exception e) {
            return title;
        }
    }

    private String getYoutubeArtist() {
        try {
            if (StringUtils.countMatches(title, ResourceStrings.getString(R.string.RoscoeAimedRegencycity)) == 1) {
                return title.split(ResourceStrings.getString(R.string.RoscoeAimedRegencycity))[0].trim();
            } else {
                return title;
            }
        } catch (Exception e) {
            return title;
        }
    }

    String getTitle() {
        String title;
        if (isMetadataCorrect()) {
            title = metaData.getTitle();
        } else {
            title = getYoutubeTitle();
        }
        return title;
    }

    /**
     * Unlike getTitle, the fallback is the full, unsplit title.
     */
    String getAlbum() {
        String album;
        if (isMetadataCorrect()) {
            album = metaData.getAlbum();
        } else {
            album = this.title;
        }
        return album;
    }

    /**
     * Returns null when nothing is set instead of parsing a null string.
     */
    public Uri getAudioUri() {
        if (hasAudioUri()) {
            return Uri.parse(audioUri);
        } else {
            return null;
        }
    }

    public Uri getVideoUri() {
        if (hasVideoUri()) {
            return Uri.parse(videoUri);
        } else {
            return null;
        }
    }

    String getArtist() {
        String artist;
        if (isMetadataCorrect()) {
            artist = metaData.getArtist();
        } else {
            artist = getYoutubeArtist();
        }
        return artist;
    }

    void addEngine(int engine) {
        // The int is boxed, so contains compares by value.
        if (!triedEngines.contains(engine))
            triedEngines.add(engine);
    }

    /**
     * Uses metadata artwork only if the metadata matches and the URL is non-empty. Otherwise a
     * resource template is formatted with videoId, and any failure falls back to the plain
     * thumbnail URL.
     */
    String getThumbnailURLHighQuality(Context context) {
        String url;
        try {
            if (isMetadataCorrect() && StringUtils.isNotEmpty(metaData.getArtworkURL())) {
                url = metaData.getArtworkURL();
            } else {
                url = String.format(ResourceStrings.get(context, R.string.FifthCitiesSynonymBusinessJavanesecitation), videoId);
            }
        } catch (Exception e) {
            url = thumbnailURL;
            Logger.printStackTrace(e);
        }
        return url;
    }

    void resetEngines() {
        triedEngines = new ArrayList<>();
    }

    String getDuration(Context context) {
        String durationText;
        if (duration == -1) {
            if (this.durationText != null) {
                durationText = this.durationText;
            } else {
                durationText = ResourceStrings.get(context, R.string.ParisNoticesBangsaBuddhistWijaya);
            }
        } else {
            // The clock is reset to midnight and the seconds field is set to the whole duration.
            // Calendar is lenient, so extra seconds roll over: 200000 ms gives 200 s, which reads
            // as 00:03:20.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, (int) (duration / 1000));
            // The first pattern is chosen only above one hour (3,600,000 ms).
            durationText = new SimpleDateFormat(ResourceStrings.get(context,
                    duration > 1000*60*60 ? R.string.EvolutionMinisterHesoloensis : R.string.PanaitanBurdensMaritimWuruks
            ), Locale.US).format(calendar.getTime());
        }
        return durationText;
    }

    Uri getUri(Context context, int mediaDownloadType) {
        Uri uri;
        // type 0 is audio, anything else is video
        if (mediaDownloadType == 0) {
            uri = Uri.parse(audioUri);
        } else {
            uri = Uri.parse(videoUri);
        }
        return uri;
    }

    void setUri(Uri audioFileUri, int mediaDownloadType) {
        if (mediaDownloadType == 0) {
            this.audioUri = audioFileUri.toString();
        } else {
            this.videoUri = audioFileUri.toString();
        }
    }

    String getYoutubeURL(Context context) {
        // URLs that already start with the first resource prefix are returned unchanged; any other
        // URL gets the second resource string prepended.
        return youtubeURL.startsWith(ResourceStrings.get(context, R.string.ZabajBugisStatistics)) ? youtubeURL : ResourceStrings.get(context, R.string.ThisSustainRussias) + youtubeURL;
    }

    String getThumbnailURL() {
        return thumbnailURL;
    }

    public boolean hasAudioUri() {
        return audioUri != null;
    }

    public boolean hasVideoUri() {
        return videoUri != null;
    }

    /**
     * Serializable so that it is written along with its MediaItem; every field stays null until
     * its setter is called.
     */
    static class MetaData implements Serializable {
        String
                artworkURL = null,
                title = null,
                artist = null,
                album = null;
        String getAlbum() {
            return album;
        }

        String getArtist() {
            return artist;
        }

        String getArtworkURL() {
            return artworkURL;
        }

        public String getTitle() {
            return title;
        }

        void setAlbum(String album) {
            this.album = album;
        }

        void setArtist(String artist) {
            this.artist = artist;
        }

        void setArtworkURL(String artworkURL) {
            this.artworkURL = artworkURL;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    boolean isAudioDownloadedBefore() {
        return isAudioDownloadedBefore;
    }

    boolean isVideoDownloadedBefore() {
        return isVideoDownloadedBefore;
    }

    void setDurationText(String durationText) {
        this.durationText = durationText;
    }
}
