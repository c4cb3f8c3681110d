/*
 * Callbacks for a download's start, conversion progress, error and completion; each names the
 * track and whether its audio or video stream is concerned.
 */
package com.zenrorio.lfm;

public interface DownloadResultListener {
    void onDownloadStarted(VideoTrack track, boolean isAudio, int engineId);
    void onConvertingProgressChange(VideoTrack track, boolean isAudio, int processed, int total);
    void onDownloadError(VideoTrack track, boolean isAudio, int engineId, String message, int errorCode, boolean isCritical);
    void onDownloadComplete(VideoTrack track, boolean isAudio, String title, int artist, int duration);
}
