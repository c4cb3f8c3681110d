package com.zenrorio.lfm;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

// Drives the lyrics content dialog: following the current track, automatic offers
// and the loading state.
final class LyricsDialogController {
    private final MainActivity activity;
    private LyricsFetchTask currentFetcher;

    private long requestGeneration;
    private String currentFetcherVideoId;
    private String automaticRequestVideoId;
    private String automaticAvailableVideoId;
    private String automaticArtist;
    private String automaticTrack;
    private Runnable automaticRestore;
    private AlertDialog loadingDialog;
    private Dialog contentDialog;
    private boolean contentClosing;

    private View contentView;
    private ContentDragHandler contentDrag;
    private PlaybackControlsView contentControls;
    private LoadingStateView contentLoading;
    private LyricsMorph contentMorph;
    private ContentMotion contentMotion;
    private ContentViewport contentViewport;

    private String contentVideoId;
    private LyricsTimingControls contentTiming;

    private SyncedLyricsTicker activeTicker;
    private Runnable contentRestore;
    private Runnable correctionRestore;
    private String observedTrackId;
    private String followPendingVideoId;
    private String pendingVideoId;
    private String lastCancelledVideoId;
    private String playerRequestVideoId;
    private String playerReturnVideoId;

    private boolean rebindingContent;

    private String ctxVideoId, ctxArtist, ctxTrack;
    private long ctxDurationMs;

