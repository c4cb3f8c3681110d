package com.zenrorio.lfm;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.media3.session.MediaController;

/**
 * MainActivity's lyrics surface: routes finished lyrics fetches to the
 * request that owns them, follows track changes and tears down fetches,
 * tickers and dialogs when the activity or the video player takes over.
 */
final class LyricsManager {
    private SyncedLyricsTicker activeTicker;
    private String automaticAvailableVideoId;
    private String automaticRequestVideoId;
    private Runnable automaticRestore;
    private ContentPlayerControls contentControls;
    private Dialog contentDialog;
    private ContentDragHelper contentDrag;
    private ContentLoadingView contentLoading;
    private ContentMorphAnimator contentMorph;
    private LyricsTimingControls contentTiming;
    private String contentVideoId;
    private String correctionArtist;
    private boolean correctionCycleRestarted;
    private String correctionSource;
    private String correctionTrack;
    private String correctionVideoId;
    private String ctxArtist;
    private long ctxDurationMs;
    private String ctxTrack;
    private String ctxVideoId;
    private LyricsFetcher currentFetcher;
    private String currentFetcherVideoId;
    private String followPendingVideoId;
    private String lastCancelledVideoId;
    private AlertDialog loadingDialog;
    private String observedTrackId;
    private String pendingVideoId;
    private String playerRequestVideoId;
    private String playerReturnVideoId;
    private boolean rebindingContent;
    private long requestGeneration;
    private final MainActivity activity;

