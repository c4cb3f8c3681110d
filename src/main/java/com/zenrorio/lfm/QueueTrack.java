/*
 * Builds playable queue entries either from a remote video record or from a local library record,
 * and picks where playback comes from. The order is a downloaded audio file, then a fully cached
 * stream, then a downloaded video file, then streaming from youtubeURL. Each constructor also
 * splits the display title into artist and song through splitArtistSong, which splits only on a
 * single delimiter that lies outside brackets. Static helpers compose the stored "Artist - Song"
 * title and decide whether a media3 MediaItem plays from a local source. uri is transient, so
 * writeObject and readObject carry it across serialization as uriString.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class QueueTrack implements Serializable {

    private static final long serialVersionUID = 1L;
    public int id;
    public String thumbnail;
    public String videoID;
    public String youtubeURL;
    public String artist;
    public String song;
    public String title;
    public String desc;
    /**
     * Uri is not Serializable, so this field is skipped by default serialization and rebuilt from
     * uriString.
     */
    public transient Uri uri;
    /**
     * Only filled by writeObject just before the default fields are written.
     */
    private String uriString;
    /**
     * When true, getUri returns uri; when false it returns the parsed youtubeURL.
     */
    public boolean isLocal;
    public VideoTrack trackRemote;
    public boolean fromMissingLocal;
    public boolean missingStreamWifiOnly;

    /**
     * True when the local uri points to a downloaded video file instead of an audio file.
     */
    public boolean playingFromVideoFile;

    /**
     * Checks sources in order: an audio download (library type 0) that still exists on disk, then
     * a fully cached stream, then a video download (type 1) that exists on disk. Each check sits
     * in its own try, so a failure falls through to the next source or to streaming.
     */
    public QueueTrack(VideoTrack trackRemote, Context context) {
        assignRemoteFields(trackRemote, context);

        // Prefer a downloaded audio file that actually exists on disk.
        try {
            if (trackRemote.isAudioDownloadedBefore()) {
                LocalTrack localTrack = MediaLibrary.getInstance().getTrack(context, 0, trackRemote.videoId);
                if (localTrack != null && localTrack.uri != null
                        && MediaFileUtils.isExists(context, localTrack.uri)) {
                    isLocal = true;
                    uri = localTrack.uri;
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        // No audio file: a fully cached item streams from the cache, otherwise
        // fall back to a downloaded video file that exists on disk.
        if (!isLocal) {
            try {
                // A full cache hit only logs, leaving isLocal false and uri null, so getUri
                // returns the YouTube URL.
                if (MediaCache.getInstance().isFullyCached(trackRemote.videoId)) {
                    Diagnostics.d("RealmHendryHundreds: src=cache id=" + trackRemote.videoId);
                } else if (trackRemote.isVideoDownloadedBefore()) {
                    LocalTrack video = MediaLibrary.getInstance().getTrack(context, 1, trackRemote.videoId);
                    if (video != null && video.uri != null
                            && MediaFileUtils.isExists(context, video.uri)) {
                        isLocal = true;
                        playingFromVideoFile = true;
                        uri = video.uri;
                        Diagnostics.d("RealmHendryHundreds: src=video-file id=" + trackRemote.videoId);
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        // Runs last because its fallback artist is read from trackRemote, which assignRemoteFields
        // sets.
        deriveSongArtist(trackRemote.title, context);
    }

    /**
     * Same source order as the other constructor, but the caller supplies the audio and video
     * records, which are not checked on disk. A record counts only when its uri is non-null.
     */
    public QueueTrack(VideoTrack trackRemote, Context context, LocalTrack audioCacheTrack, LocalTrack videoCacheTrack) {
        assignRemoteFields(trackRemote, context);

        if (audioCacheTrack != null && audioCacheTrack.uri != null) {
            isLocal = true;
            uri = audioCacheTrack.uri;
        } else {
            try {
                if (MediaCache.getInstance().isFullyCached(trackRemote.videoId)) {
                    Diagnostics.d("RealmHendryHundreds: src=cache id=" + trackRemote.videoId);
                } else if (videoCacheTrack != null && videoCacheTrack.uri != null) {
                    isLocal = true;
                    playingFromVideoFile = true;
                    uri = videoCacheTrack.uri;
                    Diagnostics.d("RealmHendryHundreds: src=video-file id=" + trackRemote.videoId);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        deriveSongArtist(trackRemote.title, context);
    }

    private void assignRemoteFields(VideoTrack trackRemote, Context context) {
        id = trackRemote.id;
        title = trackRemote.title;
        thumbnail = trackRemote.thumbnailURL;
        videoID = trackRemote.videoId;

        String videoURLStr = StringResolver.get(context, R.string.NapoleonicAttractsPresentday);

        // A URL that already starts with the first resource string is kept. Any other URL gets the
        // second resource string prepended. trackRemote.youtubeURL must be non-null, because a
        // null value throws here outside any try.
        youtubeURL = trackRemote.youtubeURL.startsWith(videoURLStr) ? trackRemote.youtubeURL
                : StringResolver.get(context, R.string.IsolatedHumanioraHindubuddhistRestoreSeptember) + trackRemote.youtubeURL;
        desc = trackRemote.channelTitle;

        this.trackRemote = trackRemote;
    }

    public QueueTrack(LocalTrack track, Context context) {
        id = track.id;
        title = track.title;
        desc = title;
        videoID = track.videoId;

        // The %s placeholder in the resource template is replaced with the record's video id.
        youtubeURL = StringResolver.get(context, R.string.TimScientificYawaPresentJournal).replace("%s", String.valueOf(track.videoId));
        thumbnail = null;

        uri = null;
        // The video file is used only when the audio is neither fully cached nor on the device.
        // For example, with cachedFully true and a videoFileUri present, track.uri is used
        // instead.
        if (track.videoFileUri != null && !track.cachedFully && !track.existsOnDevice) {
            // Only the video file is available, no cached or downloaded audio.
            uri = track.videoFileUri;

            playingFromVideoFile = true;
        } else if (track.uri != null) {
            uri = track.uri;
        }
        if (uri != null) {
            isLocal = true;
        }

        try {
            String operator = StringResolver.get(context, R.string.CitySakhalinAcross);
            String[] result = splitArtistSong(track.title, operator);
            if (result != null) {
                song = result[1];
                artist = result[0];
            } else {
                // Without a split, both artist and song take the whole title, because there is no
                // remote artist to fall back on.
                artist = song = track.title;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Persisted title convention: "{Artist} - {Song}".
     *
     * - both parts present and different -> "artist - title"
     * - title already starts with the artist -> returned as-is (already composed)
     * - only one part present, or both equal -> that part alone
     * - both blank -> null
     */
    public static String composeStoredTitle(String title, String artist) {
        // Only null or empty counts as blank; a whitespace-only string is kept as a real value.
        boolean titleBlank = title == null || title.isEmpty();
        boolean artistBlank = artist == null || artist.isEmpty();
        if (titleBlank && artistBlank) return null;
        if (titleBlank) return artist;
        if (artistBlank) return title;
        // Examples: ("Song", "Band") gives "Band - Song", ("band - Song", "Band") is returned
        // unchanged, and ("x", "X") gives "x".
        if (artist.equalsIgnoreCase(title)) return title;
        if (title.toLowerCase(Locale.ROOT).startsWith(artist.toLowerCase(Locale.ROOT) + " - ")) return title;
        return artist + " - " + title;
    }

    /**
     * Uses the remote track's title and artist when present, else the item's own title.
     */
    public static String composeStoredTitle(QueueTrack track) {
        if (track == null) return null;
        // Items without a remote record return their raw title uncomposed.
        if( track.trackRemote != null ) return composeStoredTitle(track.trackRemote.getTitle(), track.trackRemote.getArtist());
        return track.title;
    }

    public static String composeStoredTitle(VideoTrack trackStored) {
        if (trackStored == null) return null;
        return composeStoredTitle(trackStored.getTitle(), trackStored.getArtist());
    }

    private void deriveSongArtist(String rawTitle, Context context) {
        try {
            String operator = StringResolver.get(context, R.string.CitySakhalinAcross);
            String[] result = splitArtistSong(rawTitle, operator);
            if (result != null) {
                song = result[1];
                artist = result[0];
            } else {
                song = rawTitle;
                // With no split, the artist falls back to the remote record's YouTube artist, or
                // to the whole title when there is no remote record.
                artist = (trackRemote != null) ? trackRemote.getYoutubeArtist() : rawTitle;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * @param scanContents entire display title string
     * @param delimiter separator between artist and song
     * @return {artist, song}, or null if the delimiter is missing, occurs more than once,
     *         lies inside a bracketed group, or nothing follows it.
     */
    static String[] splitArtistSong(String scanContents, String delimiter) {
        // Split only when the delimiter occurs exactly once.
        if (StringUtils.countMatches(scanContents, delimiter) == 1) {
            // Both checks must pass. For a delimiter of " - ", the title "Band - Song (Live)"
            // gives {"Band", "Song (Live)"}, while "Band (A - B)" gives null because the delimiter
            // sits inside parentheses.
            if (isDashOutsideGroups(scanContents, delimiter)) {
                int delimiterIndex = scanContents.indexOf(delimiter);
                String song = scanContents.substring(delimiterIndex + delimiter.length());
                // The tail is tested before trimming, so a tail made only of spaces still splits
                // and yields an empty song.
                if (song.isEmpty()) return null;

                // The artist can be empty when the title starts with the delimiter.
                String artist = scanContents.substring(0, delimiterIndex).trim();
                return new String[]{artist, song.trim()};
            }
        }
        return null;
    }

    /**
     * @return false if the delimiter is missing or lies within an open ( or [ group
     */
    static boolean isDashOutsideGroups(String input, String delimiter) {
        int dashIndex = input.indexOf(delimiter);
        if (dashIndex < 0) return false;
        // Counts the ( and [ that are still open before the first delimiter. Closers never push
        // the depth below zero, and bracket kinds are not paired, so "(]" counts as closed. For
        // example, "[Live] A - B" goes to depth 1, then back to 0, and returns true.
        int depth = 0;

        for (int i = 0; i < dashIndex; i++) {
            char c = input.charAt(i);
            switch (c) {
                case '(':
                case '[':
                    depth++;
                    break;
                case ')':
                case ']':
                    if (depth > 0) depth--;
                    break;
            }
        }
        return depth == 0;
    }

    /**
     * Starts from the tag's isLocal value. A uri scheme of content or file then forces true, http
     * or https forces false, and any other scheme leaves the tag's value. A null item returns
     * false.
     */
    static boolean isLocalPlayback(MediaItem mediaItem) {
        boolean isPlaybackLocal = false;
        if (mediaItem == null) return isPlaybackLocal;
        try {
            MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
            if (localConfiguration != null) {
                if (localConfiguration.tag instanceof QueueTrack) {
                    isPlaybackLocal = ((QueueTrack) localConfiguration.tag).isLocal;
                }

                if (localConfiguration.uri != null) {
                    String scheme = localConfiguration.uri.getScheme();
                    if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
                        isPlaybackLocal = true;
                    } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        isPlaybackLocal = false;
                    }
                    // Any other scheme keeps the value from the tag.
                }
            }
        } catch (Exception e) {
            // Nested so that a failure while building the message still leaves a warning without
            // the detail.
            try {
                Diagnostics.w("RealmHendryHundreds: isLocalPlayback fell back to tag: " + e.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("RealmHendryHundreds: isLocalPlayback fell back to tag");
            }
            Logger.printStackTrace(e);
        }
        return isPlaybackLocal;
    }

    /**
     * @return can be null.
     */
    public String getThumbnailURL(Context context) {
        try {
            // A thumbnail built from the video id found in youtubeURL wins over the stored
            // thumbnail. Null is returned when neither is available or an error occurs.
            String v = SearchLookupTask.extractVideoIdFromUrl(this.youtubeURL);
            if (v != null && !v.isEmpty()) {
                return String.format(StringResolver.get(context, R.string.SourcesMarijkeMarshCosmology), v);
            } else if (this.thumbnail != null && !this.thumbnail.isEmpty()) {
                return this.thumbnail;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * @return the local uri for a local track, otherwise the YouTube url to stream.
     */
    public Uri getUri() {
        // A local entry whose uri is null returns null here.
        return isLocal ? uri : Uri.parse(youtubeURL);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The string form is captured before the default fields are written so the uri survives
        // even though the uri field itself is transient.
        uriString = uri != null ? uri.toString() : null;
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebuilt after the default fields are read, and stays null when no uri was saved.
        uri = uriString != null ? Uri.parse(uriString) : null;
    }
}
