package com.zenrorio.lfm;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.session.MediaController;
import com.squareup.picasso.Picasso;

// Lyrics controller: owns the request generation, the current fetcher, the pending video ids
// and the open content dialog.
final class LyricsController {

    private final MainActivity activity;

    // Request lifecycle.
    private long requestGeneration;
    private LyricsFetcher currentFetcher;
    private String currentFetcherVideoId;
    private String pendingVideoId;
    private String followPendingVideoId;
    private String lastCancelledVideoId;

    // Content surface.
    private Dialog contentDialog;
    private View contentView;
    private boolean contentClosing;
    private Runnable contentRestore;

    private String contentVideoId;
    private String correctionVideoId;
    private String correctionTrack;
    private String correctionArtist;
    private String correctionSource;
    private Runnable correctionRestore;
    private boolean correctionCycleRestarted;
    private String playerRequestVideoId;
    private String playerReturnVideoId;
    private boolean rebindingContent;
    private AlertDialog loadingDialog;
    private AlertDialog searchDialog;

    // Per-content-session motion and display helpers.
    private ContentMotionController contentMotion;
    private LoadingAnimationView contentLoading;
    private DialogMorphAnimator contentMorph;
    private ContentDragHelper contentDrag;

    private LyricsViewport contentViewport;
    private ContentControls contentControls;
    private LyricsTimingControls contentTiming;
    private SyncedLyricsTicker activeTicker;

    private String observedTrackId;

    // Track context for automatic subtitles.
    private String ctxTrack, ctxArtist, ctxVideoId;
    private String automaticAvailableVideoId;
    private long ctxDurationMs;
    private long automaticDurationMs;
    private String automaticRequestVideoId;
    private String automaticTrack;
    private String automaticArtist;
    private boolean automaticRawTerms;
    private Runnable automaticRestore;

