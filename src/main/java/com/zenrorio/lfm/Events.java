/*
 * Groups the payload objects that parts of the app pass to one another when playback, the queue,
 * playlists, downloads, lyrics, settings or the UI change. Each class stores only its constructor
 * arguments or fixed defaults; none of them validates, copies or computes anything. The one
 * exception is SeekToTrackEvent, which also reads the wall clock and PlaylistManager's current
 * play-request generation when it is built. Several classes have a short constructor that
 * delegates to a longer one with a fixed default, so each default is set in one place.
 */
package com.zenrorio.lfm;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;

/**
 * Event payload types. Classes with non-final package-private fields can be altered by any
 * receiver in the package, and later receivers of the same instance then see the altered values.
 */
class Events {

    /**
     * The value is a final field, so every receiver reads the same flag and none can change it.
     */
    public static class NewLookChangedEvent {
        public final boolean newLookEnabled;

        public NewLookChangedEvent(boolean newLookEnabled) {
            this.newLookEnabled = newLookEnabled;
        }
    }

    /**
     * Nothing ties success to whether lyrics or syncedLrc are null, so receivers have to check the
     * flag and the text separately.
     */
    public static class LyricsEvent {
        String lyrics;
        String syncedLrc;
        String videoId;
        String trackName;
        String artistName;
        boolean success;
        String source;

        LyricsEvent(String lyrics, String syncedLrc, String videoId,
                    String trackName, String artistName, boolean success) {
            // The short form leaves source null.
            this(lyrics, syncedLrc, videoId, trackName, artistName, success, null);
        }

        /**
         * source is stored exactly as given, so the short form and an explicit null produce the
         * same event.
         */
        LyricsEvent(String lyrics, String syncedLrc, String videoId,
                    String trackName, String artistName, boolean success, String source) {
            this.lyrics = lyrics;
            this.syncedLrc = syncedLrc;
            this.videoId = videoId;
            this.trackName = trackName;
            this.artistName = artistName;
            this.success = success;
            this.source = source;
        }
    }

    /**
     * Marker events carry no data, so only their type tells receivers what happened.
     */
    public static class ThemeChanged {}

    /**
     * A marker like ThemeChanged; its implicit constructor is public because the class is public.
     */
    public static class ControllerConnected {}

    public static class NotificationCloseRequestedEvent {
        public final boolean preserveQueue;

        /**
         * Defaults preserveQueue to false.
         */
        public NotificationCloseRequestedEvent() {
            this(false);
        }

        public NotificationCloseRequestedEvent(boolean preserveQueue) {
            this.preserveQueue = preserveQueue;
        }
    }

    /**
     * The explicit package-private constructor means only code in this package can create this
     * marker, unlike the markers that use the implicit public constructor.
     */
    public static class FocusDenialStreakEvent {
        FocusDenialStreakEvent() {}
    }

    /**
     * mode is a raw String that is never checked against a set of known values, so any text, or
     * null, reaches receivers.
     */
    public static class MissingQueueModeChangedEvent {
        public final String mode;

        public MissingQueueModeChangedEvent(String mode) {
            this.mode = mode;
        }
    }

    public static class OfflineTimeoutEvent {}

    public static class PlayerErrorExhaustedEvent {}

    /**
     * All four fields are package-private and non-final, so a receiver in the package can replace
     * the file or track seen by later receivers.
     */
    public static class DownloadCompletedEvent {
        int id;
        File file;
        int type;
        VideoTrack track;
        /**
         * Arguments put track before type, unlike the field order.
         */
        DownloadCompletedEvent(int id, File file, VideoTrack track, int type) {
            this.id = id;
            this.file = file;
            this.track = track;
            this.type = type;
        }
    }

    /**
     * Identifies the cached item only by its videoId string.
     */
    public static class CacheCompleted {
        public final String videoId;
        public CacheCompleted(String videoId) { this.videoId = videoId; }
    }

    public static class FavoritesVisibilityChanged {
        public final boolean visible;
        public FavoritesVisibilityChanged(boolean visible) { this.visible = visible; }
    }

    /**
     * added gives the direction of the change for videoId; both fields are final.
     */
    public static class FavoritesQueueMutateEvent {
        public final String videoId;
        public final boolean added;

