/*
 * Groups plain event objects that carry download, delete, playback, reorder, playlist and
 * connectivity changes. Each stores its constructor arguments in package-visible fields. Only
 * DownloadedEvent adds behaviour: a lookup of its matching local track.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import java.io.File;

class PlaybackEvents {

    public static class DownloadedEvent {
        int id;
        File file;
        Uri uri;
        RemoteTrack trackRemote;
        int type;

        DownloadedEvent(int id, File file, Uri uri, RemoteTrack trackRemote, int type) {
            this.id = id;
            this.file = file;
            this.uri = uri;
            this.trackRemote = trackRemote;
            this.type = type;
        }

        /**
         * Looks the track up by trackRemote's videoId and the type argument passed in, not by the
         * event's own type field, so trackRemote must be non-null.
         */
        LocalTrack getTrackLocalFromDatabase(Context context, int type) {
            TrackRepository repository = TrackRepository.getInstance();
            return repository.getTrack(context, type, trackRemote.videoId);
        }
    }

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

        TrackDeletedEvent(LocalTrack trackLocal, int type) {
            this.trackLocal = trackLocal;
            this.type = type;
        }

    }

    public static class PlayEvent {

        enum PlayStatus {
            STOPPED,
            BUFFERING,
            PLAYING,
            PAUSED
        }

        /**
         * Pairs a MusicService track with one of the four play states above.
         */
        PlayEvent(MusicService.Track track, PlayStatus status) {
            this.track = track;
            this.status = status;
        }

        MusicService.Track track;
        PlayStatus status;
    }

    public static class ReorderEvent {

        /**
         * from and to are stored as given; the event itself checks no range.
         */
        ReorderEvent(int from, int to, long playlistId) {
            this.from = from;
            this.to = to;
            this.playlistId = playlistId;
        }

        int from;
        int to;
        long playlistId;
    }

    public static class AddToPlaylistEvent {
        LocalTrack trackLocal;
        long playlistId;

        public AddToPlaylistEvent(LocalTrack trackLocal, long playlistId) {
            this.trackLocal = trackLocal;
            this.playlistId = playlistId;
        }
    }

    public static class RemoveFromPlaylistEvent {
        String videoId;
        long playlistId;

        public RemoveFromPlaylistEvent(String videoId, long playlistId) {
            this.videoId = videoId;
            this.playlistId = playlistId;
        }
    }

    public static class DeletePlaylistEvent {
        LocalPlaylist playlistLocal;

        public DeletePlaylistEvent(LocalPlaylist playlistLocal) {
            this.playlistLocal = playlistLocal;
        }
    }

    public static class OnlineEvent {
        /**
         * Carries a single connectivity flag and nothing else.
         */
        boolean isOnline;

        OnlineEvent(boolean isOnline) {
            this.isOnline = isOnline;
        }

    }
}
