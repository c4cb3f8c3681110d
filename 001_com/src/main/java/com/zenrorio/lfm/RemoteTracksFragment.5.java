package com.zenrorio.lfm;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class RemoteTracksFragment extends TrackListFragment implements NewpipeSearch.NewpipeSearchResultsListener, TracksAdapter.AdapterListener {

    private RecyclerView list;

    private TracksAdapter mAdapter;

    boolean classicMode;

    private String query = "";
    /**
     * The terminal* fields record the last search failure so that showNoNetworkText can draw it
     * again after a network change. They are set only by showNetworkError and
     * showNoResultsEmptyState.
     */
    private boolean terminalSearchError;
    private boolean terminalSearchNetworkError;
    private String terminalErrorDetail;
    private String terminalErrorMessage;
    private RemoteTrack similarRequestTrack;
    private boolean currentRequestIsSimilar;
    /** Main-thread handler that runs the play-progress poller. */
    @NonNull private final Handler playProgressHandler = new Handler(Looper.getMainLooper());
    /** True while the play-progress poller is running. */
    private volatile boolean pollerRunning = false;
    /**
     * Process-wide counter behind the "f:" tokens in tokenFor. It is static and atomic, so every
     * fragment instance and thread draws distinct values starting at 1.
     */
    private static final AtomicLong NEXT_FREE_SESSION = new AtomicLong(1);

    /**
     * Error/empty state UI refs, used by showErrorEmptyState
     * for network error and no-results UX.
     */
    @Nullable private View errorEmptyState;
    @Nullable private ImageView errorIcon;
    @Nullable private TextView errorTitle;
    @Nullable private TextView errorMessage;
    @Nullable private Button errorRetryBtn;
    @Nullable private TextView errorDetailToggle;
    @Nullable private TextView errorDetailText;

    /**
     * Show error/empty UI with optional retry.
     */
    private void showErrorEmptyState(int iconResId, String title,
                                     @Nullable String message,
                                     boolean showRetry,
                                     @Nullable String errorDetail,
                                     @Nullable String errorMessageText) {
        try {
            // Only errorEmptyState is null-checked. The other views are assumed to be bound with
            // it, and any failure is caught and logged below.
            if (errorEmptyState == null) return;
            errorIcon.setImageResource(iconResId);
            errorTitle.setText(title);

            if (message != null) {
                errorMessage.setText(message);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                errorMessage.setVisibility(View.GONE);
            }

            if (showRetry) {
                errorRetryBtn.setText(StringResolver.get(context(), R.string.error_retry));
                errorRetryBtn.setOnClickListener(v -> {
                    Diagnostics.tap("RemoteTracks", "error-retry");
                    hideErrorEmptyState();
                    // Preserve similar-vs-search request kind across Retry.
                    try {
                        // Retry order: a similar request first, then the current query, then
                        // MainActivity.latestQuery. If none applies, Retry only hides the error
                        // state.
                        if (currentRequestIsSimilar && similarRequestTrack != null) {
                            similarTracks(similarRequestTrack);
                        } else if (query != null && !query.isEmpty()) {
                            search(query);
                        } else if (MainActivity.latestQuery != null) {
                            search(MainActivity.latestQuery);
                        }
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                });
                errorRetryBtn.setVisibility(View.VISIBLE);
            } else {
                errorRetryBtn.setVisibility(View.GONE);
            }

            // Optional expand/collapse diagnostic block for network errors.
            if (errorDetail != null && !isLimited()) {
                final String toggleLabel = StringResolver.get(context(), R.string.error_details);
                errorDetailToggle.setText("▶  " + toggleLabel);
                errorDetailText.setText(errorMessageText != null ? errorMessageText : errorDetail);
                errorDetailToggle.setVisibility(View.VISIBLE);
                errorDetailText.setVisibility(View.GONE);
                errorDetailToggle.setOnClickListener(v -> {
                    Diagnostics.tap("RemoteTracks", "error-details-toggle");
                    if (errorDetailText.getVisibility() == View.GONE) {
                        errorDetailText.setVisibility(View.VISIBLE);
                        errorDetailToggle.setText("▼  " + toggleLabel);
                    } else {
                        errorDetailText.setVisibility(View.GONE);
                        errorDetailToggle.setText("▶  " + toggleLabel);
                    }
                });
            } else {
                errorDetailToggle.setVisibility(View.GONE);
                errorDetailText.setVisibility(View.GONE);
            }

            errorEmptyState.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void showNetworkError(String detail, String message) {
        terminalSearchError = true;
        terminalSearchNetworkError = true;
        terminalErrorDetail = detail;
        terminalErrorMessage = message;
        try {
            int iconRes = R.drawable.ic_network_error;
            int titleRes = R.string.error_network_title;
            int messageRes = R.string.error_network_message;
            // An unrecognised or null detail keeps the generic network message. Only "timeout"
            // also changes the icon.
            if ("timeout".equals(detail)) {
                iconRes = R.drawable.ic_timeout;
                messageRes = R.string.error_timeout_message;
            } else if ("connect".equals(detail)) {
                messageRes = R.string.error_connect_message;
            } else if ("ssl_handshake".equals(detail)) {
                messageRes = R.string.error_ssl_handshake_message;
            } else if ("ssl".equals(detail)) {
                messageRes = R.string.error_ssl_message;
            }
            showErrorEmptyState(iconRes,
                    StringResolver.get(context(), titleRes),
                    StringResolver.get(context(), messageRes),
                    true,
                    detail,
                    message);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Empty-state dispatcher.
     *
     * <p>Precedence (highest first):
     * <ol>
     *   <li>No network — render the no-network state without retry.</li>
     *   <li>Terminal search error with an empty result list — driven by
     *       {@link #terminalSearchNetworkError} via
     *       {@link #showNetworkError(String, String)} and
     *       {@link #showNoResultsEmptyState()}.</li>
     *   <li>Everything else — {@link #hideErrorEmptyState()}.</li>
     * </ol>
     */
    private void showNoNetworkText(boolean noNetwork) {
        // The no-network state does not clear the terminal* fields, so the earlier error comes
        // back once the network returns and the list is still empty.
        if (noNetwork) {
            showErrorEmptyState(R.drawable.ic_network_error,
                    StringResolver.get(context(), R.string.no_network_title), null, false, null, null);
        } else {
            if (terminalSearchError && mAdapter != null && mAdapter.getItemCount() == 0) {
                if (terminalSearchNetworkError) {
                    // Calling this again rewrites the terminal* fields with their current values,
                    // so the repeated render leaves the state unchanged.
                    showNetworkError(terminalErrorDetail, terminalErrorMessage);
                } else {
                    showNoResultsEmptyState();
                }
            } else {
                hideErrorEmptyState();
            }
        }
    }

    private void showNoResultsEmptyState() {
        terminalSearchError = true;
        terminalSearchNetworkError = false;
        // Clears the network detail so a later redraw doesn't show details from an earlier network
        // error.
        terminalErrorDetail = null;
        terminalErrorMessage = null;
        try {
            Diagnostics.i("RemoteList: noResults query=" + query);
            showErrorEmptyState(R.drawable.ic_no_results,
                    StringResolver.get(context(), R.string.no_results_title),
                    StringResolver.get(context(), R.string.no_results_message),
                    true,
                    null,
                    null);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private ObjectAnimator shimmerAnimator;

    /**
     * Show the shimmer loading skeleton using alpha pulse.
     */
    private void showShimmer() {
        try {
            final View shimmer = activeShimmer();
            if (shimmer == null) return;

            // INVISIBLE rather than GONE keeps the list's layout space while the skeleton shows.
            if (list != null) list.setVisibility(View.INVISIBLE);
            shimmer.setVisibility(View.VISIBLE);

            // Cancels the previous pulse so two animators don't drive the same alpha.
            if (shimmerAnimator != null) {
                shimmerAnimator.cancel();
            }
            shimmerAnimator = ObjectAnimator.ofFloat(shimmer, "alpha", 1.0f, 0.3f);
            // Fades from 1.0 to 0.3 over 800 ms and back over 800 ms, giving a 1.6 s cycle with no
            // end.
            shimmerAnimator.setDuration(800);
            shimmerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            shimmerAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            shimmerAnimator.setInterpolator(new LinearInterpolator());
            shimmerAnimator.start();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Show the video quality / merge picker for a remote list entry.
     *
     * <p>The available qualities are fetched off the main thread and filled
     * into the dialog unless it was dismissed in the meantime.
     */
    private void showVideoQualityDialog(RemoteTrack track) {
        Context ctx = context();
        if (ctx == null) return;

        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_video_quality, null);
        ThemeTinter.tintViewTree(dialogView);

        ((TextView) dialogView.findViewById(R.id.quality_title))
                .setText(StringResolver.get(ctx, R.string.quality_dialog_title));
        ((TextView) dialogView.findViewById(R.id.quality_label))
                .setText(StringResolver.get(ctx, R.string.quality_dialog_label));
        ((CheckBox) dialogView.findViewById(R.id.quality_merge))
                .setText(StringResolver.get(ctx, R.string.quality_merge_label));
        ((Button) dialogView.findViewById(R.id.quality_cancel_button))
                .setText(StringResolver.get(ctx, R.string.quality_cancel));

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        }

        final AtomicBoolean dismissed = new AtomicBoolean(false);
        dialog.setOnDismissListener(d -> dismissed.set(true));

        dialogView.findViewById(R.id.quality_cancel_button).setOnClickListener(v -> {
            Diagnostics.tap("RemoteTracks", "quality-cancel");
            dialog.dismiss();
        });

        // Shown before the fetch starts, so the dialog is up while qualities load.
        WindowGuard.safeShow(dialog);

        final String youtubeURL = track.youtubeURL;
        new Thread(() -> {
            List<VideoQualityFetcher.QualityOption> qualities =
                    VideoQualityFetcher.fetchQualities(youtubeURL);
            // Skip the UI post when the dialog was closed while the fetch was running. A null
            // activity means the fragment is detached, so the results are dropped.
            if (dismissed.get()) return;
            Activity act = getActivity();
            if (act == null) return;
            act.runOnUiThread(() -> {
                // Checked again on the UI thread, because the dialog can be dismissed between the
                // post and this run.
                if (dismissed.get()) return;
                populateQualityDialog(dialog, dialogView, track, qualities);
            });
        }, "merge-quality-fetch").start();
    }

    /**
     * Start audio-only download for a remote list entry.
     */
    private void startAudioDownload(RemoteTrack track) {
        if (mAdapter != null) {
            // Marks the row with status 7 before the service starts; startServiceF failing sets it
            // to -1. The last argument matches the media type extra: 0 for audio here, 1 for
            // video.
            mAdapter.setDownloadStatus(track.id, 7, 0);
        }

        if (context() != null) {
            // Limited mode uses a different download setting.
            int downloadSetting = isLimited() ? 31 : 3;
            Intent intent = new Intent(context(), DownloadService.class);
            intent.putExtra(StringResolver.get(context(), R.string.extra_track), track);
            intent.putExtra(StringResolver.get(context(), R.string.extra_media_type), 0);
            intent.putExtra(StringResolver.get(context(), R.string.extra_download_setting), downloadSetting);
            intent.putExtra(StringResolver.get(context(), R.string.extra_limited), isLimited());
            if (!startServiceF(intent) && mAdapter != null) {
                mAdapter.setDownloadStatus(track.id, -1, 0);
            }
        }

        if (getMainActivity() != null) {
            getMainActivity().showInterstitialIfNecessary(false, true);
        }
    }

    private void startPlayProgressPoller() {
        // No-op in classic mode or when the fragment isn't resumed.
        if (classicMode || !isResumed()) return;
        pollerRunning = true;
        // Removing first keeps repeated starts from queuing a second poller.
        playProgressHandler.removeCallbacks(playProgressPoller);
        playProgressHandler.post(playProgressPoller);
        try {
            Diagnostics.d("RemoteTracks: play progress poller start");
        } catch (Exception e) {
            Diagnostics.d("RemoteTracks: play progress poller start");
        }
    }

    /**
     * Start video download for a remote list entry.
     */
    private void startVideoDownload(RemoteTrack track) {
        // Use the pending per-video quality pick if there is one,
        // else the global defaults.
        try {
            // pending[0] is the quality cap and pending[1] == 1 turns on merge. Without a pending
            // pick, the global defaults apply.
            int[] pending = peekPendingQuality(track.videoId);
            if (pending != null) {
                track.videoQualityMax = pending[0];
                track.videoQualityMerge = pending[1] == 1;
            } else {
                track.videoQualityMax = VideoQualityDefaults.resolveCap(context());
                track.videoQualityMerge = VideoQualityDefaults.resolveMerge(context());
            }
            // Clears the video-only flag and the cached resolve entry for this id after the new
            // cap and merge values are set.
            track.resolvedIsVideoOnly = false;
            StreamResolveCache.invalidate(track.videoId, 1);
            Diagnostics.d("RemoteList: video quality cap=" + track.videoQualityMax
                    + " merge=" + track.videoQualityMerge + " id=" + track.videoId);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        if (mAdapter != null) {
            mAdapter.setDownloadStatus(track.id, 7, 1);
        }

        if (context() != null) {
            Intent intent = new Intent(context(), DownloadService.class);
            intent.putExtra(StringResolver.get(context(), R.string.extra_track), track);
            intent.putExtra(StringResolver.get(context(), R.string.extra_media_type), 1);
            intent.putExtra(StringResolver.get(context(), R.string.extra_download_setting), 100);
            intent.putExtra(StringResolver.get(context(), R.string.extra_limited), isLimited());
            if (!startServiceF(intent) && mAdapter != null) {
                mAdapter.setDownloadStatus(track.id, -1, 1);
            }
        }

        if (getMainActivity() != null) {
            getMainActivity().showInterstitialIfNecessary(false, true);
        }
    }

    private boolean startServiceF(@NonNull Intent intent) {
        if (context() == null) return false;
        try {
            // When the activity isn't running, the service is started as a foreground service. Any
            // exception from either path falls back to one plain startService. Returns false only
            // if that also fails, and callers then set the row's status to -1.
            if (!MainActivity.isRunning()) {
                ContextCompat.startForegroundService(context(), intent);
            } else {
                context().startService(intent);
            }
            return true;
        } catch (Exception first) {
            Logger.printStackTrace(first);
            try {
                context().startService(intent);
                return true;
            } catch (Exception e) {
                Logger.printStackTrace(e);
                try {
                    Diagnostics.e("RemoteList: startServiceF failed: " + e.getMessage());
                } catch (Exception ex) {
                    Diagnostics.e("RemoteList: startServiceF failed");
                }
                return false;
            }
        }
    }

    private void stopPlayProgressPoller() {
        pollerRunning = false;
        playProgressHandler.removeCallbacks(playProgressPoller);
    }

    /** Mirrors the controller's playback state onto the adapter's current row. */
    private void updateLocalPlaylistsFromService() {
        // Only update the adapter when the queue is the list being shown.
        if (!isQueueOurDisplayedList()) {
            return;
        }
        MainActivity act = getMainActivity();
        if (act == null) return;
        MediaController controller = act.mController;
        NowPlayingTrack current = act.getCurrentTrack();
        if (mAdapter == null || controller == null || current == null) return;

        int playbackState = controller.getPlaybackState();
        // READY with playWhenReady shows playing, and READY alone shows paused. Buffering, idle
        // and ended all show as stopped.
        if (playbackState == Player.STATE_READY
                && controller.getPlayWhenReady()) {
            getAdapter().setPlaying(current.id);
        } else if (playbackState == Player.STATE_READY) {
            getAdapter().setPaused(current.id);
        } else {
            getAdapter().setStopped();
        }
    }

    @Override
    public void addToPlaylist(RemoteTrack track) {
        if (context() == null) return;
        try {
            // Looks up the device track by videoId. Only SecurityException is caught here; other
            // exceptions propagate to the caller.
            LocalTrack many = TrackRepository.getInstance().getTrack(context(), 0, track.videoId);
            if (many == null) {
                // Not on the device: add a placeholder track.
                many = new LocalTrack(track.title, null, track.videoId, 0);
                // The placeholder keeps the title and videoId but is flagged as not on the device.
                many.existsOnDevice = false;
                try { Diagnostics.d("RemoteTracks: addToPlaylist ghost videoId=" + track.videoId); }
                catch (Exception ignore) { Diagnostics.d("RemoteTracks: addToPlaylist ghost"); }
            }
            addToPlaylist(many);
        } catch (SecurityException e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void addToQueue(RemoteTrack track) {
        buildTrackThenPost(track, false);
    }

    @NonNull
    private static String tokenFor(@Nullable String videoId) {
        if (videoId == null) {
            return "f:" + NEXT_FREE_SESSION.getAndIncrement();
        }
        if (videoId.startsWith("MYT:") || videoId.startsWith("http://") || videoId.startsWith("https://")) {
            return "p:" + videoId;
        }
        return "f:" + NEXT_FREE_SESSION.getAndIncrement();
    }

}