        public FavoritesQueueMutateEvent(String videoId, boolean added) {
            this.videoId = videoId;
            this.added = added;
        }
    }

    public static class PlaylistsMigratedEvent {
        public PlaylistsMigratedEvent() {}
    }

    /**
     * Pairs a playlist id with one video id; neither is checked for existence or null here.
     */
    public static class QueueIdentityRebuildEvent {
        public final long playlistId;
        public final String anchorVideoId;

        public QueueIdentityRebuildEvent(long playlistId, String anchorVideoId) {
            this.playlistId = playlistId;
            this.anchorVideoId = anchorVideoId;
        }
    }

    /**
     * videoId stays mutable while createdAtMs and gen are final, so a receiver can retarget the
     * seek but cannot change when or under which generation it was requested.
     */
    public static class SeekToTrackEvent {
        String videoId;
        /** Wall-clock time in ms at which the event was created. */
        final long createdAtMs;
        /** Play-request generation current when the event was created. */
        final long gen;

        /**
         * Both values are captured when the event is built, not when it is delivered, so a late
         * delivery still carries posting-time values. createdAtMs follows the wall clock and can
         * jump if the system time is changed.
         */
        SeekToTrackEvent(String videoId) {
            this.videoId = videoId;
            // A receiver can measure age as now minus createdAtMs; for example, reading the clock
            // 1500 ms after construction gives 1500, unless the system time changed in between.
            this.createdAtMs = System.currentTimeMillis();
            // This static read runs on the constructing thread. A receiver can compare the stored
            // value with the current one: if gen is 4 and the generation has since moved to 5,
            // this event was built before the latest play request.
            this.gen = PlaylistManager.currentPlayRequestGen();
        }
    }

    public static class QueueRebuildEvent {
        public final long playlistId;
        public final List<String> orderedVideoIds;

        /**
         * The list is kept by reference, so changes the sender makes after posting are visible to
         * every receiver.
         */
        public QueueRebuildEvent(long playlistId, List<String> orderedVideoIds) {
            this.playlistId = playlistId;
            this.orderedVideoIds = orderedVideoIds;
        }
    }

    /**
     * A null videoId is allowed here, so receivers must handle null before using it as a key.
     */
    public static class PlayCountChangedEvent {
        @Nullable
        public final String videoId;

        public PlayCountChangedEvent(@Nullable String videoId) { this.videoId = videoId; }
    }

    /**
     * Only newTitle is marked nullable; playlistId and videoId are stored without any check.
     */
    public static class PlaylistShareItemResolvedEvent {
        public final long playlistId;
        public final String videoId;
        @Nullable
        public final String newTitle;

        public PlaylistShareItemResolvedEvent(long playlistId, String videoId, @Nullable String newTitle) {
            this.playlistId = playlistId;
            this.videoId = videoId;
            this.newTitle = newTitle;
        }
    }

    /**
     * sortMode is an int stored as given, with no range check.
     */
    public static class PlaylistSortModeChangedEvent {
        public final long playlistId;
        public final int sortMode;

        public PlaylistSortModeChangedEvent(long playlistId, int sortMode) {
            this.playlistId = playlistId;
            this.sortMode = sortMode;
        }
    }

    /**
     * newTrackCount is not checked, so zero or a negative count reaches receivers unchanged.
     */
    public static class PlaylistContentChangedEvent {
        public final long playlistId;
        public final int newTrackCount;

        public PlaylistContentChangedEvent(long playlistId, int newTrackCount) {
            this.playlistId = playlistId;
            this.newTrackCount = newTrackCount;
        }
    }

    public static class VideoStateChangedEvent {
        public final String videoId;
        /**
         * trackId is an int held alongside the String videoId, so the event carries two separate
         * identifiers that nothing here keeps consistent.
         */
        public final int trackId;
        public final boolean playing;
        public final boolean paused;
        public final boolean stopped;

        /**
         * The three flags are stored as given; nothing here keeps them mutually exclusive.
         */
        public VideoStateChangedEvent(String videoId, int trackId,
                                      boolean playing, boolean paused, boolean stopped) {
            this.videoId = videoId;
            this.trackId = trackId;
            this.playing = playing;
            this.paused = paused;
            this.stopped = stopped;
        }
    }

    public static class HighlightClearRequestEvent {
        public HighlightClearRequestEvent() {}
    }