    /** MainActivity.onDestroy: abandon whatever is pending or in flight
     *  and tear down the content surface. */
    void onDestroy() {
        // Bumping the generation makes any getUsableAsync callback still in flight return without
        // acting.
        requestGeneration++;
        automaticRequestVideoId = null;
        automaticAvailableVideoId = null;
        automaticRestore = null;
        playerRequestVideoId = null;
        playerReturnVideoId = null;
        releaseContentMotion();
        try {
            if (currentFetcher != null) {
                try {
                    // Cancel failures are ignored so the ticker and dialogs are still torn down.
                    currentFetcher.cancelWork();
                } catch (Exception e) {
                }
                currentFetcher = null;
                currentFetcherVideoId = null;
            }
            if (activeTicker != null) {
                try {
                    activeTicker.stop();
                } catch (Exception e) {
                }
                activeTicker = null;
            }
            pendingVideoId = null;
            // Unlike onVideoTookOver, this also forgets the last cancelled video.
            lastCancelledVideoId = null;
            clearCorrectionState();
            dismissLoading();
            dismissSearchDialog();
            if (contentDialog != null) {
                WindowGuard.safeDismiss(contentDialog);
                contentDialog = null;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** Routes a finished lyrics fetch to the request that owns its video id. */
    void handleEvent(LyricsBus.LyricsEvent event) {
        /* Clear the registered fetcher, but only for the video it was
         * fetching. */
        if (event == null || currentFetcherVideoId == null
                || currentFetcherVideoId.equals(event.videoId)) {
            // An event for another video leaves the newer fetcher registered, so onDestroy and
            // onVideoTookOver can still cancel it. A null event always clears it.
            currentFetcher = null;
            currentFetcherVideoId = null;
        }
        try {
            if (event == null) {
                return;
            }
            /* ── Automatic fetch ── shown only while the content for the
             * same video is still open. */
            if (automaticRequestVideoId != null
                    && automaticRequestVideoId.equals(event.videoId)) {
                // If the content is closed or shows another video, the event is dropped here and
                // automaticRequestVideoId stays set. No later branch handles it.
                if (isContentOpen() && event.videoId.equals(contentVideoId)) {
                    if (event.success && event.lyrics != null) {
                        automaticRequestVideoId = null;
                        automaticRestore = null;
                        displayDialog(event.videoId, event.lyrics, event.syncedLrc, event.trackName, event.artistName, event.source);
                        return;
                    }
                    // A miss or empty lyrics while the same content is still open.
                    finishAutomaticMiss();
                    return;
                }
            } else if (followPendingVideoId != null
                    && followPendingVideoId.equals(event.videoId)) {
                /* ── Follow fetch ── the event must still own the latest
                 * follow request. */
                if (ownsFollowRequest(requestGeneration, event.videoId)) {
                    if (event.success && event.lyrics != null) {
                        followPendingVideoId = null;
                        displayDialog(event.videoId, event.lyrics, event.syncedLrc, event.trackName, event.artistName, event.source);
                        return;
                    }
                    // If the event no longer owns the latest follow request, it is dropped and
                    // followPendingVideoId is kept.
                    showFollowMiss();
                }
            } else if (correctionVideoId != null && correctionVideoId.equals(event.videoId)) {
                /* ── Correction fetch ── */
                if (event.success && event.lyrics != null) {
                    clearCorrectionState();
                    displayDialog(event.videoId, event.lyrics, event.syncedLrc, event.trackName, event.artistName, event.source);
                    return;
                }
                /* First miss: restart the alternatives once, rejecting the
                 * current source. */
                if (!correctionCycleRestarted) {
                    // The flag is set before the refetch, so a second miss in this cycle goes to
                    // the else branch and restarts at most once.
                    correctionCycleRestarted = true;
                    // Rejections are cleared before the current source is rejected. The other
                    // order would wipe that rejection before the refetch.
                    LyricsCache.clearRejections(event.videoId);
                    LyricsCache.rejectCurrent(event.videoId, correctionSource);
                    Diagnostics.i("Lyrics: restarting alternatives id=" + event.videoId);
                    startCorrectionRefetch(event.videoId, correctionSource, correctionArtist, correctionTrack);
                } else {
                    try {
                        Diagnostics.w("Lyrics: correction re-fetch missed id=" + event.videoId);
                    } catch (Exception e) {
                        Diagnostics.w("Lyrics: correction re-fetch missed");
                    }
                    // The second miss restores the content, offers the automatic fetch, then shows
                    // the missed toast.
                    restoreCorrectionContent();
                    showAutomaticOffer(event.videoId);
                    Toast.makeText(this.activity, StringResolver.get(this.activity, R.string.lyrics_correction_missed), Toast.LENGTH_SHORT).show();
                }
            } else {
                /* ── Fetch started behind the loading dialog ── */
                if (pendingVideoId != null && pendingVideoId.equals(event.videoId)) {
                    // The loading state is cleared whether the fetch hit or missed.
                    pendingVideoId = null;
                    dismissLoading();
                    PlayerSheetManager psm2 = this.activity.playerSheetManager;
                    if (psm2 != null) {
                        psm2.setLyricsLoading(false);
                    }
                    if (event.success && event.lyrics != null) {
                        displayDialog(event.videoId, event.lyrics, event.syncedLrc, event.trackName, event.artistName, event.source);
                        return;
                    }
                    try {
                        Diagnostics.w("Lyrics: fetch failed id=" + event.videoId);
                    } catch (Exception e) {
                        Diagnostics.w("Lyrics: fetch failed");
                    }
                    // When an automatic offer is shown, it replaces the not-found toast and the
                    // player return is kept.
                    if (showAutomaticOffer(event.videoId)) {
                        return;
                    }
                    Toast.makeText(
                            this.activity,
                            StringResolver.get(this.activity, R.string.lyrics_not_found),
                            Toast.LENGTH_SHORT
                    ).show();
                    clearPlayerReturnIfNoContent();
                } else {
                    /* ── Unowned answer: shown only for the current track
                     * while no content dialog is showing ── */
                    PlayerSheetManager psm = this.activity.playerSheetManager;
                    if (psm != null) {
                        psm.setLyricsLoading(false);
                    }
                    // An answer for the last cancelled video is swallowed once, and only while
                    // nothing is pending. The id is consumed, so a later answer for it is judged
                    // normally.
                    if (pendingVideoId == null && lastCancelledVideoId != null
                            && lastCancelledVideoId.equals(event.videoId)) {
                        lastCancelledVideoId = null;
                        return;
                    }
                    // While a request is pending the current track is not looked up, so an unowned
                    // answer is ignored apart from resetting the loading flag.
                    Track currentTrack = pendingVideoId == null ? this.activity.getCurrentTrack() : null;
                    // An unowned answer is shown only for the current track, and never over a
                    // content dialog that is already showing.
                    if (currentTrack != null && event.videoId != null
                            && event.videoId.equals(currentTrack.videoID)
                            && (contentDialog == null || !contentDialog.isShowing())) {
                        if (event.success && event.lyrics != null) {
                            displayDialog(event.videoId, event.lyrics, event.syncedLrc, event.trackName, event.artistName, event.source);
                            return;
                        }
                        if (showAutomaticOffer(event.videoId)) {
                            return;
                        }
                        Toast.makeText(
                                this.activity,
                                StringResolver.get(this.activity, R.string.lyrics_not_found),
                                Toast.LENGTH_SHORT
                        ).show();
                        clearPlayerReturnIfNoContent();
                    }
                }
            }
        } catch (Exception e) {
            // The loading indicator is reset even when handling failed, so it cannot stay on.
            try {
                PlayerSheetManager psm = this.activity.playerSheetManager;
                if (psm != null) {
                    psm.setLyricsLoading(false);
                }
            } catch (Exception ignored) {
            }
            Logger.printStackTrace(e);
        }
    }

    /** The media controller went away: drop player-bound state of the
     *  content surface. */
    void onControllerDisconnected() {
        beginRequest();
        // The observed id is forgotten only when it is the open content's own video.
        if (contentVideoId != null && contentVideoId.equals(observedTrackId)) {
            observedTrackId = null;
        }
        playerRequestVideoId = null;
        playerReturnVideoId = null;
        if (contentDrag != null) {
            contentDrag.finish();
        }
        if (contentMorph != null) {
            contentMorph.release();
        }
        if (contentControls != null) {
            contentControls.setPlayer(null);
        }
        if (contentTiming != null) {
            contentTiming.onDisconnected();
        }
        restoreCorrectionContent();
        if (contentLoading != null) {
            contentLoading.pauseAnimation();
        }
    }

    /** The user switched tracks. */
    void onTrackChanged() {
        try {
            // With content open and a current media item, the request is kept. The refresh follows
            // the track if it changed.
            if (isContentOpen() && this.activity.getCurrentMediaId() != null) {
                refreshPlaybackControls();
                return;
            }
            beginRequest();
            observedTrackId = null;
            playerRequestVideoId = null;
            playerReturnVideoId = null;
            if (contentDrag != null) {
                contentDrag.finish();
            }
            if (contentMorph != null) {
                contentMorph.release();
            }
            restoreCorrectionContent();
            refreshPlaybackControls();
        } catch (Exception e) {
            Diagnostics.w("Lyrics: track follow failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }

    }

    /** The video player took over playback: cancel fetches and the ticker
     *  and dismiss every lyrics dialog. */
    void onVideoTookOver() {
        requestGeneration++;
        automaticRequestVideoId = null;
        automaticAvailableVideoId = null;
        automaticRestore = null;
        playerRequestVideoId = null;
        playerReturnVideoId = null;
        releaseContentMotion();
        try {
            if (currentFetcher != null) {
                try {
                    currentFetcher.cancelWork();
                } catch (Exception e) {
                }
                currentFetcher = null;
                currentFetcherVideoId = null;
            }
            if (activeTicker != null) {
                try {
                    activeTicker.stop();
                } catch (Exception e) {
                }
                activeTicker = null;
            }
            pendingVideoId = null;
            clearCorrectionState();
            PlayerSheetManager psm = this.activity.playerSheetManager;
            if (psm != null) {
                psm.setLyricsLoading(false);
            }
            dismissLoading();
            dismissSearchDialog();
            if (contentDialog != null) {
                WindowGuard.safeDismiss(contentDialog);
                contentDialog = null;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Returning here skips the torn-down log, so that line appears only after a full
            // teardown.
            return;
        }
        try {
            Diagnostics.i("Lyrics: torn down \u2014 video took over");
        } catch (Exception e) {
        }
    }

    /** Player controls are shown only while the content belongs to the
     *  current media item, the controller is connected and no video is
     *  playing. */
    void refreshPlaybackControls() {
        // While content is being rebound, the track is not followed; only timing and control
        // visibility are refreshed.
        if (!rebindingContent) {
            followCurrentTrackIfChanged();
        }
        if (contentTiming != null) {
            contentTiming.updateAvailability();
        }
        if (contentControls == null) {
            return;
        }
        MediaController controller = this.activity.mController;
        VideoPlayerManager videoPlayerManager = this.activity.videoPlayerManager;
        boolean showControls = contentVideoId != null
                && contentVideoId.equals(this.activity.getCurrentMediaId())
                && controller != null && controller.isConnected()
                && (videoPlayerManager == null || videoPlayerManager.getCurrentTrack() == null);
        // Hidden controls are also detached from the controller, not just made invisible.
        contentControls.setPlayer(showControls ? this.activity.mController : null);
        contentControls.setVisibility(showControls ? View.VISIBLE : View.GONE);
    }

    /** Shows cached lyrics for the track, or starts a fetch behind the
     *  loading dialog. */
    void showForTrack(String ctxVideoId, String ctxTrack, String ctxArtist, long ctxDurationMs) {
        playerRequestVideoId = null;
        playerReturnVideoId = null;
        if (contentDrag != null) {
            contentDrag.finish();
        }
        if (contentMorph != null) {
            contentMorph.release();
        }
        try {
            // This returns before beginRequest, but the player ids above are already cleared and
            // drag and morph already finished.
            if (LimitedModeGate.isLimited() || ctxVideoId == null || ctxVideoId.isEmpty()) {
                return;
            }
            long generation = beginRequest();
            restoreCorrectionContent();
            try {
                Diagnostics.i("Lyrics: showForTrack id=" + ctxVideoId + " dur=" + ctxDurationMs);
            } catch (Exception e) {
                Diagnostics.i("Lyrics: showForTrack");
            }
            // Non-positive durations become 0, for example -1 gives 0, before they are stored and
            // used for cache lookups.
            if (ctxDurationMs <= 0L) {
                ctxDurationMs = 0L;
            }
            this.ctxVideoId = ctxVideoId;
            this.ctxArtist = ctxArtist;
            this.ctxTrack = ctxTrack;
            this.ctxDurationMs = ctxDurationMs;
            LyricsCache.Entry usableMem = LyricsCache.getUsableMem(ctxVideoId, ctxArtist, ctxTrack, ctxDurationMs);
            // A memory hit is shown at once, without a loading dialog and without touching
            // pendingVideoId.
            if (usableMem != null) {
                displayDialog(ctxVideoId, usableMem.lyrics, usableMem.syncedLrc, usableMem.trackName,
                        usableMem.artistName, usableMem.source);
                return;
            }
            // pendingVideoId is set before the fetch so its event is routed to the loading-dialog
            // branch in handleEvent.
            pendingVideoId = ctxVideoId;
            showLoading();
            long durationMs = ctxDurationMs;
            // The exact dialog instance is captured so the callback can tell whether this
            // request's dialog was dismissed or replaced.
            AlertDialog requestDialog = this.loadingDialog;
            LyricsCache.getUsableAsync(ctxVideoId, ctxArtist, ctxTrack, durationMs, entry -> {
                /* Only the request that still owns the showing loading dialog continues. */
                if (generation != requestGeneration || requestDialog == null
                        || this.loadingDialog != requestDialog || !requestDialog.isShowing()) {
                    return;
                }
                try {
                    if (entry != null) {
                        pendingVideoId = null;
                        dismissLoading();
                        displayDialog(ctxVideoId, entry.lyrics, entry.syncedLrc, entry.trackName,
                                entry.artistName, entry.source);
                        return;
                    }
                    // Rejections are reset only when the memory cache holds nothing for this
                    // video.
                    if (LyricsCache.getMem(ctxVideoId) == null) {
                        LyricsCache.clearRejections(ctxVideoId);
                    }
                    // The fetcher and its video id are registered before it runs, so handleEvent
                    // can match it and teardown can cancel it.
                    LyricsFetcher fetcher = currentFetcher = createFetcher(ctxArtist, ctxTrack, ctxVideoId,
                            durationMs, null, false);
                    currentFetcherVideoId = ctxVideoId;
                    // The thread pool executor lets fetches run in parallel instead of queuing on
                    // AsyncTask's serial default.
                    fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    // On failure the pending id and loading dialog are cleared so the dialog does
                    // not stay up.
                    pendingVideoId = null;
                    dismissLoading();
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) {
            pendingVideoId = null;
            dismissLoading();
            try {
                Diagnostics.e("Lyrics: showForTrack failed");
            } catch (Exception e1) {
            }
            Logger.printStackTrace(e);
        }
    }
}
