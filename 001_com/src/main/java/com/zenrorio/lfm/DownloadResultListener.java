package com.zenrorio.lfm;

/**
 * Callbacks for one download. isAudio tells apart the audio and video downloads of the same track.
 */
public interface DownloadResultListener {
    void onDownloadStarted(TrackRemote track, boolean isAudio, int engineId);
    void onConvertingProgressChange(TrackRemote track, boolean isAudio, int processed, int total);
    void onDownloadError(TrackRemote track, boolean isAudio, int engineId, String message, int errorCode, boolean isCritical);
    void onDownloadComplete(TrackRemote track, boolean isAudio, String title, int artist, int duration);
}