    /**
     * Both fields are package-private and non-final, so a receiver can swap the track or status
     * that later receivers see.
     */
    public static class PlayEvent {

        QueueTrack track;
        PlayEvent.PlayStatus status;

        /**
         * Constants are declared in the order STOPPED, BUFFERING, PLAYING, PAUSED, giving ordinals
         * 0 to 3. Any code that uses ordinal() or compareTo would change behaviour if these were
         * reordered.
         */
        enum PlayStatus {
            STOPPED,
            BUFFERING,
            PLAYING,
            PAUSED
        }

        /**
         * track may be null, and status is stored without being checked against it.
         */
        PlayEvent(@Nullable QueueTrack track, PlayEvent.PlayStatus status) {
            this.track = track;
            this.status = status;
        }
    }

    public static class ReorderEvent {
        String videoId;
        long playlistId;
        int to;

        /**
         * The target position comes first here, the reverse of the field order.
         */
        ReorderEvent(int to, long playlistId, String videoId) {
            this.to = to;
            this.playlistId = playlistId;
            this.videoId = videoId;
        }
    }

    /**
     * The single flag is mutable, so a receiver in the package can flip it before later receivers
     * read it.
     */
    public static class OnlineEvent {
        boolean isOnline;

        OnlineEvent(boolean isOnline) {
            this.isOnline = isOnline;
        }
    }

    public static class DownloadStartedEvent {
        int id;
        int type;
        int engine;

        /**
         * All three arguments are ints, so only their position keeps id, type and engine apart.
         */
        DownloadStartedEvent(int id, int type, int engine) {
            this.id = id;
            this.type = type;
            this.engine = engine;
        }
    }

    public static class DownloadFailedEvent {
        int id;
        int type;
        int engine;
        /**
         * noSpace and failureReason are set independently, so a disk-space failure can still carry
         * a reason string, or none.
         */
        boolean noSpace;
        String failureReason;
        VideoTrack track;

        /**
         * The arguments run id, track, noSpace, type, engine, reason, unlike the field order. type
         * and engine are both ints, so swapping them still compiles.
         */
        DownloadFailedEvent(int id, VideoTrack track, boolean noSpace, int type,
                            int engine, String failureReason) {
            this.id = id;
            this.track = track;
            this.noSpace = noSpace;
            this.type = type;
            this.engine = engine;
            this.failureReason = failureReason;
        }
    }

    public static class DownloadProgressEvent {
        int id;
        /**
         * progress is stored as passed, with no clamping, so out-of-range values reach receivers
         * unchanged.
         */
        int progress;
        int type;
        VideoTrack track;

        DownloadProgressEvent(int id, int progress, int type, VideoTrack track) {
            this.id = id;
            this.progress = progress;
            this.type = type;
            this.track = track;
        }
    }

    public static class DownloadedEvent {
        int id;
        File file;
        Uri uri;
        VideoTrack trackRemote;
        int type;
        long playlistId;

        /** A download made outside any playlist (playlistId -1). */
        DownloadedEvent(int id, File file, Uri uri, VideoTrack trackRemote, int type) {
            // The int literal -1 widens to the long playlistId, so a receiver testing playlistId
            // == -1 finds downloads that belong to no playlist.
            this(id, file, uri, trackRemote, type, -1);
        }

        DownloadedEvent(int id, File file, Uri uri, VideoTrack trackRemote, int type, long playlistId) {
            this.id = id;
            this.file = file;
            this.uri = uri;
            this.trackRemote = trackRemote;
            this.type = type;
            this.playlistId = playlistId;
        }
    }

    /**
     * Only an id and a type are carried; both are ints and the argument order matches the field
     * order.
     */
    public static class DownloadCancelledEvent {
        int id;
        int type;