    LyricsController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Bumping the generation makes every fetcher created earlier drop its result in onPostExecute,
     * even if its cancel below fails. Returns the new generation.
     */
    private long beginRequest() {
        requestGeneration++;
        automaticAvailableVideoId = automaticRequestVideoId = null;
        automaticRestore = null;
        // A failed cancel is only logged; the fetcher and pending ids are still cleared below, and
        // the generation check discards any late result.
        if (currentFetcher != null) {
            try {
                currentFetcher.cancelWork();
            } catch (Exception e) {
                Diagnostics.w("Lyrics: superseded fetch cancel failed: " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }
        currentFetcher = null;
        currentFetcherVideoId = pendingVideoId = followPendingVideoId = lastCancelledVideoId = null;
        dismissLoading();
        PlayerSheetManager sheetManager = activity.playerSheetManager;
        if (sheetManager != null) sheetManager.setLyricsLoading(false);
        return requestGeneration;
    }

    private void bindAutomaticAction(String videoId) {
        if (!isContentOpen() || contentView == null) return;
        TextView action = contentView.findViewById(R.id.unlikeyavadieng);
        // Offered only for the shown track once the fetch reported automatic subtitles and none is running.
        boolean available = videoId != null && videoId.equals(automaticAvailableVideoId)
                && videoId.equals(contentVideoId) && automaticRequestVideoId == null;
        action.setVisibility(available ? View.VISIBLE : View.GONE);
        action.setEnabled(available);
        if (available) {
            action.setText(StringResolver.get(activity, R.string.RegimeArmyWuruks)
                    + "\n" + StringResolver.get(activity, R.string.DuttonEventMonasteryExternalRevolving));
            action.setTextColor(ThemeColors.colorOrFallback(ThemeTokens.CHIP_PRESET_FG,
                    ContextCompat.getColor(activity, R.color.myPrimaryColor)));
            action.setOnClickListener(view -> {
                Diagnostics.tap("Lyrics", "try-automatic-subtitles");
                startAutomaticSubtitles(videoId);
            });
        } else {
            action.setOnClickListener(null);
        }
        // When neither the action nor its sibling is shown, this view is INVISIBLE rather than
        // GONE, so it keeps its space in the layout.
        boolean siblingVisible = contentView.findViewById(R.id.australianepidemicsremaininggiligentengkompas)
                .getVisibility() == View.VISIBLE;
        contentView.findViewById(R.id.grasshoffetudesstraitimposedhighestelevation)
                .setVisibility(!available && !siblingVisible ? View.INVISIBLE : View.VISIBLE);
    }

    private void bindContentArtwork(View view, String videoId) {
        ImageView artwork = view.findViewById(R.id.poaceaetogetherjapanesecolonies);
        if (artwork == null) return;
        // The pending load is cancelled and the placeholder set before the early returns, so
        // artwork from an earlier track never stays on the view.
        Picasso.get().cancelRequest(artwork);
        artwork.setImageResource(R.drawable.intervenedmassifslopesviharasix);
        // Artwork is only bound for the track that is currently playing.
        if (!videoId.equals(activity.getCurrentMediaId())) return;
        if (activity.playerSheetManager != null
                && activity.playerSheetManager.copyMusicArtworkTo(artwork, videoId)) return;
        try {
            // The thumbnail URL comes from the current track first, then from the session's
            // artwork URI.
            Track currentTrack = activity.getCurrentTrack();
            String thumbnail = currentTrack != null && videoId.equals(currentTrack.videoID)
                    ? currentTrack.getThumbnailURL(activity)
                    : null;
            if (thumbnail == null || thumbnail.isEmpty()) {
                MediaController controller = activity.mController;
                if (controller != null) {
                    Uri uri = controller.getMediaMetadata().artworkUri;
                    if (uri != null) thumbnail = uri.toString();
                }
            }
            if (thumbnail == null || thumbnail.isEmpty()) return;
            Picasso.get().load(thumbnail)
                    .placeholder(R.drawable.intervenedmassifslopesviharasix).error(R.drawable.intervenedmassifslopesviharasix).fit().centerCrop()
                    .transform(new RoundedCornerTransform(
                            (int) (10 * activity.getResources().getDisplayMetrics().density), 0))
                    .into(artwork);
        } catch (Exception e) {
            Diagnostics.w("Lyrics: artwork bind failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    private boolean canReturnToPlayer(String videoId) {
        // Returning is allowed only for the track recorded for return that is still the current
        // media item, with a bound and connected controller.
        if (videoId == null || !videoId.equals(playerReturnVideoId) || !videoId.equals(activity.getCurrentMediaId())
                || !activity.mBound || activity.mController == null || !activity.mController.isConnected()) return false;
        // Not while the video player holds a track.
        return activity.videoPlayerManager == null || activity.videoPlayerManager.getCurrentTrack() == null;
    }

    private void clearCorrectionState() {
        correctionVideoId = correctionTrack = correctionArtist = correctionSource = null;
        correctionCycleRestarted = false;
        correctionRestore = null;
    }

    private void clearPlayerReturnIfNoContent() {
        // The player return ids are kept while the content dialog is still showing.
        if (contentDialog != null && contentDialog.isShowing()) return;
        playerRequestVideoId = playerReturnVideoId = null;
    }

    private void closeContent() {
        if (!isContentOpen()) return;
        // Set first so any fetch result arriving during the close animation is discarded.
        contentClosing = true;
        beginRequest();
        clearCorrectionState();
        dismissSearchDialog();
        if (contentTiming != null) contentTiming.release();
        if (activeTicker != null) activeTicker.stop();
        if (contentMotion != null) contentMotion.finish();
        if (contentLoading != null) contentLoading.pauseAnimation();
        Dialog dialog = contentDialog;
        // With a morph animator the dialog is dismissed only after its animation ends.
        if (contentMorph != null) contentMorph.dismiss(dialog::dismiss);
        else dialog.dismiss();
    }

    private LyricsFetcher createFetcher(String artist, String track, String videoId,
            long durationMs, String source, boolean rawTerms) {
        // The generation and the open dialog are captured now, so a later request or a replaced or
        // closing dialog can be detected when the result arrives.
        long generation = requestGeneration;
        // Null when no content is open; the dialog identity check in onPostExecute is then
        // skipped.
        Dialog requestContent = isContentOpen() ? contentDialog : null;
        return new LyricsFetcher(activity, artist, track, videoId, durationMs, source, rawTerms) {
            @Override
            protected void onPostExecute(LyricsFetcher.Result result) {
                // Results of superseded or cancelled requests are dropped.
                if (generation != LyricsController.this.requestGeneration
                        || LyricsController.this.currentFetcher != this || isCancelled()) return;
                // The result is also dropped once the dialog it was requested for was replaced,
                // hidden or is closing.
                if (requestContent != null && (LyricsController.this.contentDialog != requestContent
                        || !requestContent.isShowing() || LyricsController.this.contentClosing)) return;
                // The automatic subtitle context is recorded before super.onPostExecute so that
                // the binding it triggers can already read it.
                LyricsController.this.automaticAvailableVideoId = hasAutomaticSubtitles() ? videoId : null;
                LyricsController.this.automaticArtist = artist;
                LyricsController.this.automaticTrack = track;
                LyricsController.this.automaticDurationMs = durationMs;
                LyricsController.this.automaticRawTerms = rawTerms;
                super.onPostExecute(result);
            }
        };
    }

    private void dismissContentForReplacement() {
        // contentDialog is cleared before dismissing, so results still pending for the old dialog
        // fail the identity check in createFetcher.
        Dialog dialog = contentDialog;
        contentDialog = null;
        clearCorrectionState();
        releaseContentMotion();
        if (activeTicker != null) activeTicker.stop();
        activeTicker = null;
        if (dialog != null) WindowGuard.safeDismiss(dialog);
    }

    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                // The listener is removed so this programmatic dismissal does not run the dismiss
                // callback.
                loadingDialog.setOnDismissListener(null);
                WindowGuard.safeDismiss(loadingDialog);
            }
            loadingDialog = null;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void dismissSearchDialog() {
        try {
            AlertDialog dialog = searchDialog;
            // The field is cleared before dismissing, so a dismiss path that re-enters sees no
            // search dialog.
            searchDialog = null;
            if (dialog != null) WindowGuard.safeDismiss(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
}