    /**
     * Re-targets the open lyrics content to the controller's current item. It does nothing while
     * content is closed or being rebound, in limited mode, without a connected controller, or
     * while the video player has a current track.
     */
    private void followCurrentTrackIfChanged() {
        if (!isContentOpen() || rebindingContent) return;
        if (LimitedModeGate.isLimited()
                || !activity.mBound
                || activity.mController == null || !activity.mController.isConnected())
            return;
        VideoPlayerManager vpm = activity.videoPlayerManager;
        if (vpm != null && vpm.getCurrentTrack() != null) {
            return;
        }
        MediaItem item = activity.mController.getCurrentMediaItem();
        String mediaId = item != null ? item.mediaId : null;
        // The same mediaId as last observed returns early, so repeated calls for one track start
        // only one lookup.
        if (mediaId == null || mediaId.isEmpty() || mediaId.equals(observedTrackId)) return;
        MediaMetadata metadata = item.mediaMetadata;
        // An item without a title gets no lookup. Pending work is still restarted and correction
        // content restored, but observedTrackId stays unset, so the item is examined again on the
        // next call.
        if (metadata.title == null || metadata.title.toString().trim().isEmpty()) {
            beginRequest();
            restoreCorrectionContent();
            dismissSearchDialog();
            return;
        }
        // Recorded before any work so that a re-entrant call for this item stops at the check
        // above.
        observedTrackId = mediaId;
        long generation = beginRequest();
        clearCorrectionState();
        dismissSearchDialog();
        if (contentDrag != null) contentDrag.finish();
        // Finishing the drag can change the open state or the generation, so ownership is checked
        // again before going on.
        if (!isContentOpen() || generation != requestGeneration) return;
        if (contentMorph != null) contentMorph.release();
        // Checked again after releasing the morph, and also against the activity's current item,
        // in case the track moved on meanwhile.
        if (!isContentOpen() || generation != requestGeneration
                || !mediaId.equals(activity.getCurrentMediaId())) return;
        playerRequestVideoId = null;
        playerReturnVideoId = mediaId;

        ctxVideoId = mediaId;
        ctxArtist = metadata.artist != null ? metadata.artist.toString() : "";
        ctxTrack = metadata.title != null ? metadata.title.toString() : "";
        // Media3 reports an unknown duration as a negative value (C.TIME_UNSET), so it is clamped
        // to 0 here.
        ctxDurationMs = Math.max(0L, activity.mController.getDuration());
        LyricsCache.Entry mem = LyricsCache.getUsableMem(
                ctxVideoId, ctxArtist, ctxTrack, ctxDurationMs);
        if (mem != null) {
            displayDialog(ctxVideoId, mem.lyrics, mem.syncedLrc,
                    mem.trackName, mem.artistName, mem.source);
            return;
        }
        // Copies taken now so the callback works on this request's values even if the ctx fields
        // are overwritten by a later follow.
        long gen = generation;
        String videoId = mediaId;
        followPendingVideoId = videoId;
        showFollowLoading(videoId, ctxArtist, ctxTrack, true);
        String artist = ctxArtist, track = ctxTrack;
        long dur = ctxDurationMs;
        LyricsCache.getUsableAsync(videoId, artist, track, dur,
                entry -> {
                    // A newer request or a track change makes this result stale.
                    if (!ownsFollowRequest(gen, videoId)) return;
                    try {
                        if (entry != null) {
                            followPendingVideoId = null;
                            displayDialog(videoId, entry.lyrics, entry.syncedLrc,
                                    entry.trackName, entry.artistName, entry.source);
                        } else {
                            // Rejections are cleared only when no in-memory entry exists for this
                            // video.
                            if (LyricsCache.getMem(videoId) == null) {
                                LyricsCache.clearRejections(videoId);
                            }
                            LyricsFetchTask fetcher = createFetcher(
                                    artist, track, videoId, dur, null, false);
                            // Stored so that dismissing the loading dialog can cancel this fetch.
                            currentFetcher = fetcher;
                            currentFetcherVideoId = videoId;
                            fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception e) {
                        Diagnostics.w("Lyrics: follow lookup failed: " + e.getMessage());
                        Logger.printStackTrace(e);
                        // A failure can arrive after ownership moved to another request; only the
                        // owner shows the miss state.
                        if (ownsFollowRequest(gen, videoId)) {
                            showFollowMiss();
                        }
                    }
                });
    }
    /**
     * A dialog that is still showing but already closing counts as closed.
     */
    private boolean isContentOpen() {
        return contentDialog != null && contentDialog.isShowing() && !contentClosing;
    }

    /**
     * A follow result is applied only if no newer request began, content is open, this video is
     * still the pending follow and it is still the playing item.
     */
    private boolean ownsFollowRequest(long generation, String videoId) {
        return generation == requestGeneration && isContentOpen()
                && videoId.equals(followPendingVideoId)
                && videoId.equals(activity.getCurrentMediaId());
    }

    /**
     * After this every content helper field is null, so showFollowLoading returns early until
     * content is bound again.
     */
    private void releaseContentMotion() {
        if (contentViewport != null) contentViewport.release();
        contentViewport = null;
        if (contentMotion != null) contentMotion.release();
        contentMotion = null;
        if (contentLoading != null) contentLoading.release();
        contentLoading = null;
        contentView = null;
        if (contentDrag != null) contentDrag.release();
        contentDrag = null;
        if (contentTiming != null) contentTiming.release();
        contentTiming = null;
        if (contentMorph != null) contentMorph.release();
        contentMorph = null;
        if (contentControls != null) contentControls.setScrubPreviewListener(null);
        if (contentControls != null) contentControls.setPlayer(null);
        contentControls = null;
        contentVideoId = null;
        contentRestore = null;
    }

    /**
     * The runnable is taken and the state cleared before running it, so it runs at most once and
     * any correction state it sets is kept.
     */
    private void restoreCorrectionContent() {
        Runnable restore = correctionRestore;
        clearCorrectionState();
        if (restore != null) restore.run();
    }

    /**
     * Returns true only when an automatic action was bound, or a miss state was shown, for
     * videoId.
     */
    private boolean showAutomaticOffer(String videoId) {
        if (videoId == null || !videoId.equals(automaticAvailableVideoId))
            return false;
        if (isContentOpen() && videoId.equals(contentVideoId) && contentRestore != null) {
            bindAutomaticAction(videoId);
            return true;
        }
        displayDialog(videoId, "", null, automaticTrack, automaticArtist, null);
        if (isContentOpen() && videoId.equals(contentVideoId)) {
            // If showFollowLoading started a newer request or moved the content to another video,
            // the miss state is not shown and false is returned.
            long generation = requestGeneration;
            showFollowLoading(videoId, automaticArtist, automaticTrack, false);
            if (generation == requestGeneration && isContentOpen()
                    && videoId.equals(contentVideoId)) {
                showFollowMiss();
                return true;
            }
        }
        return false;
    }

    /**
     * The restore runs at most once. With a restore the previous content returns with a toast;
     * without one the miss state is shown.
     */
    private void finishAutomaticMiss() {
        automaticRequestVideoId = null;
        Runnable restore = automaticRestore;
        automaticRestore = null;
        if (!isContentOpen()) return;
        if (restore != null) {
            restore.run();
            bindAutomaticAction(contentVideoId);
            Toast.makeText(activity,
                    StringResolver.get(activity,
                            R.string.HighspeedParisLotWhere),
                    Toast.LENGTH_SHORT).show();
        } else {
            showFollowMiss();
        }
    }

    /**
     * Requires open content with a bound view. Stops the ticker and timing controls so the
     * previous lyrics stop updating.
     */
    private void showFollowLoading(String videoId, String artist, String track, boolean motion) {
        if (!isContentOpen() || contentView == null) return;
        contentMotion.finish();
        if (contentTiming != null) contentTiming.release();
        contentTiming = null;
        if (activeTicker != null) activeTicker.stop();
        activeTicker = null;
        // A restore belongs to one video and is dropped when the content switches tracks.
        if (!videoId.equals(contentVideoId)) contentRestore = null;
        contentVideoId = videoId;
        ((TextView) contentView.findViewById(R.id.remainsmanagementfoundimmigrants))
                .setText(track != null && !track.isEmpty() ? track :
                        StringResolver.get(activity,
                                R.string.PrinceEnvironmenteditSchwabeNorthern));
        TextView artistView = contentView.findViewById(R.id.geriatricslivesdominanttemplesbarong);
        artistView.setText(artist);
        artistView.setVisibility(artist != null && !artist.isEmpty() ? View.VISIBLE : View.GONE);
        bindContentArtwork(contentView, videoId);
        contentView.findViewById(R.id.biodiversitywhichkey).setVisibility(View.INVISIBLE);
        contentView.findViewById(R.id.growthkeptamerica).setVisibility(View.GONE);
        contentView.findViewById(R.id.kroefaroundbangsaknownintervened).setVisibility(View.GONE);
        contentView.findViewById(R.id.agriculturalestablishedusedinchdlitem).setVisibility(View.GONE);
        contentView.findViewById(R.id.grasshoffetudesstraitimposedhighestelevation).setVisibility(
                View.INVISIBLE);
        View language = contentView.findViewById(R.id.stamfordresettlingtemplemanagementarrival);
        language.setEnabled(false);
        language.setAlpha(0.4f);
        View search = contentView.findViewById(R.id.allowedbnfminangmataramsearliest);
        search.setEnabled(true);
        search.setOnClickListener(v -> {
            Diagnostics.tap("Lyrics", "manual-search/open");
            // The stored duration is passed only when it belongs to this video; otherwise 0.
            showManualSearchDialog(videoId, artist, track, videoId.equals(ctxVideoId) ? ctxDurationMs : 0L);
        });
        // The loading view animates in from whichever view is currently visible.
        View loadingAnchor = contentLoading.getVisibility() == View.VISIBLE
                ? contentLoading
                : contentView.findViewById(R.id.ruledincomestrussel).getVisibility() == View.VISIBLE
                ? contentView.findViewById(R.id.ruledincomestrussel)
                : contentView.findViewById(R.id.finfishproducedrenderedacademynicole);
        String loadingMsg = StringResolver.get(activity,
                R.string.ChristieDisplayAnalysisHoff);
        contentLoading.setMessage(loadingMsg);
        contentLoading.setLoading(true);
        contentMotion.transition(loadingAnchor, contentLoading, motion);
        refreshPlaybackControls();
        // Released first so at most one morph exists. A new one is made only when a return to the
        // player is possible.
        if (contentMorph != null) contentMorph.release();
        contentMorph = canReturnToPlayer(videoId)
                && activity.playerSheetManager != null
                ? activity.playerSheetManager.createLyricsMorph(contentDialog, contentView)
                : null;
        contentDrag.bind(
                contentView.findViewById(R.id.whatworldspatrickhidekibook),
                contentMorph, this::closeContent);
    }

    private void showFollowMiss() {
        // Cleared even when content is closed, so any late follow callback fails
        // ownsFollowRequest.
        followPendingVideoId = null;
        if (!isContentOpen() || contentLoading == null) return;
        contentMotion.finish();
        contentLoading.setLoading(false);
        contentLoading.setMessage(StringResolver.get(activity,
                R.string.HighspeedParisLotWhere));
        contentLoading.setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.australianepidemicsremaininggiligentengkompas)
                .setVisibility(View.GONE);
        bindAutomaticAction(contentVideoId);
    }
    /**
     * Dismissing this dialog, by its button or by cancelling, ends the request it was shown for.
     * Sizes are in dp; at density 2.0 the 20 dp padding is 40 px and the 44 dp spinner is 88 px.
     */
    private void showLoading() {
        try {
            dismissLoading();
            // Captured after dismissLoading, so the new dialog is tied to the generation current
            // when it is shown.
            long generation = requestGeneration;
            float density = activity.getResources().getDisplayMetrics().density;

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) (20 * density);
            row.setPadding(pad, pad, pad, pad);

            int spinner = (int) (44 * density);
            int icon = (int) (22 * density);

            FrameLayout button = new FrameLayout(activity);
            ProgressBar progress = new ProgressBar(activity);
            FrameLayout.LayoutParams progressLp =
                    new FrameLayout.LayoutParams(spinner, spinner);
            progressLp.gravity = Gravity.CENTER;
            button.addView(progress, progressLp);

            ImageView image = new ImageView(activity);
            image.setImageResource(R.drawable.routledgedroppedunescointernational);
            image.setColorFilter(ContextCompat.getColor(activity, R.color.myTextPrimaryColor));
            image.setContentDescription(StringResolver.get(
                    activity, R.string.PudjanggaHomeHarbourReligiousAustronesian));
            FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(icon, icon);
            imageLp.gravity = Gravity.CENTER;
            button.addView(image, imageLp);
            button.setClickable(true);
            button.setFocusable(true);

            row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView text = new TextView(activity);
            String message = StringResolver.get(activity,
                    R.string.ChristieDisplayAnalysisHoff);
            text.setText(message);
            text.setTextColor(ContextCompat.getColor(activity, R.color.myTextPrimaryColor));
            text.setTextSize(15);
            text.setPadding((int) (16 * density), 0, 0, 0);
            row.addView(text);

            loadingDialog = new AlertDialog.Builder(activity)
                    .setView(row)
                    .setCancelable(true)
                    .create();
            AlertDialog dialog = loadingDialog;
            button.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "loading/cancel");
                // The button only dismisses; the cleanup is done in the dismiss listener.
                if (generation == requestGeneration && loadingDialog == dialog) {
                    WindowGuard.safeDismiss(dialog);
                }
            });
            if (loadingDialog.getWindow() != null)
                loadingDialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            loadingDialog.setOnDismissListener(d -> {
                // A dismissal from an older generation, or from an earlier dialog that has since
                // been replaced, is ignored.
                if (generation != requestGeneration || loadingDialog != d) return;
                // Bumping the generation makes every callback started under the old one lose
                // ownership.
                requestGeneration++;
                loadingDialog = null;

                if (currentFetcher != null) {
                    try {
                        // Exceptions from cancelling are ignored so that the rest of the cleanup
                        // still runs.
                        currentFetcher.cancelWork();
                    } catch (Exception ignored) {
                    }
                    currentFetcher = null;
                    currentFetcherVideoId = null;
                    try {
                        Diagnostics.i("Lyrics: in-flight fetch cancelled — user dismissed loading");
                    } catch (Exception ignored) {
                    }
                }

                if (pendingVideoId != null) {
                    // Keeps the id of the request the user cancelled.
                    lastCancelledVideoId = pendingVideoId;
                }
                pendingVideoId = null;

                clearPlayerReturnIfNoContent();
            });
            WindowGuard.safeShow(loadingDialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

}