        DownloadCancelledEvent(int id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    /**
     * Same shape as DownloadCancelledEvent, so only the class type tells receivers a retry is
     * coming rather than a cancellation.
     */
    public static class DownloadWillRetryEvent {
        int id;
        int type;

        DownloadWillRetryEvent(int id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    public static class AppendTracksToQueueEvent {
        public final List<QueueTrack> tracks;
        /**
         * playlistId is final and, unlike the list, cannot be changed by the sender after posting.
         */
        public final long playlistId;

        /**
         * The list is stored by reference, not copied.
         */
        public AppendTracksToQueueEvent(List<QueueTrack> tracks, long playlistId) {
            this.tracks = tracks;
            this.playlistId = playlistId;
        }
    }

    /** Carries either a single track or a list of tracks with a start index. */
    public static class AddToQueueEvent {
        public final List<QueueTrack> tracks;
        /**
         * In the list form the caller's index is not checked against the list size; for example, 5
         * for a 3-element list is accepted as is.
         */
        public final int startIndex;
        @Nullable public final String sessionToken;
        public final QueueTrack track;

        /**
         * The constructor used decides the form. This one leaves tracks and sessionToken null and
         * startIndex at -1. The other leaves track null, so receivers must check which field is
         * set.
         */
        public AddToQueueEvent(QueueTrack track) {
            this.track = track;
            this.tracks = null;
            this.sessionToken = null;
            this.startIndex = -1;
        }

        public AddToQueueEvent(List<QueueTrack> tracks, @Nullable String sessionToken, int startIndex) {
            this.track = null;
            this.tracks = tracks;
            this.sessionToken = sessionToken;
            this.startIndex = startIndex;
        }
    }

    /**
     * position is stored unchecked, and all fields are mutable by receivers in the package.
     */
    public static class InsertToQueueEvent {
        long playlistId;
        LocalTrack trackLocal;
        int position;

        InsertToQueueEvent(LocalTrack trackLocal, long playlistId, int position) {
            this.trackLocal = trackLocal;
            this.playlistId = playlistId;
            this.position = position;
        }
    }

    public static class PlayNextEvent {
        public final QueueTrack track;
        public PlayNextEvent(QueueTrack track) {
            this.track = track;
        }
    }

    /**
     * Carries the whole Playlist object rather than an id, so receivers see whatever state that
     * object has when they read it.
     */
    public static class DeletePlaylistEvent {
        Playlist playlistLocal;

        public DeletePlaylistEvent(Playlist playlistLocal) {
            this.playlistLocal = playlistLocal;
        }
    }

    /**
     * durationMs is final, but the three tag fields are package-private and mutable.
     */
    public static class TagsEditedEvent {
        String videoId;
        String newTitle;
        String newArtist;
        String newAlbum;
        /** -1 when no duration was supplied. */
        public final long durationMs;

        TagsEditedEvent(String videoId, String newTitle, String newArtist, String newAlbum) {
            // Passes -1 when no duration is known.
            this(videoId, newTitle, newArtist, newAlbum, -1L);
        }

        TagsEditedEvent(String videoId, String newTitle, String newArtist, String newAlbum, long durationMs) {
            this.videoId = videoId;
            this.newTitle = newTitle;
            this.newArtist = newArtist;
            this.newAlbum = newAlbum;
            this.durationMs = durationMs;
        }

        /** Event carrying only a duration; the tag fields stay null. */
        static TagsEditedEvent durationOnly(String videoId, long durationMs) {
            // Goes through the five-argument constructor with null for all three tags, so only
            // videoId and durationMs carry data. A null tag here means no tag was given, not an
            // empty one.
            return new TagsEditedEvent(videoId, null, null, null, durationMs);
        }
    }

    /**
     * A videoId paired with an int type; both fields are mutable and neither is checked.
     */
    public static class RemoveEvent {
        String videoId;
        int type;

        RemoveEvent(String videoId, int type) {
            this.videoId = videoId;
            this.type = type;
        }
    }

    public static class TrackDeletedEvent {
        LocalTrack trackLocal;
        int type;
        boolean removeFromPlaylists;

        /**
         * This form always sets removeFromPlaylists to true. Only the three-argument form can set
         * it to false.
         */
        TrackDeletedEvent(LocalTrack trackLocal, int type) {
            this.trackLocal = trackLocal;
            this.type = type;
            this.removeFromPlaylists = true;
        }

        /**
         * removeFromPlaylists is taken as given, so false is possible only through this form.
         */
        TrackDeletedEvent(LocalTrack trackLocal, int type, boolean removeFromPlaylists) {
            this.trackLocal = trackLocal;
            this.type = type;
            this.removeFromPlaylists = removeFromPlaylists;
        }
    }

    /**
     * The constructor is public while the fields are package-private, so code outside the package
     * can build this event but cannot read it.
     */
    public static class RemoveFromPlaylistEvent {
        String videoId;
        long playlistId;

        public RemoveFromPlaylistEvent(String videoId, long playlistId) {
            this.videoId = videoId;
            this.playlistId = playlistId;
        }
    }

    /**
     * playlistId is final but package-private, so receivers must be in this package to read it.
     */
    public static class SortedQueueRebuildRequestEvent {
        final long playlistId;

        public SortedQueueRebuildRequestEvent(long playlistId) {
            this.playlistId = playlistId;
        }
    }

    public static class AddToPlaylistEvent {
        LocalTrack trackLocal;
        long playlistId;
        /**
         * movedToTop stays mutable after construction, like the other two fields.
         */
        boolean movedToTop;

        /**
         * Defaults movedToTop to false.
         */
        public AddToPlaylistEvent(LocalTrack trackLocal, long playlistId) {
            this(trackLocal, playlistId, false);
        }

        public AddToPlaylistEvent(LocalTrack trackLocal, long playlistId, boolean movedToTop) {
            this.trackLocal = trackLocal;
            this.playlistId = playlistId;
            this.movedToTop = movedToTop;
        }
    }

    public static class SleepTimerEvent {
        /**
         * isActive is stored apart from the minute counts, so nothing prevents an inactive timer
         * from reporting nonzero remaining minutes.
         */
        boolean isActive;
        int lastUsedDuration;
        int remainingMinutes;
        /**
         * Argument order differs from field order: remainingMinutes comes before lastUsedDuration.
         * Both are ints, so a swapped call still compiles.
         */
        SleepTimerEvent(boolean isActive, int remainingMinutes, int lastUsedDuration) {
            this.isActive = isActive;
            this.remainingMinutes = remainingMinutes;
            this.lastUsedDuration = lastUsedDuration;
        }
    }

    /**
     * Records the exception class as a name string together with its message and an attempt count;
     * none of these are validated.
     */
    public static class BotProtectionDebugEvent {
        String exceptionClass;
        String message;
        int attempts;
        BotProtectionDebugEvent(String exceptionClass, String message, int attempts) {
            this.exceptionClass = exceptionClass;
            this.message = message;
            this.attempts = attempts;
        }
    }

    /**
     * A marker with no fields; only its type tells receivers what happened.
     */
    public static class FilterChangedEvent {}

    public static class AudioPermissionGrantedEvent {}

    /**
     * All six fields are final. errorCode, errorName and errorMessage are stored independently,
     * with no check that they describe the same error.
     */
    public static class PlayerTrackFailedEvent {
        public final String trackTitle;
        public final String trackVideoId;
        public final String thumbnailURL;
        public final int errorCode;
        public final String errorName;
        public final String errorMessage;

        public PlayerTrackFailedEvent(String trackTitle, String trackVideoId, String thumbnailURL,
                                      int errorCode, String errorName, String errorMessage) {
            this.trackTitle = trackTitle;
            this.trackVideoId = trackVideoId;
            this.thumbnailURL = thumbnailURL;
            this.errorCode = errorCode;
            this.errorName = errorName;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * durationMs is stored as given; zero and negative values are not treated specially here.
     */
    public static class TrackFadeChangedEvent {
        public final long durationMs;

        public TrackFadeChangedEvent(long durationMs) {
            this.durationMs = durationMs;
        }
    }

    public static class SkipSilenceChangedEvent {
        public final boolean enabled;

        public SkipSilenceChangedEvent(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * mode is a raw String with no check against a set of allowed values.
     */
    public static class SeekToPrevModeChangedEvent {
        public final String mode;

        public SeekToPrevModeChangedEvent(String mode) {
            this.mode = mode;
        }
    }

    /**
     * Carries the new flag as a final field, so every receiver reads the same value.
     */
    public static class IgnoreAudioFocusChangedEvent {
        public final boolean ignoreEnabled;

        public IgnoreAudioFocusChangedEvent(boolean ignoreEnabled) {
            this.ignoreEnabled = ignoreEnabled;
        }
    }

    /**
     * favorited gives the state of videoId after the toggle; both fields are final.
     */
    public static class FavoriteToggled {
        public final String videoId;
        public final boolean favorited;
        public FavoriteToggled(String videoId, boolean favorited) {
            this.videoId = videoId;
            this.favorited = favorited;
        }
    }
}
