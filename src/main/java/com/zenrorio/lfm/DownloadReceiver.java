/*
 * Turns each result sent through a ResultReceiver into one call on a ReceiverListener.
 * onReceiveResult first reads a playlist id from the Bundle. It then switches on the result code,
 * reads the extra values that code carries under keys resolved through StringResolver with the
 * stored Context, and passes them to the matching listener method. Callbacks run where
 * ResultReceiver delivers them, on the Handler given to the constructor. Result codes not listed
 * in the switch are ignored without any callback.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

public class DownloadReceiver extends ResultReceiver {
    /**
     * Used only to resolve the Bundle key strings, so it must stay valid for as long as results
     * can still arrive.
     */
    private Context context;

    public DownloadReceiver(Handler handler, ReceiverListener listener, Context context) {
        super(handler);
        this.listener = listener;
        this.context = context;
    }

    /**
     * Receives every decoded result and is called without a null check, so the constructor must be
     * given a non-null listener.
     */
    private ReceiverListener listener;

    /**
     * Several callbacks come in two overloads, one taking a playlist id and one taking a file
     * name; onReceiveResult picks the overload from the result code, not from which values the
     * Bundle holds.
     */
    interface ReceiverListener {
        void OnStreamStarted(int playlistId, String url, boolean isRemote);

        void OnStreamStarted(String fileName, String url, boolean isRemote);

        void OnStreamFinished(String fileName);

        void OnStreamFinished(int playlistId);

        void OnBufferUpdate(int playlistId, int bufferPercentage);

        void OnDownloadStarted(int playlistId, int downloadId, int mediaId);

        void OnPlayProgressUpdate(String fileName, int progress);

        void OnPlayProgressUpdate(int playlistId, int progress);

        void OnUpdateDownloadProgress(int playlistId, int progress, File file, int downloadId, VideoTrack downloadError);

        void OnCancelled(int playlistId, int downloadId);

        void OnFailedWillRetry(int playlistId, int downloadId);

        void OnFailed(int playlistId, VideoTrack error, boolean isFatal, int downloadId, int mediaId);

        void onMissingDownloadedFile(String fileName, String extension);

        void onPlayerError();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Read for every result code, even those whose callback ignores it; Bundle.getInt returns
        // 0 when the key is absent, so a missing id reaches the listener as 0. resultData must not
        // be null.
        int playlistId = resultData.getInt(StringResolver.get(context, R.string.FactorsFlatterParis));
        switch (resultCode) {
            case 8200:
                listener.OnStreamFinished(playlistId);
                break;
            case 8270: {
                String fileName = resultData.getString(StringResolver.get(context, R.string.IntoSudoLeaveAlsoeditMinistry));
                listener.OnStreamFinished(fileName);
                break;
            }
            case 8271: {
                String fileName = resultData.getString(StringResolver.get(context, R.string.IntoSudoLeaveAlsoeditMinistry));
                String extension = resultData.getString(StringResolver.get(context, R.string.BuyEconomyInfrastructureChain));
                boolean isVideo = resultData.getBoolean(StringResolver.get(context, R.string.MapBananalLeadersExtended));
                listener.OnStreamStarted(fileName, extension, isVideo);
                break;
            }
            case 8201: {
                String url = resultData.getString(StringResolver.get(context, R.string.BuyEconomyInfrastructureChain));
                boolean isVideo = resultData.getBoolean(StringResolver.get(context, R.string.MapBananalLeadersExtended));
                listener.OnStreamStarted(playlistId, url, isVideo);
                break;
            }
            case 8202:
                // Declared without braces, so its scope is the whole switch block; cases 8203,
                // 8273 and 8344 reuse this variable, and each assigns it before reading it.
                int progress = resultData.getInt(StringResolver.get(context, R.string.GloballyDailyHindubuddhistDevelopmentedit));

                listener.OnBufferUpdate(playlistId, progress);
                break;
            case 8203:
                progress = resultData.getInt(StringResolver.get(context, R.string.GloballyDailyHindubuddhistDevelopmentedit));

                listener.OnPlayProgressUpdate(playlistId, progress);
                break;
            case 8273:
                // Like progress, fileName lives in the switch scope and is reassigned, not
                // redeclared, in case 8274.
                String fileName = resultData.getString(StringResolver.get(context, R.string.IntoSudoLeaveAlsoeditMinistry));
                progress = resultData.getInt(StringResolver.get(context, R.string.GloballyDailyHindubuddhistDevelopmentedit));

                listener.OnPlayProgressUpdate(fileName, progress);
                break;
            case 8366: {
                // A missing download id becomes 0 and a missing media id becomes -1; every other
                // case that reads these keys uses the same defaults.
                int downloadId = resultData.getInt(StringResolver.get(context, R.string.MindanaoEliminationWashington), 0);
                int mediaId = resultData.getInt(StringResolver.get(context, R.string.CourtMinangProducesWhileGanjuran), -1);
                listener.OnDownloadStarted(playlistId, downloadId, mediaId);
                break;
            }
            case 8377:
                listener.OnCancelled(playlistId, resultData.getInt(StringResolver.get(context, R.string.MindanaoEliminationWashington), 0));
                break;
            case 8344:
                // Without a progress value the update is dropped and no callback is made.
                if (!resultData.containsKey(StringResolver.get(context, R.string.GloballyDailyHindubuddhistDevelopmentedit))) {
                    break;
                }

                progress = resultData.getInt(StringResolver.get(context, R.string.GloballyDailyHindubuddhistDevelopmentedit));
                // getSerializable returns null when no track was sent, so the listener may receive
                // a null error.
                VideoTrack error = (VideoTrack) resultData.getSerializable(StringResolver.get(context, R.string.key_track));
                // At progress 99 file stays null even if the Bundle holds one, and at 100 it stays
                // null when no file key was sent.
                File file = null;

                // The file is only delivered once the download has completed
                if (progress == 100 && resultData.containsKey(StringResolver.get(context, R.string.RecentArgyraPeakscitationSongshu))) {
                    file = (File) resultData.getSerializable(StringResolver.get(context, R.string.RecentArgyraPeakscitationSongshu));
                }

                listener.OnUpdateDownloadProgress(
                        playlistId,
                        progress,
                        file,
                        resultData.getInt(StringResolver.get(context, R.string.MindanaoEliminationWashington), 0),
                        error);

                break;
            case 8322: {
                listener.OnFailedWillRetry(playlistId, resultData.getInt(StringResolver.get(context, R.string.MindanaoEliminationWashington), 0));

                break;
            }
            case 8333:
                // Stays false when the sender leaves the flag out.
                boolean willRetry = false;

                if (resultData.containsKey(StringResolver.get(context, R.string.SambasundaDanceBilingual)))
                    willRetry = resultData.getBoolean(StringResolver.get(context, R.string.SambasundaDanceBilingual));

                // Reuses the error variable declared in case 8344; it is null when no track was
                // sent.
                error = (VideoTrack) resultData.getSerializable(StringResolver.get(context, R.string.key_track));
                int mediaId = resultData.getInt(StringResolver.get(context, R.string.CourtMinangProducesWhileGanjuran), -1);

                listener.OnFailed(
                        playlistId,
                        error,
                        willRetry,
                        resultData.getInt(StringResolver.get(context, R.string.MindanaoEliminationWashington), 0), mediaId);

                break;
            case 8274: {
                fileName = resultData.getString(StringResolver.get(context, R.string.IntoSudoLeaveAlsoeditMinistry));
                String extension = resultData.getString(StringResolver.get(context, R.string.BuyEconomyInfrastructureChain));
                listener.onMissingDownloadedFile(fileName, extension);
                break;
            }
            // Carries no extra values, so the playlist id read above is not used.
            case 8204:
                listener.onPlayerError();
                break;
        }
    }
}
