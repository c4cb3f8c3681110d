/*
 * Coordinates finding and showing lyrics for the playing track. Requests come from the player
 * sheet, a track context, a manual search, a wrong-lyrics correction, a track change while the
 * dialog is open, or an automatic-subtitles offer. Each bumps a shared request generation, so
 * cache lookups and LyricsFetchTask results from older requests are dropped. Finished fetches
 * reach handleEvent, which routes them by whichever pending video id they match. One content
 * dialog is built or rebound in place by displayDialog. Synced lyrics add a line adapter, a ticker
 * that keeps the active line in view, and timing controls that save a per-video offset.
 */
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
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.slider.Slider;
import java.util.Locale;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.OneShotPreDrawListener;
import androidx.media3.common.C;
import androidx.recyclerview.widget.LinearSmoothScroller;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.media3.common.Player;

// Lyrics controller: owns the request generation, the current fetcher, the pending video ids
// and the open content dialog.
/**
 * Controls lyrics fetching.
 *
 * <p>Fetch work is handled by {@link LyricsFetchTask}; this class decides when to
 * start or cancel it and owns the request generation used to drop stale results.
 */
final class LyricsController {

    /**
     * The controller, bound flag, player sheet and video player manager are read from the activity
     * at each use, so every check sees the connection as it is at that moment.
     */
    private final MainActivity activity;

    // Request lifecycle.
    /**
     * Current cancellation token for lyrics work.
     * Incrementing this rejects results of work started before the
     * increment.
     */
    // Generation of the latest request; async results from older requests are ignored.
    private long requestGeneration;
    // Fetcher started by the latest open, and the video it was started for.
    private LyricsFetchTask currentFetcher;
    /**
     * handleEvent clears currentFetcher only when an event carries this id, or when no id is
     * registered. A late event for another video therefore leaves the running fetcher registered.
     */
    private String currentFetcherVideoId;
    /** Video id of the fetch the loading overlay is shown for. */
    private String pendingVideoId;
    /**
     * Set by followCurrentTrackIfChanged for the track it is loading into the open dialog.
     * ownsFollowRequest and handleEvent accept results only for this id, and showFollowMiss clears
     * it.
     */
    private String followPendingVideoId;
    /**
     * Video id whose fetch the latest user cancel stopped.
     */
    private String lastCancelledVideoId;

    // Content surface.
    private Dialog contentDialog;
    /**
     * Root view of the content dialog. displayDialog reuses it to swap lyrics in place,
     * showFollowLoading and showFollowMiss edit it, and releaseContentMotion clears it.
     */
    private View contentView;
    /**
     * Set by closeContent before the dismiss animation, so isContentOpen reports false at once.
     * The dialog's dismiss listener and the next fresh show reset it.
     */
    private boolean contentClosing;
    /**
     * Re-runs displayDialog with the arguments of the lyrics now shown. It is set only when the
     * plain text is non-empty and dropped when loading switches to another video.
     * startAutomaticSubtitles keeps it so a miss can bring the old lyrics back.
     */
    private Runnable contentRestore;

    /** Video id of the lyrics content currently open. */
    private String contentVideoId;
    /**
     * Non-null while a wrong-lyrics correction fetch runs for this video. It blocks a second
     * correction tap and sends matching events to the correction branch of handleEvent.
     */
    private String correctionVideoId;
    /**
     * The track, artist and source of the lyrics being corrected are kept so that a first miss can
     * restart the correction fetch with the same query.
     */
    private String correctionTrack;
    private String correctionArtist;
    private String correctionSource;
    /**
     * Re-enables the content controls that were disabled when the correction started.
     * restoreCorrectionContent takes it, clears the correction state and then runs it.
     */
    private Runnable correctionRestore;
    /**
     * False for the first correction miss, which restarts the search with rejections reset. True
     * afterwards, so the second miss gives up.
     */
    private boolean correctionCycleRestarted;
    /**
     * Video whose lyrics were asked for from the player sheet. displayDialog starts the morph
     * transition only when the bound video matches it, then clears it, so later rebinds of the
     * same dialog do not morph again.
     */
    private String playerRequestVideoId;
    /**
     * canReturnToPlayer requires this to equal both the bound video and the playing media id
     * before a morph back to the player is built.
     */
    private String playerReturnVideoId;
    /**
     * True for the duration of displayDialog. The refreshPlaybackControls call made during a bind
     * then skips followCurrentTrackIfChanged, which would otherwise start a new bind from inside
     * the current one.
     */
    private boolean rebindingContent;
    /**
     * The small cancellable loading dialog shown by showLoading for a fetch started by
     * showForTrack or startManualFetch.
     */
    private AlertDialog loadingDialog;
    /** The manual search dialog currently showing, if any. */
    private AlertDialog searchDialog;

    // Per-content-session motion and display helpers.
    private ContentCrossfader contentMotion;
    /**
     * Animated placeholder inside the content view. It shows the loading and "not found" states
     * while the dialog stays open.
     */
    private LoadingPlaceholderView contentLoading;
    /**
     * Morph between the player sheet and the dialog. It exists only while canReturnToPlayer held
     * at bind time and is rebuilt by showFollowLoading.
     */
    private DialogMorphTransition contentMorph;
    /**
     * Wraps the content view for drag-to-dismiss. It is created once per fresh dialog and rebound
     * on swaps and on loading.
     */
    private DragDismissLayout contentDrag;

    /**
     * Built together with the drag container for a fresh dialog and reused on rebinds.
     * displayDialog schedules the morph start through it after the first layout.
     */
    private ViewReadyWaiter contentViewport;
    /**
     * Also serves as an identity check: correctionRestore and the dismiss listener act only while
     * it still refers to their own view's controls.
     */
    private LyricsControlView contentControls;
    /**
     * Null whenever the shown lyrics have no synced lines.
     */
    private LyricsTimingControls contentTiming;
    /**
     * Ticker of the synced lyrics now shown. It is stopped and cleared whenever the dialog loads,
     * rebinds or is torn down.
     */
    private SyncedLyricsTicker activeTicker;

    /**
     * Media id that followCurrentTrackIfChanged last acted on. Refreshes that report the same id
     * do nothing, so each track change is followed once.
     */
    private String observedTrackId;

    // Track context for automatic subtitles.
    // The video the current lyrics request was made for, and the arguments it was made with.
    private String ctxTrack, ctxArtist, ctxVideoId;
    /**
     * Set by a finished fetch whose result reports automatic subtitles. bindAutomaticAction offers
     * them only while this matches the shown video.
     */
    private String automaticAvailableVideoId;
    /**
     * Player duration of the context track, or 0 when unknown. It is passed to lookups and to the
     * manual search for the same video.
     */
    private long ctxDurationMs;
    /**
     * The fetch arguments recorded with the automatic-subtitles report. startAutomaticSubtitles
     * repeats the same query with automatic subtitles allowed.
     */
    private long automaticDurationMs;
    /**
     * Non-null while an automatic-subtitles fetch runs. handleEvent routes its result first, and
     * the offer stays hidden meanwhile.
     */
    private String automaticRequestVideoId;
    private String automaticTrack;
    private String automaticArtist;
    /**
     * The raw-terms flag of the request that reported automatic subtitles, reused for the
     * automatic fetch.
     */
    private boolean automaticRawTerms;
    /**
     * contentRestore as it was when the automatic fetch started. finishAutomaticMiss runs it so
     * the previous lyrics come back after a miss.
     */
    private Runnable automaticRestore;

    /**
     * The controller holds no state beyond the activity until a request starts.
     */
    LyricsController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts a new request and returns its generation. Async callbacks compare their captured
     * generation with requestGeneration and stop on a mismatch. For example, a cache lookup
     * started at generation 4 is ignored once a later call moves the counter to 5. The previous
     * fetcher is cancelled, every pending id is cleared, and the loading indicators are hidden.
     */
    private long beginRequest() {
        requestGeneration++;
        // A new request withdraws any automatic-subtitles offer and any automatic fetch still in
        // progress.
        automaticAvailableVideoId = automaticRequestVideoId = null;
        automaticRestore = null;
        // A failed cancel is only logged; the generation bump alone already drops the superseded
        // fetcher's result in onPostExecute.
        if (currentFetcher != null) {
            try {
                currentFetcher.cancelWork();
            } catch (Exception e) {
                Diagnostics.w("Lyrics: superseded fetch cancel failed: " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }
        currentFetcher = null;
        // lastCancelledVideoId is cleared as well, so a cancel from an earlier request cannot
        // swallow a result that belongs to this one.
        currentFetcherVideoId = pendingVideoId = followPendingVideoId = lastCancelledVideoId = null;
        // dismissLoading removes the dismiss listener before closing the dialog, so this
        // programmatic close is not treated as a user cancel that would bump the generation a
        // second time.
        dismissLoading();
        PlayerSheetManager sheetManager = activity.playerSheetManager;
        // The player sheet's loading state is turned off here; callers that show loading on the
        // sheet turn it back on after this call.
        if (sheetManager != null) sheetManager.setLyricsLoading(false);
        return requestGeneration;
    }

    /**
     * Shows the automatic-subtitles action only when all four conditions hold: the content is
     * open, the id is the shown video, it is the video that reported automatic subtitles, and no
     * automatic fetch is running. Its click goes to startAutomaticSubtitles with the same id.
     */
    private void bindAutomaticAction(String videoId) {
        if (!isContentOpen() || contentView == null) return;
        TextView action = contentView.findViewById(R.id.unlikeyavadieng);
        // Offered only for the shown track once the fetch reported automatic subtitles and none is running.
        boolean available = videoId != null && videoId.equals(automaticAvailableVideoId)
                && videoId.equals(contentVideoId) && automaticRequestVideoId == null;
        // Visibility and enabled state are set together, so a hidden action cannot be triggered
        // through accessibility.
        action.setVisibility(available ? View.VISIBLE : View.GONE);
        action.setEnabled(available);
        if (available) {
            action.setText(StringResolver.get(activity, R.string.RegimeArmyWuruks)
                    + "\n" + StringResolver.get(activity, R.string.DuttonEventMonasteryExternalRevolving));
            action.setTextColor(ThemeEngine.colorOrFallback(ColorSlot.CHIP_PRESET_FG,
                    ContextCompat.getColor(activity, R.color.myPrimaryColor)));
            action.setOnClickListener(view -> {
                Diagnostics.tap("Lyrics", "try-automatic-subtitles");
                startAutomaticSubtitles(videoId);
            });
        } else {
            // Removing the listener stops an earlier binding's lambda from firing for a video that
            // no longer qualifies.
            action.setOnClickListener(null);
        }
        // The row view is made invisible, rather than gone, only when both the automatic action
        // and the wrong-lyrics button are hidden. The layout space stays reserved.
        boolean siblingVisible = contentView.findViewById(R.id.australianepidemicsremaininggiligentengkompas)
                .getVisibility() == View.VISIBLE;
        contentView.findViewById(R.id.grasshoffetudesstraitimposedhighestelevation)
                .setVisibility(!available && !siblingVisible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Resets the artwork to the placeholder, then loads an image only for the playing track. The
     * sources are tried in order: the sheet's existing artwork, the queue track's thumbnail, then
     * the controller's artwork URI.
     */
    private void bindContentArtwork(View view, String videoId) {
        ImageView artwork = view.findViewById(R.id.poaceaetogetherjapanesecolonies);
        if (artwork == null) return;
        // Any earlier Picasso load into this view is cancelled, so an image for the previous track
        // cannot arrive after the reset.
        Picasso.get().cancelRequest(artwork);
        artwork.setImageResource(R.drawable.intervenedmassifslopesviharasix);
        // Artwork is only bound for the track that is currently playing.
        if (!videoId.equals(activity.getCurrentMediaId())) return;
        // copyMusicArtworkTo returning true means the sheet already filled the view, and no
        // network load is started.
        if (activity.playerSheetManager != null
                && activity.playerSheetManager.copyMusicArtworkTo(artwork, videoId)) return;
        try {
            QueueTrack currentTrack = activity.getCurrentTrack();
            // The queue track's thumbnail is used only when that track is the requested video. An
            // empty URL falls through to the controller metadata.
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
            // The corner radius is 10 dp in pixels; on a density 2.75 screen that is (int) 27.5 =
            // 27 px.
            Picasso.get().load(thumbnail)
                    .placeholder(R.drawable.intervenedmassifslopesviharasix).error(R.drawable.intervenedmassifslopesviharasix).fit().centerCrop()
                    .transform(new RoundedTransformation(
                            (int) (10 * activity.getResources().getDisplayMetrics().density), 0))
                    .into(artwork);
        } catch (Exception e) {
            Diagnostics.w("Lyrics: artwork bind failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * True only when the video is the one the player asked to return to, is the playing media
     * item, and a bound, connected controller exists. Any one failing condition disables the morph
     * back to the player sheet.
     */
    private boolean canReturnToPlayer(String videoId) {
        if (videoId == null || !videoId.equals(playerReturnVideoId) || !videoId.equals(activity.getCurrentMediaId())
                || !activity.mBound || activity.mController == null || !activity.mController.isConnected()) return false;
        // Not while the video player holds a track.
        return activity.videoPlayerManager == null || activity.videoPlayerManager.getCurrentTrack() == null;
    }

    /**
     * Clears every correction field, including the restore runnable, without running it. Use
     * restoreCorrectionContent when the disabled controls must come back.
     */
    private void clearCorrectionState() {
        correctionVideoId = correctionTrack = correctionArtist = correctionSource = null;
        correctionCycleRestarted = false;
        correctionRestore = null;
    }

    /**
     * Player-return ids are kept while a content dialog is showing, because that dialog may still
     * morph back. With no dialog showing, nothing can use them.
     */
    private void clearPlayerReturnIfNoContent() {
        if (contentDialog != null && contentDialog.isShowing()) return;
        playerRequestVideoId = playerReturnVideoId = null;
    }

    /**
     * Ends the content session through the morph when one exists, otherwise by dismissing
     * directly. In both cases the dialog's dismiss listener performs the final cleanup.
     */
    private void closeContent() {
        if (!isContentOpen()) return;
        // Set before anything else so isContentOpen is already false for callbacks fired by the
        // steps below.
        contentClosing = true;
        // Bumps the generation so any fetch or lookup for this content drops its result once the
        // dialog is gone.
        beginRequest();
        clearCorrectionState();
        dismissSearchDialog();
        if (contentTiming != null) contentTiming.release();
        if (activeTicker != null) activeTicker.stop();
        if (contentMotion != null) contentMotion.finish();
        if (contentLoading != null) contentLoading.pauseAnimation();
        Dialog dialog = contentDialog;
        // The morph runs its exit animation and calls dialog::dismiss at the end. The local copy
        // keeps that target fixed even if contentDialog changes in the meantime.
        if (contentMorph != null) contentMorph.dismiss(dialog::dismiss);
        else dialog.dismiss();
    }

    /**
     * Builds a fetcher bound to the generation current at this moment. Callers run beginRequest
     * first, so the fetcher belongs to the request they just started.
     */
    private LyricsFetchTask createFetcher(String artist, String track, String videoId,
            long durationMs, String source, boolean rawTerms) {
        long generation = requestGeneration;
        // Remembers which content dialog, if any, was open when the request started. A result
        // meant for that dialog is dropped if the dialog has since been replaced, hidden or begun
        // closing.
        Dialog requestContent = isContentOpen() ? contentDialog : null;
        return new LyricsFetchTask(activity, artist, track, videoId, durationMs, source, rawTerms) {
            @Override
            protected void onPostExecute(LyricsFetchTask.Result result) {
                // Results of superseded or cancelled requests are dropped.
                if (generation != LyricsController.this.requestGeneration
                        || LyricsController.this.currentFetcher != this || isCancelled()) return;
                // A request started with no dialog open has requestContent null and skips this
                // check. Its result can still open a new dialog.
                if (requestContent != null && (LyricsController.this.contentDialog != requestContent
                        || !requestContent.isShowing() || LyricsController.this.contentClosing)) return;
                // Records whether automatic subtitles are available, with the query that found
                // them. This happens before the result is passed on, so handleEvent can already
                // offer them.
                LyricsController.this.automaticAvailableVideoId = hasAutomaticSubtitles() ? videoId : null;
                LyricsController.this.automaticArtist = artist;
                LyricsController.this.automaticTrack = track;
                LyricsController.this.automaticDurationMs = durationMs;
                LyricsController.this.automaticRawTerms = rawTerms;
                // Passed on to LyricsFetchTask's own result handling only after every ownership
                // check has passed.
                super.onPostExecute(result);
            }
        };
    }

    /**
     * Hides the current dialog so a fresh one can replace it. The session's helpers are released
     * and its ticker is stopped.
     */
    private void dismissContentForReplacement() {
        Dialog dialog = contentDialog;
        // contentDialog is nulled before the dismiss. The old dialog's listener then sees that it
        // is no longer the current dialog and leaves the new request's state alone.
        contentDialog = null;
        clearCorrectionState();
        releaseContentMotion();
        if (activeTicker != null) activeTicker.stop();
        activeTicker = null;
        if (dialog != null) WindowGuard.safeDismiss(dialog);
    }

    /**
     * Closes the loading dialog without triggering its cancel handling. Exceptions are only
     * logged, so teardown paths can call it freely.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                // Without this, the listener installed by showLoading would bump the generation
                // and cancel the fetcher that the caller is about to use.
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
            // The field is cleared first. The dialog's own dismiss listener then finds
            // searchDialog different from itself and skips its player-return cleanup.
            searchDialog = null;
            if (dialog != null) WindowGuard.safeDismiss(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }


    /**
     * Shows the dialog in which the user enters artist and title for a manual
     * lyrics search of the given video.
     */
    private void showManualSearchDialog(@Nullable final String videoId,
                                                @Nullable String defArtist,
                                                @Nullable String defTitle, final long durationMs) {
        try {
            // The dialog needs a video to search for; a null or empty id shows nothing.
            if (videoId == null || videoId.isEmpty()) return;

            // Only one manual search dialog exists at a time; an earlier one is closed first.
            dismissSearchDialog();

            View dialogView = LayoutInflater.from(activity)
                    .inflate(R.layout.heizlersurveysspokenyavadvipaalong, null);
            ThemeEngine.tintViewTree(dialogView);

            TextView subtitle = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
            subtitle.setText(StringResolver.get(activity, R.string.WellAnalysisTenggara));
            TextView instruction = dialogView.findViewById(R.id.sectionarabwestawayscriptureduring);
            instruction.setText(StringResolver.get(activity, R.string.KyushuManagementLargerOfficials));
            TextView artistLabel = dialogView.findViewById(R.id.permanentbcedivisionsrich);
            artistLabel.setText(StringResolver.get(activity, R.string.ThirdVancouverPlains));

            EditText artistInput = dialogView.findViewById(R.id.emergedsangiranhumanseditconcessions);
            EditText titleInput = dialogView.findViewById(R.id.takeoverwhichopenhabitatvallee);
            // Pre-fill from the given metadata.
            artistInput.setText(defArtist != null ? defArtist.trim() : "");
            titleInput.setText(defTitle != null ? defTitle.trim() : "");

            Button cancel = dialogView.findViewById(R.id.southwestpenetratingpesantren);
            Button confirm = dialogView.findViewById(R.id.citycentraltemperaturecastnames);
            cancel.setText(StringResolver.get(activity, R.string.PudjanggaHomeHarbourReligiousAustronesian));
            confirm.setText(StringResolver.get(activity, R.string.ThenIsolatedFamiliesAround));

            // The dialog's only content is the inflated view; its two buttons handle cancel and
            // confirm.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
                // Show the soft keyboard when the dialog opens.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            cancel.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "manual-search/cancel");
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });

            // Set once confirm has been clicked; the dismiss listener reads it.
            final boolean[] confirmed = {false};
            // Durations of zero or below are passed on as 0, meaning unknown. For example, -1
            // becomes 0, while 215000 is passed unchanged.
            final long dialogStartedMs = durationMs > 0 ? durationMs : 0;
            confirm.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "manual-search/go");
                try {
                    final String newArtist = artistInput.getText() != null
                            ? artistInput.getText().toString().trim() : "";
                    final String newTitle = titleInput.getText() != null
                            ? titleInput.getText().toString().trim() : "";
                    // A title is required. An empty title shows an error on the field and keeps
                    // the dialog open; the artist may be left empty.
                    if (newTitle.isEmpty()) {
                        titleInput.setError(StringResolver.get(activity, R.string.SukmasariAuthorWikivoyageLandmassWillem));
                        return;
                    }
                    // Set before dismiss, because the dismiss listener runs during dismiss() and
                    // must see that a fetch follows.
                    confirmed[0] = true;
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    // An empty artist is passed as null instead of "".
                    startManualFetch(videoId, newArtist.isEmpty() ? null : newArtist,
                            newTitle, dialogStartedMs);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            });
            // The keyboard's search action confirms the dialog.
            titleInput.setOnEditorActionListener((v, actionId, event) -> {
                // Only the search action confirms. Other editor actions return false, so the
                // keyboard handles them normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    confirm.performClick();
                    return true;
                }
                return false;
            });

            dialog.setOnDismissListener(d -> {
                // The identity check ignores a dialog that has already been replaced by a newer
                // one or cleared by dismissSearchDialog.
                if (searchDialog == d) {
                    searchDialog = null;
                    // Dismissed without confirming: no fetch follows.
                    if (!confirmed[0]) clearPlayerReturnIfNoContent();
                }
            });

            WindowGuard.safeShow(dialog);
            // A show that did not take effect leaves no dialog, so the player-return ids are
            // released at once.
            if (!dialog.isShowing()) {
                clearPlayerReturnIfNoContent();
                return;
            }
            // Registered only once it is actually showing, so dismissSearchDialog never holds a
            // dialog that was never shown.
            searchDialog = dialog;

            // Focus the title field with the cursor at the end of its text.
            try {
                // Focus and cursor placement are best effort; a failure here does not affect the
                // search.
                titleInput.requestFocus();
                if (titleInput.getText() != null) {
                    titleInput.setSelection(titleInput.getText().length());
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            // On failure no search can follow, so the player-return state is released as if the
            // user had cancelled.
            clearPlayerReturnIfNoContent();

            try {
                Diagnostics.e("Lyrics: manual search dialog failed id=" + videoId);
            } catch (Exception ignored) {
            }

            Logger.printStackTrace(e);
        }
    }

    /**
     * Starts a fetch that allows automatic subtitles for the open content,
     * if automatic subtitles are available for it.
     */
    private void startAutomaticSubtitles(final String followVideoId) {
        // Runs only while limited mode is off.
        if (LimitedModeGate.isLimited()) return;
        // The content changed or was closed since automatic subtitles became available.
        if (!isContentOpen()
                || contentView == null
                || followVideoId == null
                || !followVideoId.equals(contentVideoId)
                || !followVideoId.equals(automaticAvailableVideoId)) {
            return;
        }
        // These values are read before beginRequest. beginRequest clears the automatic
        // availability and the automatic restore, while the query itself is still needed below.
        final String artist = automaticArtist;
        final String title = automaticTrack;
        final long durationMs = automaticDurationMs;
        final boolean personalRejection = automaticRawTerms;
        final Runnable restore = contentRestore;
        // Cancels whatever is running and clears the loading state, then returns the generation
        // this automatic request owns.
        final long generation = beginRequest();

        // An unfinished correction's disabled controls are re-enabled before the automatic fetch
        // takes over the content.
        restoreCorrectionContent();
        // Set after beginRequest has cleared these fields, so handleEvent recognises the automatic
        // result and can restore the old lyrics on a miss.
        automaticRestore = restore;
        automaticRequestVideoId = followVideoId;
        try {
            // Switches the content to its loading state. This can rebuild the morph and rebind the
            // drag, which is why ownership is checked again below.
            showFollowLoading(followVideoId, artist, title, true);

            // Give up if another request started or the content changed meanwhile.
            if (generation != requestGeneration
                    || !isContentOpen()
                    || !followVideoId.equals(contentVideoId)
                    || !followVideoId.equals(automaticRequestVideoId)) {
                return;
            }

            // The offer is hidden while its own fetch runs.
            contentView.findViewById(R.id.unlikeyavadieng).setVisibility(View.GONE);

            // The source is left null, and raw terms come from the request that reported automatic
            // subtitles.
            currentFetcher = createFetcher(artist, title, followVideoId, durationMs,
                    null, personalRejection);
            currentFetcher.allowAutomaticSubtitles();
            currentFetcherVideoId = followVideoId;
            currentFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Diagnostics.w("Lyrics: automatic subtitles failed to start: " + e.getMessage());
            Logger.printStackTrace(e);
            // A fetcher that failed while starting is cancelled and unregistered. The automatic
            // miss path then restores the previous lyrics or shows the miss state.
            if (currentFetcher != null) currentFetcher.cancelWork();
            currentFetcher = null;
            currentFetcherVideoId = null;
            finishAutomaticMiss();
        }
    }

    /**
     * Fetches lyrics again for the given video as a correction, using the
     * playback context's artist/title when they belong to that video, and the
     * manual query when one is remembered for it.
     */
    private void startCorrectionRefetch(@NonNull final String videoId, String label,
                                        String artist, String title) {
        try {
            // Starts a new request for the correction fetch; any pending loading and any earlier
            // fetcher are dropped.
            beginRequest();

            String qArtist = artist;
            String qTitle = title;
            long qDurationMs;
            // The playback context overrides the shown artist and title only for the same video
            // and only when its values are non-blank. Another video gets duration 0.
            if (videoId.equals(ctxVideoId)) {
                if (ctxArtist != null && !ctxArtist.trim().isEmpty()) {
                    qArtist = ctxArtist;
                }
                if (ctxTrack != null && !ctxTrack.trim().isEmpty()) {
                    qTitle = ctxTrack;
                }
                qDurationMs = ctxDurationMs;
            } else {
                qDurationMs = 0;
            }
            // A remembered manual search wins over the metadata.
            LyricsCache.Entry mem =
                    LyricsCache.getMem(videoId);
            // When the user searched this video manually, the remembered query replaces the
            // metadata and is sent as raw terms.
            final boolean manual = mem != null && mem.manual;
            if (manual) {
                qArtist = mem.queryArtist;
                qTitle = mem.queryTitle;
            }
            // Set before the fetch starts, so its result is routed to the correction branch of
            // handleEvent.
            correctionVideoId = videoId;
            currentFetcher = createFetcher(qArtist, qTitle, videoId, qDurationMs,
                    "cache", manual);
            // The fetcher keeps the sources rejected for this correction instead of starting from
            // a clean list.
            currentFetcher.retainCorrectionRejections();
            currentFetcherVideoId = videoId;
            currentFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            if (currentFetcher != null) {
                try {
                    currentFetcher.cancelWork();
                } catch (Exception cancelError) {
                    Diagnostics.w("Lyrics: correction cancel failed: " + cancelError.getMessage());
                    Logger.printStackTrace(cancelError);
                }
            }
            currentFetcher = null;
            currentFetcherVideoId = null;
            // On a start failure the disabled controls come back and a short message tells the
            // user the correction could not start.
            restoreCorrectionContent();

            Toast.makeText(activity,
                    StringResolver.get(activity, R.string.UsageTeamMousedeer),
                    Toast.LENGTH_SHORT).show();

            try {
                Diagnostics.e("Lyrics: correction re-fetch failed to start id=" + videoId);
            } catch (Exception ignored) {
            }

            Logger.printStackTrace(e);
        }
    }

    /**
     * Runs a manual search for {@code videoId} with the artist and title the
     * user entered, first closing any automatic or follow request still shown.
     */
    private void startManualFetch(@NonNull final String videoId,
                                  @Nullable final String artist,
                                  @NonNull final String title,
                                  final long durationMs) {
        try {
            try {
                // The detailed log line falls back to a plain one if building it throws.
                Diagnostics.i("Lyrics: manual search id=" + videoId + " dur=" + durationMs);
            } catch (Exception e) {
                Diagnostics.i("Lyrics: manual search");
            }

            // Capture the state before beginRequest() and restoreCorrectionContent() change it.
            final boolean automaticWasOpen = automaticRequestVideoId != null;
            final boolean followWasOpen = followPendingVideoId != null
                    && videoId.equals(followPendingVideoId);
            final Runnable restoreAutomatic = automaticRestore;
            // Clears the old request after its state has been captured above.
            beginRequest();
            restoreCorrectionContent();

            // If the dialog was showing an automatic or follow load, that state is closed first.
            // The old lyrics come back when a restore exists; otherwise the miss state is shown.
            // The manual result then arrives behind the loading dialog.
            if (automaticWasOpen && isContentOpen()) {
                if (restoreAutomatic != null) {
                    restoreAutomatic.run();
                } else {
                    showFollowMiss();
                }
            } else if (followWasOpen && isContentOpen()) {
                showFollowMiss();
            }

            // The manual result is routed to the pending branch of handleEvent, which closes the
            // loading dialog and shows the lyrics.
            pendingVideoId = videoId;
            showLoading();

            // Raw terms are true so the fetch uses the user's words as entered, with the "cache"
            // source.
            currentFetcher = createFetcher(artist, title, videoId, durationMs, "cache", true);
            currentFetcherVideoId = videoId;

            currentFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // If the start failed, the loading dialog and the pending id are dropped so the user
            // is not left waiting.
            pendingVideoId = null;
            dismissLoading();
            clearPlayerReturnIfNoContent();

            Logger.printStackTrace(e);
        }
    }

    /**
     * Applies the theme's chip colors to the timing controls: the slider, its
     * labels and the icons.
     */
    private void styleTimingControls(@NonNull View toolbar) {
        // The chip colours fall back step by step: background and ripple to the themed surface,
        // foreground to the primary text colour.
        final int surface = ThemeEngine.colorOrFallback(
                ColorSlot.SURFACE,
                ContextCompat.getColor(activity, R.color.mySurfaceColor));
        final int chipBg = ThemeEngine.colorOrFallback(
                ColorSlot.CHIP_PRESET_BG, surface);
        final int chipFg = ThemeEngine.colorOrFallback(
                ColorSlot.CHIP_PRESET_FG,
                ContextCompat.getColor(activity, R.color.myTextPrimaryColor));
        final int chipRipple = ThemeEngine.colorOrFallback(
                ColorSlot.CHIP_PRESET_RIPPLE, surface);

        Slider delay = toolbar.findViewById(R.id.especiallyingiccowordhighgramedia);
        delay.setThumbTintList(ColorStateList.valueOf(chipFg));
        delay.setTrackActiveTintList(ColorStateList.valueOf(chipFg));
        delay.setTrackInactiveTintList(ColorStateList.valueOf(chipBg));
        delay.setHaloTintList(ColorStateList.valueOf(chipRipple));
        delay.setTickVisible(false);
        ((TextView) toolbar.findViewById(R.id.countryrivalassociated)).setTextColor(chipFg);
        ((TextView) toolbar.findViewById(R.id.temperaturetahunpertama)).setTextColor(chipFg);
        ((TextView) toolbar.findViewById(R.id.hfloresiensisstamfordvincentresearch)).setTextColor(chipFg);
        // The close icon and the two step icons take the foreground colour.
        for (int iconId : new int[]{R.id.inactivedominatedhawaiinorthern,
                R.id.additionaloriginallybetween, R.id.insteadsophisticatedsong}) {
            ((ImageView) toolbar.findViewById(iconId)).setImageTintList(ColorStateList.valueOf(chipFg));
        }
    }

    /**
     * Cancels the running fetch when the user cancels from the player:
     * advances the request generation, clears pending state and hides the
     * loading indicators.
     */
    void cancelFromPlayer() {
        // Works like beginRequest but leaves the content dialog alone and also clears the
        // player-return ids. Bumping the generation first makes any cache callback for this
        // request return early.
        requestGeneration++;
        automaticRequestVideoId = null;
        automaticAvailableVideoId = null;
        automaticRestore = null;
        playerRequestVideoId = null;
        playerReturnVideoId = null;
        try {
            if (currentFetcher != null) {
                try {
                    currentFetcher.cancelWork();
                } catch (Exception ignored) {
                }
                currentFetcher = null;
                currentFetcherVideoId = null;
                try {
                    Diagnostics.i("Lyrics: in-flight fetch cancelled — user tapped player cancel");
                } catch (Exception ignored) {
                }
            }
            // The cancelled video is remembered, so a fetch result that still arrives for it is
            // dropped once by the unowned branch of handleEvent.
            if (pendingVideoId != null) lastCancelledVideoId = pendingVideoId;
            pendingVideoId = null;
            PlayerSheetManager playerSheetManager = activity.playerSheetManager;
            if (playerSheetManager != null) playerSheetManager.setLyricsLoading(false);
            dismissLoading();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    void showFromPlayer() {
        try {
            // Limited mode and a track held by the video player both block lyrics from the sheet.
            if (LimitedModeGate.isLimited()) return;
            VideoPlayerController manager = activity.videoPlayerManager;
            if (manager != null && manager.getCurrentTrack() != null) return;
            // Ignore a repeat open while lyrics are still loading.
            PlayerSheetManager manager0 = activity.playerSheetManager;
            if (manager0 != null && manager0.isLyricsLoading()) return;

            QueueTrack track = activity.getCurrentTrack();
            if (track == null) return;

            // A cache hit or a fetch from here does not set pendingVideoId. The fetch result
            // therefore reaches the unowned branch of handleEvent, which shows it only for the
            // current track while no content dialog is showing.
            long generation = beginRequest();
            restoreCorrectionContent();
            String videoId = track.videoID;
            // Both ids are set, so the dialog for this video morphs out of the player sheet and
            // can morph back.
            playerRequestVideoId = videoId;
            playerReturnVideoId = videoId;
            String artist = track.artist;
            String name = track.song;
            // Blank song and artist fields fall back to the track title and description. For
            // example, song "" with title "Live Set" searches for "Live Set".
            if (artist == null || artist.trim().isEmpty()) artist = track.desc;
            if (name == null || name.trim().isEmpty()) name = track.title;
            long duration = 0L;
            try {
                if (activity.mBound) {
                    MediaController controller = activity.mController;
                    if (controller != null) {
                        // Only a positive controller duration is used; C.TIME_UNSET, which is
                        // negative, and 0 leave the duration at 0.
                        long current = controller.getDuration();
                        if (current > 0L) duration = current;
                    }
                }
            } catch (Exception ignored) {}
            final long fetchDuration = duration;
            // Recorded as the track context, so a correction or manual search on the same video
            // reuses this query and duration.
            ctxVideoId = videoId;
            ctxArtist = artist;
            ctxTrack = name;
            ctxDurationMs = fetchDuration;

            // A synchronous in-memory hit opens the dialog at once, without the loading state.
            LyricsCache.Entry mem = LyricsCache.getUsableMem(videoId, artist, name, fetchDuration);
            if (mem != null) {
                displayDialog(videoId, mem.lyrics, mem.syncedLrc, mem.trackName, mem.artistName, mem.source);
                return;
            }

            PlayerSheetManager manager2 = activity.playerSheetManager;
            // The sheet shows loading until the lookup or the fetch ends. Other paths clear it
            // through beginRequest, handleEvent and the catch blocks.
            if (manager2 != null) manager2.setLyricsLoading(true);
            String artistLog = artist, nameLog = name;
            final long generationRef = generation;
            LyricsCache.getUsableAsync(videoId, artist, name, fetchDuration, entry -> {
                // A newer request, such as a cancel from the player, makes this lookup's result
                // irrelevant.
                if (generationRef != requestGeneration) return;
                try {
                    if (entry != null) {
                        PlayerSheetManager result = activity.playerSheetManager;
                        if (result != null) result.setLyricsLoading(false);
                        displayDialog(videoId, entry.lyrics, entry.syncedLrc, entry.trackName, entry.artistName, entry.source);
                        return;
                    }

                    // Nothing in memory for this video: drop earlier rejections before fetching.
                    if (LyricsCache.getMem(videoId) == null) {
                        LyricsCache.clearRejections(videoId);
                    }
                    // The source is left null and raw terms are off, so the fetch works from the
                    // track metadata alone.
                    LyricsFetchTask fetcher = createFetcher(
                            artistLog, nameLog, videoId, fetchDuration, null, false);
                    currentFetcher = fetcher;
                    currentFetcherVideoId = videoId;
                    fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                    PlayerSheetManager result = activity.playerSheetManager;
                    if (result != null) result.setLyricsLoading(false);
                    Logger.printStackTrace(ex);
                }
            });
        } catch (Exception e) {
            PlayerSheetManager manager3 = activity.playerSheetManager;
            if (manager3 != null) manager3.setLyricsLoading(false);
            Logger.printStackTrace(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Owns the Lyrics sheet timing header: offset slider, 0.5 s step buttons and follow toggle.
     */
    private final class LyricsTimingControls {
        /**
         * The visible slider covers ±5 s around its base offset. Offsets beyond that move the base
         * instead of the thumb.
         */
        private static final long SLIDER_LIMIT_MS = 5_000L;

        private final View          root, actions, decrease, increase;
        private final TextView      timingAction, total;
        private final Slider        slider;
        private final View          timingGroup;
        private final ImageView     follow;
        private final String        videoId, lrc;
        private final LyricsOffset  timing;
        private final LyricsLineAdapter adapter;
        private final SyncedLyricsTicker      ticker;

        /**
         * released ends all work; loading hides the controls during a correction. wasAvailable
         * remembers the last availability so the ticker restarts only on a change to available.
         * dragging marks a slider touch in progress.
         */
        private boolean     released, loading, wasAvailable, followOn, shown, dragging;
        /**
         * The offset equals the slider base plus the slider value in milliseconds. savedOffsetMs
         * is the last value written to storage, which lets unchanged offsets skip a write.
         */
        private long        sliderBaseOffsetMs, savedOffsetMs;
        /**
         * dragPlayer is the controller a drag started on, which ends the drag if the controller
         * changes. disconnectedPlayer is the controller that disconnected, which keeps the
         * controls disabled until a different one exists.
         */
        private MediaController dragPlayer, disconnectedPlayer;

        LyricsTimingControls(String videoId, String lrc, View root,
                             LyricsOffset timing,
                             LyricsLineAdapter adapter,
                             SyncedLyricsTicker ticker, boolean initialFollow) {
            this.videoId = videoId;
            this.lrc = lrc;
            this.root = root;
            this.timing = timing;
            this.adapter = adapter;
            this.ticker = ticker;
            this.followOn = initialFollow;
            this.slider = root.findViewById(R.id.especiallyingiccowordhighgramedia);
            this.actions = root.findViewById(R.id.kroefaroundbangsaknownintervened);
            this.timingAction = root.findViewById(R.id.countryrivalassociated);
            this.timingGroup = root.findViewById(R.id.kozoreignsynthesis);
            this.decrease = root.findViewById(R.id.additionaloriginallybetween);
            this.increase = root.findViewById(R.id.insteadsophisticatedsong);
            this.total = root.findViewById(R.id.hfloresiensisstamfordvincentresearch);
            this.follow = root.findViewById(R.id.agriculturalestablishedusedinchdlitem);
            // The offset loaded with the lyrics counts as already saved, so opening them without a
            // change writes nothing.
            this.savedOffsetMs = timing.getOffsetMs();

            styleTimingControls(root);
            TextView hint = root.findViewById(R.id.temperaturetahunpertama);
            hint.setText(StringResolver.get(activity, R.string.NeverFactMojokerto));
            slider.setContentDescription(StringResolver.get(
                    activity, R.string.CommonAuthorsAwaQuinineData));
            // Slider values are in seconds, from -5 to 5, with 0.5 s steps.
            slider.setValueFrom(-SLIDER_LIMIT_MS / 1000.0f);
            slider.setValueTo(SLIDER_LIMIT_MS / 1000.0f);
            slider.setStepSize(0.5f);
            slider.setCentered(true);
            // Chooses a base near the saved offset, so the thumb shows the saved offset or the
            // nearest in-range step.
            anchorSliderToOffset(timing.getOffsetMs());
            syncSliderValue();
            // The label shows the whole offset, not the slider's relative value.
            slider.setLabelFormatter(value -> describeOffset(timing.getOffsetMs()));

            decrease.setContentDescription(StringResolver.get(
                    activity, R.string.GndAlmostDegreesHandbuchAimed));
            increase.setContentDescription(StringResolver.get(
                    activity, R.string.SurveysAllusionVancouverSpeaksMadagascar));
            // Each tap moves the offset by one 0.5 s step from the nearest step position.
            decrease.setOnClickListener(v -> { Diagnostics.tap("Lyrics", "timing-decrease"); stepOffset(-500L); });
            increase.setOnClickListener(v -> { Diagnostics.tap("Lyrics", "timing-increase"); stepOffset(500L); });

            actions.setVisibility(View.VISIBLE);
            timingAction.setText(StringResolver.get(activity, R.string.KarelStoriesPenduduk));
            timingAction.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "timing-slider-open");
                // Opening the slider re-anchors it to the current offset, so the thumb starts
                // where the offset now is.
                if (!canAdjust()) return;
                anchorSliderToOffset(timing.getOffsetMs());
                syncSliderValue();
                timingAction.setVisibility(View.GONE);
                timingGroup.setVisibility(View.VISIBLE);
                slider.requestFocus();
            });
            View timingClose = root.findViewById(R.id.inactivedominatedhawaiinorthern);
            timingClose.setContentDescription(StringResolver.get(
                    activity, R.string.HerectusTaughtContinuumSastropajitnoEthnic));
            timingClose.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "timing-slider-hide");
                // Hiding the slider is ignored after release or while loading; otherwise any drag
                // is finished and saved.
                if (released || loading) return;
                finishTracking();
                slider.clearFocus();
                timingGroup.setVisibility(View.GONE);
                timingAction.setVisibility(View.VISIBLE);
                timingAction.requestFocus();
            });

            slider.addOnChangeListener((s, value, fromUser) -> {
                // Programmatic setValue calls also fire this listener and are ignored here.
                if (!fromUser) return;
                // A change made while the slider is hidden or unusable is undone by snapping the
                // thumb back to the current offset.
                if (timingGroup.getVisibility() != View.VISIBLE || !canAdjust()) {
                    syncSliderValue();
                    return;
                }
                if (!dragging) Diagnostics.tap("Lyrics", "timing-slider-step");
                // The value is turned into whole 0.5 s steps. For example, 3.5 becomes round(7.0)
                // * 500 = 3500 ms added to the base.
                long deltaMs = Math.round(value * 2.0) * 500L;
                long newOffset = LyricsOffset.clampOffset(sliderBaseOffsetMs + deltaMs);
                // If clamping cut the offset, the base moves so that base plus slider value still
                // equals the stored offset.
                sliderBaseOffsetMs = newOffset - deltaMs;
                // Taps and keyboard steps re-centre the base right away; during a drag the base
                // stays fixed until touch-up.
                if (!dragging) anchorSliderToOffset(newOffset);
                applyOffset(newOffset);
            });
            slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                // A drag starts only when the slider is open and usable, and it records the
                // controller it began on.
                @Override public void onStartTrackingTouch(@NonNull Slider s) {
                    if (dragging || timingGroup.getVisibility() != View.VISIBLE || !canAdjust()) return;
                    Diagnostics.tap("Lyrics", "timing-slider-start");
                    dragging = true;
                    // outer() gives the enclosing controller's activity, which is the same
                    // activity field read elsewhere.
                    dragPlayer = outer().activity.mController;
                }
                @Override public void onStopTrackingTouch(@NonNull Slider s) {
                    if (!dragging) return;
                    Diagnostics.tap("Lyrics", "timing-slider-stop", "offsetMs=" + timing.getOffsetMs());
                    finishTracking();
                }
            });
            // The follow choice is saved per video, and turning it on jumps to the current line.
            follow.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "follow", "on=" + !followOn);
                if (!canAdjust()) return;
                followOn = !followOn;
                LyricsCache.setFollow(videoId, followOn);
                if (followOn) { ticker.start(); ticker.snapToCurrent(); }
                else ticker.stop();
                updateLabels();
            });
            updateAvailability();
        }

        /**
         * Rounds to a 0.5 s step and limits the visible part to ±5 s. For example, 7200 ms snaps
         * to 7000, the visible part is 5000 and the base becomes 2000, so the thumb sits at the
         * right end and shows 5.0.
         */
        private void anchorSliderToOffset(long offsetMs) {
            long snappedMs = Math.round(offsetMs / 500.0) * 500L;
            long visibleDeltaMs = Math.max(-SLIDER_LIMIT_MS, Math.min(SLIDER_LIMIT_MS, snappedMs));
            sliderBaseOffsetMs = snappedMs - visibleDeltaMs;
        }

        /**
         * Applies an offset to the running lyrics and, outside a drag, saves it.
         */
        private void applyOffset(long newOffset) {
            // The comparison uses the clamped value, so an offset already at its limit counts as
            // unchanged and does not restart the ticker.
            boolean changed = timing.getOffsetMs() != LyricsOffset.clampOffset(newOffset);
            timing.setOffsetMs(newOffset);
            if (changed) {
                showTimedLyrics();
                // Any real change turns follow on and saves that choice once, so the user sees the
                // effect of the new timing at once.
                if (!followOn) LyricsCache.setFollow(videoId, true);
                followOn = true;
                ticker.start();
                ticker.snapToCurrent(false);
            }
            // While the user drags, only the display changes; persistence waits for touch-up.
            if (!dragging) persistOffset();
            updateLabels();
        }

        /**
         * Used before every user action. It fails after release, while loading, on the
         * disconnected controller, when the drag's controller changed, or when the player is not
         * playing these lyrics.
         */
        private boolean canAdjust() {
            if (released || loading
                    || activity.mController == disconnectedPlayer
                    || (dragging && dragPlayer != activity.mController)
                    || !adapter.isCurrentLyricsPlayer(activity.mController)) {
                // Drop any drag in progress so no stale offset is kept.
                finishTracking();
                // The toast appears only when the reason is that the player is not on these
                // lyrics. Release, loading and disconnection stay silent.
                if (!released && !loading && activity.mController != disconnectedPlayer) {
                    Toast.makeText(activity,
                            StringResolver.get(activity, R.string.GovernmentDkiMembership),
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Uses the first configured locale. For example, -1500 ms becomes "1.5" inserted into the
         * string for a negative offset, and 0 uses its own string.
         */
        private String describeOffset(long offsetMs) {
            Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
            if (offsetMs == 0L) return StringResolver.get(
                    activity, R.string.YearsEditionThoseEmerging);
            String value = String.format(locale, "%.1f", Math.abs(offsetMs) / 1000.0);
            return String.format(locale, StringResolver.get(activity,
                    offsetMs < 0 ? R.string.TasmaniaJessicaAmboneseIntermediaries
                            : R.string.KyaisHumanioraGreatSaidJuta), value);
        }

        /**
         * Ends any drag, saves the offset, and re-anchors the slider to it. It is safe to call
         * when no drag is active.
         */
        private void finishTracking() {
            dragging = false;
            dragPlayer = null;
            persistOffset();
            anchorSliderToOffset(timing.getOffsetMs());
            syncSliderValue();
        }

        /**
         * Writes only when the offset differs from the last saved one. Storage is keyed by video
         * id and LRC text.
         */
        private void persistOffset() {
            if (savedOffsetMs == timing.getOffsetMs()) return;
            savedOffsetMs = timing.getOffsetMs();
            LyricsTimingStore.save(activity, videoId, lrc, savedOffsetMs);
        }

        /**
         * Switches the body to the synced list and shows the follow button.
         */
        private void showTimedLyrics() {
            root.findViewById(R.id.finfishproducedrenderedacademynicole).setVisibility(View.GONE);
            root.findViewById(R.id.ruledincomestrussel).setVisibility(View.VISIBLE);
            follow.setVisibility(View.VISIBLE);
        }

        /**
         * Steps from the nearest 0.5 s position. For example, 1230 ms becomes round(2.46) = 2
         * steps, that is 1000 ms, and adding 500 gives 1500 ms.
         */
        private void stepOffset(long deltaMs) {
            if (timingGroup.getVisibility() != View.VISIBLE || !canAdjust()) return;
            // An unfinished drag is finished and saved first, so the step starts from the stored
            // offset.
            finishTracking();
            long pieces = Math.round(timing.getOffsetMs() / 500.0);
            long newOffset = LyricsOffset.clampOffset(pieces * 500L + deltaMs);
            anchorSliderToOffset(newOffset);
            applyOffset(newOffset);
        }

        /**
         * Shows the offset relative to the base, rounded to 0.5 and kept inside the slider range.
         * For example, an offset of 7200 with base 2000 gives 5.0.
         */
        private void syncSliderValue() {
            long deltaMs = timing.getOffsetMs() - sliderBaseOffsetMs;
            // A difference of 5200 ms becomes round(10.4) * 0.5 = 5.0.
            float value = Math.round(deltaMs / 500.0) * 0.5f;
            value = Math.max(slider.getValueFrom(), Math.min(slider.getValueTo(), value));
            if (slider.getValue() != value) slider.setValue(value);
        }

        private void updateLabels() {
            long offsetMs = timing.getOffsetMs();
            Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
            // A zero offset has no sign, others are signed. For example, 1500 ms shows "+1.5" and
            // -500 ms shows "-0.5".
            String number = String.format(locale, offsetMs == 0L ? "%.1f" : "%+.1f", offsetMs / 1000.0);
            String text = String.format(locale, StringResolver.get(
                    activity, R.string.PriesthoodRoscoeSomerset), number);
            if (!text.contentEquals(total.getText())) total.setText(text);
            syncSliderValue();

            boolean enabled = wasAvailable && !released && !loading;
            // The step buttons are disabled at ±600000 ms and dimmed to 0.45 opacity while
            // disabled.
            decrease.setEnabled(enabled && offsetMs > -600000L);
            increase.setEnabled(enabled && offsetMs < 600000L);
            decrease.setAlpha(decrease.isEnabled() ? 1f : .45f);
            increase.setAlpha(increase.isEnabled() ? 1f : .45f);
            follow.setImageResource(followOn
                    ? R.drawable.whooshsomewhatdiverse
                    : R.drawable.indonesialandmassbagianreporteddiscuss);
        }

        /**
         * Runs once. Later calls and later clicks do nothing because released guards them.
         */
        void release() {
            if (released) return;
            released = true;
            finishTracking();
            slider.clearOnChangeListeners();
            slider.clearOnSliderTouchListeners();
            ticker.stop();
        }

        /**
         * Records the controller that went away and disables the timing controls. canAdjust and
         * updateAvailability treat that controller as unavailable until mController refers to a
         * different object.
         */
        void onDisconnected() {
            disconnectedPlayer = activity.mController;
            finishTracking();
            ticker.stop();
            wasAvailable = false;
            for (View v : new View[] { timingAction, slider, follow }) {
                v.setEnabled(false);
                v.setAlpha(.45f);
            }
            updateLabels();
        }

        /**
         * Called once the dialog shows synced lyrics. Before this the ticker is never started by
         * an availability change.
         */
        void onShown() {
            shown = true;
            updateAvailability();
            // The first placement is immediate, so the dialog opens on the current line without a
            // scroll animation.
            if (followOn && wasAvailable) {
                ticker.start();
                ticker.snapToCurrentImmediately();
            }
        }

        // Hides the controls while lyrics load and drops any drag in progress.
        void hideForLoading() {
            loading = true;
            finishTracking();
            actions.setVisibility(View.GONE);
            updateAvailability();
        }

        /**
         * Does nothing after release; otherwise shows the controls again and rechecks
         * availability.
         */
        void restoreAfterLoading() {
            if (released) return;
            loading = false;
            actions.setVisibility(View.VISIBLE);
            updateAvailability();
        }

        void updateAvailability() {
            if (released) return;
            // Available means all of these: not loading, not the disconnected controller, and the
            // player is on these lyrics.
            boolean available = !loading
                    && activity.mController != disconnectedPlayer
                    && adapter.isCurrentLyricsPlayer(activity.mController);
            // A drag ends once the controls become unavailable or the player it started on changes.
            if (dragging && (!available || dragPlayer != activity.mController))
                finishTracking();
            for (View v : new View[] { timingAction, slider, follow }) {
                v.setEnabled(available);
                v.setAlpha(available ? 1f : .45f);
            }
            // The ticker stops when the controls become unavailable. It restarts only when they
            // change from unavailable to available, the dialog has been shown and follow is on.
            if (!available) ticker.stop();
            else if (!wasAvailable && shown && followOn) {
                ticker.start();
                ticker.snapToCurrent();
            }
            wasAvailable = available;
            updateLabels();
        }
        /**
         * Gives the enclosing controller to the anonymous slider listener.
         */
        private LyricsController outer() { return LyricsController.this; }
    }

    /**
     * Owns the in-app lyrics dialog: gesture dismissal, loading/correction UI,
     * timing controls, morph transition, ticker and adapter lifecycle.
     */
    private void displayDialog(String videoId, String plain, String synced,
                               String track, String artist, String source) {
        // Remembered so that a failure further down releases the viewport started in this call.
        ViewReadyWaiter startedViewport = null;
        try {
            // No new content is shown while the open dialog is closing.
            if (contentClosing && contentDialog != null) return;
            // An already open dialog is rebound in place instead of being replaced.
            boolean isSwap = isContentOpen() && contentView != null;

            // A running crossfade is ended, so the new body starts from a settled state.
            if (contentMotion != null) {
                contentMotion.finish();
            }

            // Records whether the loading placeholder was showing, so the new lyrics crossfade in
            // from it instead of appearing at once.
            boolean loadingVisual = isSwap
                    && contentLoading != null
                    && contentLoading.getVisibility() == View.VISIBLE;

            // A swap keeps the dialog and its view but releases the per-lyrics helpers: the drag,
            // the morph, the timing controls, the ticker and the player binding.
            if (isSwap) {
                if (contentDrag != null) contentDrag.finish();
                // The open state is checked again after each of these calls, and a dialog that has
                // closed ends the rebind here.
                if (!isContentOpen()) return;
                if (contentMorph != null) contentMorph.release();
                if (!isContentOpen()) return;

                if (contentTiming != null) {
                    contentTiming.release();
                }
                contentTiming = null;

                if (activeTicker != null) {
                    activeTicker.stop();
                }
                activeTicker = null;

                if (contentControls != null) {
                    // The player is detached before rebinding; refreshPlaybackControls attaches it
                    // again further down.
                    contentControls.setPlayer(null);
                }
                clearCorrectionState();
            } else {
                // Without an open dialog, any old dialog is dismissed and released before a fresh
                // view is inflated.
                dismissContentForReplacement();
            }

            // Reset in the finally block, so even a failing bind clears it.
            rebindingContent = true;

            LayoutInflater inflater = LayoutInflater.from(activity);
            // A swap reuses the existing view, so every visibility and listener below must be set
            // again in full rather than relying on the layout's defaults.
            View dialogView = isSwap ? contentView
                    : inflater.inflate(R.layout.relatedgooddecoratedrussiasbraginsky, null);
            contentView = dialogView;

            View card = dialogView.findViewById(R.id.poaceaetogetherjapanesecolonies);
            if (card != null) card.setClipToOutline(true);
            if (contentMotion == null) {
                contentMotion = new ContentCrossfader();
            }

            // The placeholder's colour follows the theme's active lyrics colour.
            contentLoading = dialogView.findViewById(R.id.sultanateseditamountwalessantrisurveys);
            contentLoading.setSeedColor(ThemeEngine.colorOrFallback(
                    ColorSlot.LYRICS_ACTIVE,
                    ContextCompat.getColor(activity, R.color.myPrimaryColor)));
            // The timing bar, the slider group, the retry view and the automatic action start
            // hidden; the timing button and the wrong-lyrics button start visible.
            dialogView.findViewById(R.id.kroefaroundbangsaknownintervened)
                    .setVisibility(View.GONE);
            dialogView.findViewById(R.id.kozoreignsynthesis)
                    .setVisibility(View.GONE);
            dialogView.findViewById(R.id.countryrivalassociated)
                    .setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.growthkeptamerica)
                    .setVisibility(View.GONE);
            dialogView.findViewById(R.id.unlikeyavadieng)
                    .setVisibility(View.GONE);
            dialogView.findViewById(R.id.australianepidemicsremaininggiligentengkompas)
                    .setVisibility(View.VISIBLE);
            // Controls left disabled or dimmed by a loading or correction state are reset to
            // enabled and fully opaque.
            for (int id : new int[]{
                R.id.australianepidemicsremaininggiligentengkompas,
                R.id.stamfordresettlingtemplemanagementarrival,
                R.id.allowedbnfminangmataramsearliest,
                R.id.agriculturalestablishedusedinchdlitem,
            }) {
                View control = dialogView.findViewById(id);
                control.setEnabled(true);
                control.setAlpha(1f);
            }
            dialogView.findViewById(R.id.grasshoffetudesstraitimposedhighestelevation)
                    .setVisibility(View.VISIBLE);
            ThemeEngine.tintViewTree(dialogView);

            // The title comes from the result first, then from the context of the same video, then
            // from the current queue track's song, then from its title. For example, a blank
            // result on the playing track with song "" and title "Intro" shows "Intro".
            String displayTrack = "";
            if (track != null && !track.trim().isEmpty()) {
                displayTrack = track.trim();
            }
            String displayArtist = "";
            if (artist != null && !artist.trim().isEmpty()) {
                displayArtist = artist.trim();
            }
            // Context values belong to another video when the ids differ, so they are used only
            // for the same video.
            boolean sameContext = videoId.equals(ctxVideoId);
            if (sameContext) {
                if (displayTrack.isEmpty() && ctxTrack != null) {
                    displayTrack = ctxTrack.trim();
                }
                if (displayArtist.isEmpty() && ctxArtist != null) {
                    displayArtist = ctxArtist.trim();
                }
            }
            QueueTrack currentTrack = null;
            try {
                currentTrack = activity.getCurrentTrack();
            } catch (Exception ignored) {
            }
            // The queue track fills only fields that are still empty. Its artist falls back to its
            // description.
            if ((displayTrack.isEmpty() || displayArtist.isEmpty()) && currentTrack != null) {
                if (displayTrack.isEmpty()) {
                    if (currentTrack.song != null && !currentTrack.song.trim().isEmpty()) {
                        displayTrack = currentTrack.song.trim();
                    } else {
                        displayTrack = currentTrack.title == null ? "" : currentTrack.title.trim();
                    }
                }
                if (displayArtist.isEmpty()) {
                    if (currentTrack.artist != null && !currentTrack.artist.trim().isEmpty()) {
                        displayArtist = currentTrack.artist.trim();
                    } else if (currentTrack.desc != null) {
                        displayArtist = currentTrack.desc.trim();
                    }
                }
            }
            TextView titleView = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
            // An empty title shows the default string instead of a blank header.
            String titleText = displayTrack.isEmpty()
                    ? StringResolver.get(activity, R.string.PrinceEnvironmenteditSchwabeNorthern)
                    : displayTrack;
            titleView.setText(titleText);

            TextView artistView = dialogView.findViewById(R.id.geriatricslivesdominanttemplesbarong);
            artistView.setVisibility(displayArtist.isEmpty() ? View.GONE : View.VISIBLE);
            artistView.setText(displayArtist);

            TextView warning = dialogView.findViewById(R.id.biodiversitywhichkey);
            if (warning != null) {
                // The notice is shown only for lyrics with source "yt-asr". Other sources keep its
                // space with INVISIBLE.
                if ("yt-asr".equals(source)) {
                    warning.setText(StringResolver.get(activity, R.string.DuttonEventMonasteryExternalRevolving));
                    warning.setVisibility(View.VISIBLE);
                } else {
                    warning.setVisibility(View.INVISIBLE);
                }
            }

            bindContentArtwork(dialogView, videoId);

            ImageView headerIcon = dialogView.findViewById(R.id.stamfordresettlingtemplemanagementarrival);
            if (headerIcon != null) {
                headerIcon.setContentDescription(
                        StringResolver.get(activity, R.string.MuchExistedDateSparrow));
                headerIcon.setOnClickListener(v -> {
                    Diagnostics.tap("Lyrics", "copy");
                    try {
                        ClipboardManager cm = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copy button always copies the plain lyrics, even when synced lines
                        // are shown.
                        cm.setPrimaryClip(ClipData.newPlainText("lyrics", plain));
                        Toast.makeText(activity,
                                StringResolver.get(activity, R.string.BritishBioPortcitiesMinisterAbove), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                });
            }

            ScrollView scroll = dialogView.findViewById(R.id.finfishproducedrenderedacademynicole);
            TextView tv = dialogView.findViewById(R.id.newsestuaryassociated);
            RecyclerView syncedList = dialogView.findViewById(R.id.ruledincomestrussel);
            // The old adapter is removed before the text is set, so a swap to plain lyrics leaves
            // no stale synced rows.
            syncedList.setAdapter(null);
            tv.setText(plain);
            scroll.scrollTo(0, 0);

            // Synced lyrics count only when the LRC parses to at least one line; otherwise the
            // plain text is shown.
            List<LrcParser.TimedLine> timedLines = synced != null
                    ? LrcParser.parse(synced)
                    : null;
            boolean hasSynced = timedLines != null && !timedLines.isEmpty();
            // The saved offset is loaded per video and LRC text, so each set of lyrics keeps its
            // own timing. Plain lyrics use 0.
            long globalOffsetMs = hasSynced
                    ? LyricsTimingStore.load(activity, videoId, synced)
                    : 0L;
            // A single LyricsOffset is shared by the adapter, the ticker and the timing controls,
            // so a timing change reaches all three.
            LyricsOffset correctedProgress = new LyricsOffset(globalOffsetMs);

            LyricsLineAdapter adapter = null;
            SyncedLyricsTicker[] tickerHolder = {null};
            // Follow defaults to on for synced lyrics; a choice saved in the memory cache entry
            // overrides the default.
            boolean followEnabled = hasSynced;
            if (hasSynced) {
                LyricsCache.Entry memEntry =
                        LyricsCache.getMem(videoId);
                if (memEntry != null && memEntry.follow != null) {
                    followEnabled = memEntry.follow;
                }
            }
            int activeTextColor = ThemeEngine.colorOrFallback(
                    ColorSlot.LYRICS_ACTIVE,
                    ContextCompat.getColor(activity, R.color.myPrimaryColor));
            int normalTextColor = ContextCompat.getColor(activity, R.color.myLyricsTextColor);
            int lineBackgroundColor = ThemeEngine.colorOrFallback(
                    ColorSlot.SURFACE,
                    ContextCompat.getColor(activity, R.color.mySurfaceColor));

            ImageView syncBtn = dialogView.findViewById(R.id.agriculturalestablishedusedinchdlitem);
            if (syncBtn != null) {
                syncBtn.setContentDescription(StringResolver.get(activity, R.string.NoneNotableKingfisherHawaikiSerayu));
            }

            if (hasSynced) {
                syncedList.setLayoutManager(new LinearLayoutManager(activity));
                // Item animations are off, so emphasis changes come only from the payload rebinds.
                syncedList.setItemAnimator(null);
                adapter = new LyricsLineAdapter(activity, videoId, timedLines,
                        activeTextColor, normalTextColor, lineBackgroundColor, correctedProgress);
                syncedList.setAdapter(adapter);
                // The ticker is created stopped. It is started by onShown or by the timing
                // controls.
                tickerHolder[0] = new SyncedLyricsTicker(activity, videoId, syncedList, adapter,
                        timedLines, correctedProgress);
            }

            // The timing controls are built only for synced lyrics; their constructor also styles
            // and wires the timing bar.
            LyricsTimingControls timing = hasSynced
                    ? new LyricsTimingControls(videoId, synced, dialogView,
                    correctedProgress, adapter, tickerHolder[0],
                    followEnabled && hasSynced)
                    : null;
            contentTiming = timing;

            // One of the synced list and the plain scroll view is visible, never both.
            if (hasSynced) {
                scroll.setVisibility(View.GONE);
                syncedList.setVisibility(View.VISIBLE);
                if (syncBtn != null) syncBtn.setVisibility(View.VISIBLE);
            } else {
                scroll.setVisibility(View.VISIBLE);
                syncedList.setVisibility(View.GONE);
                if (syncBtn != null) syncBtn.setVisibility(View.GONE);
                tv.setText(plain);
                // A long press on plain lyrics copies the text shown in the view.
                tv.setOnLongClickListener(v -> {
                    try {
                        ClipboardManager cm = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("lyrics", tv.getText()));
                        Toast.makeText(activity,
                                StringResolver.get(activity, R.string.BritishBioPortcitiesMinisterAbove), Toast.LENGTH_SHORT).show();
                        Diagnostics.d("Lyrics: copied to clipboard");
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                    return true;
                });
            }

            // Final copies for the listeners below, so each listener keeps the values of this bind
            // even after a later swap.
            final SyncedLyricsTicker[] handlerTickerHolder = tickerHolder;
            final String finalTrack = displayTrack;
            final String finalArtist = displayArtist;
            final View finalRoot = dialogView;
            final LyricsTimingControls finalTiming = timing;

            TextView wrongLyricsBtn = dialogView.findViewById(R.id.australianepidemicsremaininggiligentengkompas);
            if (wrongLyricsBtn != null) {
                wrongLyricsBtn.setText(StringResolver.get(activity, R.string.InformationBalletLaidLucasTalango));
                wrongLyricsBtn.setPaintFlags(wrongLyricsBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                wrongLyricsBtn.setTextColor(ThemeEngine.colorOrFallback(
                        ColorSlot.CHIP_PRESET_FG,
                        ContextCompat.getColor(activity, R.color.myTextPrimaryColor)));

                wrongLyricsBtn.setOnClickListener(v -> {
                    Diagnostics.tap("Lyrics", "wrong-lyrics", "src=" + source);
                    // A second tap while a correction is running is ignored.
                    if (correctionVideoId != null) return;
                    correctionSource = source;
                    correctionArtist = finalArtist;
                    correctionTrack = finalTrack;
                    correctionCycleRestarted = false;
                    // This restore acts only while the dialog is showing and its controls are
                    // still this bind's controls. A rebind in between makes it do nothing.
                    correctionRestore = () -> {
                        if (contentDialog == null || !contentDialog.isShowing()) return;
                        if (contentControls != finalRoot.findViewById(R.id.sunnigreaterhigher)) return;
                        wrongLyricsBtn.setEnabled(true);
                        View retry = finalRoot.findViewById(R.id.growthkeptamerica);
                        if (retry != null) retry.setVisibility(View.GONE);
                        if (headerIcon != null) headerIcon.setEnabled(true);
                        View manualButton = finalRoot.findViewById(R.id.allowedbnfminangmataramsearliest);
                        if (manualButton != null) manualButton.setEnabled(true);
                        if (finalTiming != null) finalTiming.restoreAfterLoading();
                        // The ticker is registered again as active, but is not started here.
                        // restoreAfterLoading leads to updateAvailability, which starts it if
                        // follow is on.
                        activeTicker = handlerTickerHolder[0];
                    };
                    try {
                        // Controls that could act on the rejected lyrics are disabled while the
                        // correction fetch runs.
                        wrongLyricsBtn.setEnabled(false);
                        if (finalTiming != null) finalTiming.hideForLoading();
                        if (handlerTickerHolder[0] != null) {
                            try {
                                handlerTickerHolder[0].stop();
                            } catch (Exception ignored) {
                            }
                        }
                        if (syncBtn != null) syncBtn.setEnabled(false);
                        if (headerIcon != null) headerIcon.setEnabled(false);
                        View manualButton = finalRoot.findViewById(R.id.allowedbnfminangmataramsearliest);
                        if (manualButton != null) manualButton.setEnabled(false);
                        View retry = finalRoot.findViewById(R.id.growthkeptamerica);
                        if (retry != null) {
                            retry.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception uiEx) {
                        Diagnostics.w("Lyrics: correction loading UI failed: " + uiEx.getMessage());
                        Logger.printStackTrace(uiEx);
                    }

                    try {
                        // The shown source is rejected first, so the correction fetch can reach a
                        // different result. A missing source is treated as "cache".
                        LyricsCache.rejectCurrent(videoId, source != null ? source : "cache");
                    } catch (Exception rejectEx) {
                        Diagnostics.w("Lyrics: source rejection failed: " + rejectEx.getMessage());
                        Logger.printStackTrace(rejectEx);
                    }

                    startCorrectionRefetch(videoId, source, finalArtist, finalTrack);
                });
            }

            ImageView manualSearchBtn = dialogView.findViewById(R.id.allowedbnfminangmataramsearliest);
            if (manualSearchBtn != null) {
                manualSearchBtn.setContentDescription(StringResolver.get(activity, R.string.BangkaRecognizedAlmost));
                manualSearchBtn.setOnClickListener(v -> {
                    Diagnostics.tap("Lyrics", "manual-search/open");
                    // The manual search reuses the context duration only for the same video;
                    // otherwise it sends 0.
                    showManualSearchDialog(videoId, finalArtist, finalTrack,
                            videoId.equals(ctxVideoId) ? ctxDurationMs : 0L);
                });
            }

            // The drag container is created only for a fresh dialog, with a 12 dp top margin. For
            // example, at density 3.0 that is 36 px.
            DragDismissLayout dragContainer = isSwap
                    ? contentDrag
                    : new DragDismissLayout(activity);
            contentDrag = dragContainer;
            if (!isSwap) {
                FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                int topMargin = Math.round(12f * activity.getResources().getDisplayMetrics().density);
                cardParams.setMargins(0, topMargin, 0, 0);
                dragContainer.addView(dialogView, cardParams);
                // The viewport waiter is built with the drag container, the dialog view and an
                // activity view. Swaps reuse it.
                contentViewport = new ViewReadyWaiter(dragContainer, dialogView,
                        activity.findViewById(R.id.rolesultanatemarajomessagenotesedit));
            }
            ViewReadyWaiter finalViewport = contentViewport;
            startedViewport = finalViewport;

            final androidx.appcompat.app.AppCompatDialog finalDialog;
            if (isSwap) {
                // A swap rebinds the dialog already open; only a fresh bind sets the content view
                // and the owner.
                finalDialog = (androidx.appcompat.app.AppCompatDialog) contentDialog;
            } else {
                finalDialog = new androidx.appcompat.app.AppCompatDialog(activity);
            }
            if (!isSwap) {
                finalDialog.setContentView(dragContainer);
                finalDialog.setOwnerActivity(activity);
                // The fresh dialog starts following from the media id playing now, so only a later
                // track change triggers followCurrentTrackIfChanged.
                observedTrackId = activity.getCurrentMediaId();
                contentClosing = false;
            }
            if (finalDialog.getWindow() != null) {
                // Transparent background, no window animation, screen kept on, no dimming. The
                // morph and the drag container draw their own transitions.
                finalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                finalDialog.getWindow().setWindowAnimations(0);
                finalDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finalDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                finalDialog.getWindow().setDimAmount(0f);
            }
            LyricsControlView ourControls =
                    finalRoot.findViewById(R.id.sunnigreaterhigher);
            final SyncedLyricsTicker finalTickerRef = handlerTickerHolder[0];
            // Scrubbing the time bar previews lyrics through the ticker. Plain lyrics get no scrub
            // listener.
            ourControls.setScrubPreviewListener(finalTickerRef == null ? null
                    : new androidx.media3.ui.TimeBar.OnScrubListener() {
                @Override
                public void onScrubMove(androidx.media3.ui.TimeBar bar, long position) {
                    finalTickerRef.moveScrubPreview(position);
                }

                @Override
                public void onScrubStart(androidx.media3.ui.TimeBar bar, long position) {
                    finalTickerRef.startScrubPreview(position,
                            bar instanceof View ? ((View) bar).getWidth() : 0);
                }

                @Override
                public void onScrubStop(androidx.media3.ui.TimeBar bar, long position,
                                        boolean canceled) {
                    finalTickerRef.stopScrubPreview(canceled);
                }
            });
            // The new controls and video id are set before refreshPlaybackControls, which decides
            // from them whether the player is attached.
            contentControls = ourControls;
            contentVideoId = videoId;
            refreshPlaybackControls();
            boolean resolvedSourceAvailable = canReturnToPlayer(videoId);
            // A morph is built whenever the player can take the content back. It starts only for a
            // dialog asked for from the player sheet.
            boolean startMorph = resolvedSourceAvailable
                    && videoId.equals(playerRequestVideoId);
            DialogMorphTransition morph = resolvedSourceAvailable
                    ? (activity.playerSheetManager != null
                    ? activity.playerSheetManager.createLyricsMorph(finalDialog, finalRoot)
                    : null)
                    : null;
            contentMorph = morph;
            // Cleared after one use, so later swaps of this dialog open without the morph.
            playerRequestVideoId = null;
            Runnable dismiss = this::closeContent;
            // Every dismissal, whether by drag, outside tap, close button or back, goes through
            // closeContent.
            dragContainer.bind(finalRoot.findViewById(R.id.whatworldspatrickhidekibook), morph, dismiss);

            if (!isSwap) {
                // The back callback is added once per dialog. It reads contentMorph when it runs,
                // so it uses whichever morph is current.
                finalDialog.getOnBackPressedDispatcher().addCallback(
                        finalDialog, new MorphBackCallback(
                                "Lyrics", true, () -> contentMorph, dismiss));
            }
            dragContainer.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "dismiss outside");
                dismiss.run();
            });

            View closeBtn = finalRoot.findViewById(R.id.contextmerapiinundatedprogramming);
            if (closeBtn != null) {
                closeBtn.setContentDescription(StringResolver.get(activity, R.string.ProgramKuntayuniTrade));
                closeBtn.setOnClickListener(v -> {
                    Diagnostics.tap("Lyrics", "dismiss");
                    dismiss.run();
                });
            }

            // Releases the helpers of this bind. It clears shared request state only when this
            // dialog is still the current one, so a replacement dialog's state is left alone.
            finalDialog.setOnDismissListener(dialogInterface -> {
                finalViewport.release();
                dragContainer.release();
                if (finalTiming != null) {
                    finalTiming.release();
                }
                if (morph != null) {
                    morph.release();
                }
                ourControls.setScrubPreviewListener(null);
                ourControls.setPlayer(null);
                // Shared helpers are released only while they still belong to this bind's
                // controls.
                if (contentControls == ourControls) {
                    releaseContentMotion();
                }
                if (handlerTickerHolder[0] != null) handlerTickerHolder[0].stop();
                if (activeTicker == handlerTickerHolder[0]) {
                    activeTicker = null;
                }
                // A user dismissal ends the request, the correction and the track following, and
                // then drops the player-return ids, since no dialog remains.
                if (contentDialog == dialogInterface) {
                    beginRequest();
                    clearCorrectionState();
                    contentDialog = null;
                    observedTrackId = null;
                    contentClosing = false;
                    clearPlayerReturnIfNoContent();
                }
            });
            // A swap is already showing; only a fresh dialog is shown here.
            if (!isSwap) {
                WindowGuard.safeShow(finalDialog);
            }

            // A show that did not take effect releases this bind's viewport and helpers and the
            // player-return state.
            if (!finalDialog.isShowing()) {
                finalViewport.release();
                releaseContentMotion();
                clearPlayerReturnIfNoContent();
                return;
            }
            try {
                if (finalDialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = finalDialog.getWindow().getAttributes();
                    // The window fills the screen, so the drag container can handle taps outside
                    // the card.
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    finalDialog.getWindow().setAttributes(lp);
                }
            } catch (Exception layoutEx) {
                Logger.printStackTrace(layoutEx);
            }

            contentDialog = finalDialog;

            // Plain lyrics can be restored later with these exact arguments. Empty lyrics, such as
            // the automatic offer's placeholder, give no restore.
            contentRestore = plain != null && !plain.isEmpty()
                    ? () -> displayDialog(videoId, plain, synced, track, artist, source)
                    : null;
            if (!isSwap) {
                // The morph starts after the first layout and only if this dialog, this morph and
                // the request from the player are still current.
                finalViewport.startAfterLayout(() -> {
                    if (contentDialog == finalDialog
                            && contentMorph == morph
                            && !contentClosing
                            && morph != null
                            && startMorph) {
                        morph.start();
                    }
                });
            }
            // After a load the body crossfades in from the loading placeholder, and the
            // placeholder's animation pauses. Otherwise the placeholder is hidden at once.
            View visibleBody = hasSynced ? syncedList : scroll;
            if (loadingVisual) {
                contentMotion.transition(contentLoading, visibleBody, true);
                contentLoading.pauseAnimation();
            } else {
                contentLoading.setVisibility(View.GONE);
                contentLoading.setLoading(false);
            }
            // Only synced lyrics get a ticker. onShown may start it when follow is on and the
            // player is available.
            if (handlerTickerHolder[0] != null) {
                if (finalTiming != null) {
                    finalTiming.onShown();
                }
                activeTicker = handlerTickerHolder[0];
            }
        } catch (Exception e) {
            // A failed bind releases only the viewport it started and the player-return state. The
            // dialog, if already shown, stays.
            if (startedViewport != null) {
                startedViewport.release();
            }
            try {
                Diagnostics.e("Lyrics: displayDialog failed id=" + videoId + " err=" + e.getMessage());
            } catch (Exception ignored) {
            }
            clearPlayerReturnIfNoContent();
            Logger.printStackTrace(e);
        } finally {
            rebindingContent = false;
        }
    }


    // Drives the lyrics content dialog: following the current track, automatic offers
    // and the loading state.
    private void followCurrentTrackIfChanged() {
        // Runs from refreshPlaybackControls. It loads the new media item's lyrics into the open
        // dialog when the playing item changes, and never runs during a bind.
        if (!isContentOpen() || rebindingContent) return;
        if (LimitedModeGate.isLimited()
                || !activity.mBound
                || activity.mController == null || !activity.mController.isConnected())
            return;
        VideoPlayerController vpm = activity.videoPlayerManager;
        // While the video player holds a track, the music controller's item is not followed.
        if (vpm != null && vpm.getCurrentTrack() != null) {
            return;
        }
        MediaItem item = activity.mController.getCurrentMediaItem();
        String mediaId = item != null ? item.mediaId : null;
        // The same media id as last time means the track did not change.
        if (mediaId == null || mediaId.isEmpty() || mediaId.equals(observedTrackId)) return;
        MediaMetadata metadata = item.mediaMetadata;
        // An item with no title yet is not followed. observedTrackId stays unchanged, so a later
        // refresh with metadata tries again, while the request and search started for the old
        // track are ended now.
        if (metadata.title == null || metadata.title.toString().trim().isEmpty()) {
            beginRequest();
            restoreCorrectionContent();
            dismissSearchDialog();
            return;
        }
        // Recorded before the load, so repeated refreshes during the load do not start it again.
        observedTrackId = mediaId;
        long generation = beginRequest();
        clearCorrectionState();
        dismissSearchDialog();
        // After finishing the drag and releasing the morph, the generation, the open state and the
        // media id are checked again. Any change ends this follow.
        if (contentDrag != null) contentDrag.finish();
        if (!isContentOpen() || generation != requestGeneration) return;
        if (contentMorph != null) contentMorph.release();
        if (!isContentOpen() || generation != requestGeneration
                || !mediaId.equals(activity.getCurrentMediaId())) return;
        playerRequestVideoId = null;
        // The dialog now belongs to the new track, so it may morph back to the player but does not
        // morph in.
        playerReturnVideoId = mediaId;

        ctxVideoId = mediaId;
        ctxArtist = metadata.artist != null ? metadata.artist.toString() : "";
        ctxTrack = metadata.title != null ? metadata.title.toString() : "";
        // An unknown duration, such as C.TIME_UNSET, is stored as 0.
        ctxDurationMs = Math.max(0L, activity.mController.getDuration());
        LyricsCache.Entry mem = LyricsCache.getUsableMem(
                ctxVideoId, ctxArtist, ctxTrack, ctxDurationMs);
        // A usable in-memory entry rebinds the dialog at once.
        if (mem != null) {
            displayDialog(ctxVideoId, mem.lyrics, mem.syncedLrc,
                    mem.trackName, mem.artistName, mem.source);
            return;
        }
        long gen = generation;
        String videoId = mediaId;
        // Registered before the loading view and the lookup, so ownsFollowRequest accepts their
        // results.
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
                            // When the cache holds nothing for this video, earlier rejections are
                            // cleared so every source is tried again.
                            if (LyricsCache.getMem(videoId) == null) {
                                LyricsCache.clearRejections(videoId);
                            }
                            LyricsFetchTask fetcher = createFetcher(
                                    artist, track, videoId, dur, null, false);
                            currentFetcher = fetcher;
                            currentFetcherVideoId = videoId;
                            fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception e) {
                        Diagnostics.w("Lyrics: follow lookup failed: " + e.getMessage());
                        Logger.printStackTrace(e);
                        // The miss is shown only if this follow request still owns the dialog.
                        if (ownsFollowRequest(gen, videoId)) {
                            showFollowMiss();
                        }
                    }
                });
    }
    /**
     * Open means a dialog exists, is showing, and has not begun closing.
     */
    private boolean isContentOpen() {
        return contentDialog != null && contentDialog.isShowing() && !contentClosing;
    }

    /**
     * A follow result is accepted only while its generation is current, the dialog is open, the
     * video is the pending follow video, and that video is still playing.
     */
    private boolean ownsFollowRequest(long generation, String videoId) {
        return generation == requestGeneration && isContentOpen()
                && videoId.equals(followPendingVideoId)
                && videoId.equals(activity.getCurrentMediaId());
    }

    /**
     * Releases every helper of the content session and clears the references. It leaves the dialog
     * itself alone; callers dismiss it.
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
     * The state is cleared before the runnable runs, so the restore sees no correction in progress
     * and cannot start another.
     */
    private void restoreCorrectionContent() {
        Runnable restore = correctionRestore;
        clearCorrectionState();
        if (restore != null) restore.run();
    }

    /**
     * Returns true when the user has been shown the automatic-subtitles offer. It returns false
     * when the video has no offer, or when the offer could not be shown.
     */
    private boolean showAutomaticOffer(String videoId) {
        if (videoId == null || !videoId.equals(automaticAvailableVideoId))
            return false;
        // With the lyrics of this video on screen, only the action is added; the lyrics stay.
        if (isContentOpen() && videoId.equals(contentVideoId) && contentRestore != null) {
            bindAutomaticAction(videoId);
            return true;
        }
        // Otherwise an empty dialog is opened, put into loading and then into the miss state,
        // which shows the message and the offer.
        displayDialog(videoId, "", null, automaticTrack, automaticArtist, null);
        if (isContentOpen() && videoId.equals(contentVideoId)) {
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
     * Ends a failed or empty automatic fetch. Earlier lyrics come back with a message; otherwise
     * the content shows the miss state.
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
     * Switches the open content to a loading state for the given video. The timing controls and
     * the ticker go, the header shows the target track, and the placeholder crossfades in.
     */
    private void showFollowLoading(String videoId, String artist, String track, boolean motion) {
        if (!isContentOpen() || contentView == null) return;
        contentMotion.finish();
        if (contentTiming != null) contentTiming.release();
        contentTiming = null;
        if (activeTicker != null) activeTicker.stop();
        activeTicker = null;
        // Lyrics of another video can no longer be restored, so their restore runnable is dropped.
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
            showManualSearchDialog(videoId, artist, track, videoId.equals(ctxVideoId) ? ctxDurationMs : 0L);
        });
        // The crossfade starts from whatever is showing now: the placeholder if visible, else the
        // synced list if visible, else the plain scroll view.
        View loadingAnchor = contentLoading.getVisibility() == View.VISIBLE
                ? contentLoading
                : contentView.findViewById(R.id.ruledincomestrussel).getVisibility() == View.VISIBLE
                ? contentView.findViewById(R.id.ruledincomestrussel)
                : contentView.findViewById(R.id.finfishproducedrenderedacademynicole);
        String loadingMsg = StringResolver.get(activity,
                R.string.ChristieDisplayAnalysisHoff);
        contentLoading.setMessage(loadingMsg);
        contentLoading.setLoading(true);
        // motion false jumps to the loading state without animation, as showAutomaticOffer does
        // right after opening.
        contentMotion.transition(loadingAnchor, contentLoading, motion);
        refreshPlaybackControls();
        if (contentMorph != null) contentMorph.release();
        // The morph and the drag are rebuilt for the loading video, so a dismiss during loading
        // can still morph back to the player.
        contentMorph = canReturnToPlayer(videoId)
                && activity.playerSheetManager != null
                ? activity.playerSheetManager.createLyricsMorph(contentDialog, contentView)
                : null;
        contentDrag.bind(
                contentView.findViewById(R.id.whatworldspatrickhidekibook),
                contentMorph, this::closeContent);
    }

    /**
     * Marks the follow as finished even when no content is open. It then shows the miss message in
     * the placeholder and hides the wrong-lyrics button.
     */
    private void showFollowMiss() {
        followPendingVideoId = null;
        if (!isContentOpen() || contentLoading == null) return;
        contentMotion.finish();
        contentLoading.setLoading(false);
        contentLoading.setMessage(StringResolver.get(activity,
                R.string.HighspeedParisLotWhere));
        contentLoading.setVisibility(View.VISIBLE);
        // With nothing shown there is nothing to mark as wrong, and the automatic action may take
        // the row.
        contentView.findViewById(R.id.australianepidemicsremaininggiligentengkompas)
                .setVisibility(View.GONE);
        bindAutomaticAction(contentVideoId);
    }
    /**
     * Builds a cancellable loading row with a spinner, a cancel icon and a message. Closing it by
     * any means while it still belongs to the current generation cancels the fetch.
     */
    private void showLoading() {
        try {
            dismissLoading();
            // The generation is captured so that button clicks and dismissals from an older
            // request's dialog have no effect.
            long generation = requestGeneration;
            float density = activity.getResources().getDisplayMetrics().density;

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Sizes are density-scaled. For example, at density 2.0 the padding is 40 px, the
            // spinner 88 px and the icon 44 px.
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
                // The cancel button only dismisses; the cancel work happens in the dismiss
                // listener, which back presses also trigger because the dialog is cancelable.
                if (generation == requestGeneration && loadingDialog == dialog) {
                    WindowGuard.safeDismiss(dialog);
                }
            });
            if (loadingDialog.getWindow() != null)
                loadingDialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            loadingDialog.setOnDismissListener(d -> {
                if (generation != requestGeneration || loadingDialog != d) return;
                // A user dismissal ends the request: the bump drops late lookups and fetch
                // results.
                requestGeneration++;
                loadingDialog = null;

                if (currentFetcher != null) {
                    try {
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

                // The cancelled video is remembered, so its result is dropped once in handleEvent.
                if (pendingVideoId != null) {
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


    /**
     * MainActivity's lyrics surface: routes finished lyrics fetches to the
     * request that owns them, follows track changes and tears down fetches,
     * tickers and dialogs when the activity or the video player takes over.
     */
    /** MainActivity.onDestroy: abandon whatever is pending or in flight
     *  and tear down the content surface. */
    void onDestroy() {
        // Bumping the generation first makes async callbacks still in flight return without
        // touching the torn-down views.
        requestGeneration++;
        automaticRequestVideoId = null;
        automaticAvailableVideoId = null;
        automaticRestore = null;
        playerRequestVideoId = null;
        playerReturnVideoId = null;
        // The session's helpers are released before the dialog is dismissed. The dialog's own
        // listener then finds its controls already released.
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
    void handleEvent(Events.LyricsEvent event) {
        /* Clear the registered fetcher, but only for the video it was
         * fetching. */
        if (event == null || currentFetcherVideoId == null
                || currentFetcherVideoId.equals(event.videoId)) {
            // The fetcher is unregistered only for its own video. A null event also clears it.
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
                // An automatic result counts only while the content of the same video is open.
                // Otherwise it is dropped, and it does not fall through to the other branches.
                if (isContentOpen() && event.videoId.equals(contentVideoId)) {
                    if (event.success && event.lyrics != null) {
                        automaticRequestVideoId = null;
                        automaticRestore = null;
                        displayDialog(event.videoId, event.lyrics, event.syncedLrc, event.trackName, event.artistName, event.source);
                        return;
                    }
                    // A failure, or success without lyrics, restores the previous lyrics or shows
                    // the miss.
                    finishAutomaticMiss();
                    return;
                }
            } else if (followPendingVideoId != null
                    && followPendingVideoId.equals(event.videoId)) {
                /* ── Follow fetch ── the event must still own the latest
                 * follow request. */
                if (ownsFollowRequest(requestGeneration, event.videoId)) {
                    // A follow result is shown only while ownsFollowRequest holds; otherwise it is
                    // dropped silently.
                    if (event.success && event.lyrics != null) {
                        followPendingVideoId = null;
                        displayDialog(event.videoId, event.lyrics, event.syncedLrc, event.trackName, event.artistName, event.source);
                        return;
                    }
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
                    // The first miss clears all rejections and rejects only the source being
                    // corrected, then searches again, so alternatives rejected earlier get a
                    // second chance.
                    correctionCycleRestarted = true;
                    LyricsCache.clearRejections(event.videoId);
                    LyricsCache.rejectCurrent(event.videoId,
                            correctionSource != null ? correctionSource : "cache");
                    Diagnostics.i("Lyrics: restarting alternatives id=" + event.videoId);
                    startCorrectionRefetch(event.videoId, correctionSource, correctionArtist, correctionTrack);
                } else {
                    try {
                        Diagnostics.w("Lyrics: correction re-fetch missed id=" + event.videoId);
                    } catch (Exception e) {
                        Diagnostics.w("Lyrics: correction re-fetch missed");
                    }
                    // A second miss gives up: the controls come back, the automatic offer is
                    // tried, and a message reports the miss.
                    restoreCorrectionContent();
                    showAutomaticOffer(event.videoId);
                    Toast.makeText(this.activity, StringResolver.get(this.activity, R.string.lyrics_correction_missed), Toast.LENGTH_SHORT).show();
                }
            } else {
                /* ── Fetch started behind the loading dialog ── */
                if (pendingVideoId != null && pendingVideoId.equals(event.videoId)) {
                    // The result of a loading-dialog request closes the loading indicators,
                    // whether it succeeded or not.
                    pendingVideoId = null;
                    dismissLoading();
                    PlayerSheetManager psm = this.activity.playerSheetManager;
                    if (psm != null) {
                        psm.setLyricsLoading(false);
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
                    // On a miss, the automatic offer is preferred over the "not found" message.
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
                    // A result for the video the user just cancelled is dropped once, then
                    // forgotten.
                    if (pendingVideoId == null && lastCancelledVideoId != null
                            && lastCancelledVideoId.equals(event.videoId)) {
                        lastCancelledVideoId = null;
                        return;
                    }
                    // Unowned results are shown only for the current queue track while no pending
                    // request and no content dialog exist. Results started from the player sheet
                    // arrive here.
                    QueueTrack currentTrack = pendingVideoId == null ? this.activity.getCurrentTrack() : null;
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
        // Ends every request first, so nothing that is loading can bind to the controller that
        // went away.
        beginRequest();
        // Forgetting the observed id lets the dialog follow the track again once a controller
        // reconnects.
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
            // The timing controls stay disabled until a different controller is bound.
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
            // With content open and a media item present, only the controls are refreshed; that
            // refresh follows a track change on its own.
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
        // Works like onDestroy, and also clears the sheet's loading state and logs the takeover.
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
        // Also the entry point for following track changes, except while a bind is running.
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
        VideoPlayerController videoPlayerManager = this.activity.videoPlayerManager;
        // The player is attached only when the content belongs to the playing item, the controller
        // is connected and no video is playing. Otherwise the controls are hidden.
        boolean showControls = contentVideoId != null
                && contentVideoId.equals(this.activity.getCurrentMediaId())
                && controller != null && controller.isConnected()
                && (videoPlayerManager == null || videoPlayerManager.getCurrentTrack() == null);
        contentControls.setPlayer(showControls ? this.activity.mController : null);
        contentControls.setVisibility(showControls ? View.VISIBLE : View.GONE);
    }

    /** Shows cached lyrics for the track, or starts a fetch behind the
     *  loading dialog. */
    void showForTrack(String ctxVideoId, String ctxTrack, String ctxArtist, long ctxDurationMs) {
        // Any morph is dropped, since this request did not come from the player sheet and must not
        // morph back.
        playerRequestVideoId = null;
        playerReturnVideoId = null;
        if (contentDrag != null) {
            contentDrag.finish();
        }
        if (contentMorph != null) {
            contentMorph.release();
        }
        try {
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
            // Durations of zero or below become 0. For example, C.TIME_UNSET is stored as 0.
            if (ctxDurationMs <= 0L) {
                ctxDurationMs = 0L;
            }
            // The parameters shadow the fields of the same names, so this. is needed to store
            // them.
            this.ctxVideoId = ctxVideoId;
            this.ctxArtist = ctxArtist;
            this.ctxTrack = ctxTrack;
            this.ctxDurationMs = ctxDurationMs;
            LyricsCache.Entry usableMem = LyricsCache.getUsableMem(ctxVideoId, ctxArtist, ctxTrack, ctxDurationMs);
            if (usableMem != null) {
                displayDialog(ctxVideoId, usableMem.lyrics, usableMem.syncedLrc, usableMem.trackName,
                        usableMem.artistName, usableMem.source);
                return;
            }
            pendingVideoId = ctxVideoId;
            showLoading();
            long durationMs = ctxDurationMs;
            // The lookup continues only while this exact loading dialog is still showing.
            // Cancelling the dialog therefore stops the lookup before any fetch starts.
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
                    if (LyricsCache.getMem(ctxVideoId) == null) {
                        LyricsCache.clearRejections(ctxVideoId);
                    }
                    // The new fetcher is registered for this video, so handleEvent routes its
                    // result to the pending branch.
                    LyricsFetchTask fetcher = currentFetcher = createFetcher(ctxArtist, ctxTrack, ctxVideoId,
                            durationMs, null, false);
                    currentFetcherVideoId = ctxVideoId;
                    fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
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

    // ── Synced lyrics ticker ─────────────────────────────────────────────────

    private static final class SyncedLyricsTicker {

        /**
         * Interval between playhead checks while running.
         */
        private static final long TICK_MS = 200L;
        /**
         * Delay after browsing ends, with playback running, before the list returns to the current
         * line.
         */
        private static final long RETURN_DELAY_MS = 5_000L;
        /** Repaint cadence of the inactivity countdown. */
        private static final long RETURN_FRAME_MS = 50L;
        /** Animated return speed. Lower = faster; default Scroller is about 25. */
        private static final float SCROLL_MS_PER_INCH = 100f;

        private final MainActivity activity;
        private final String videoId;
        private final RecyclerView list;
        private final LyricsLineAdapter adapter;
        private final List<LrcParser.TimedLine> lines;
        private final LyricsOffset timing;
        /**
         * Main-thread handler for the ticks and the countdown, so view updates happen on the UI
         * thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * The system touch slop in pixels, used to tell a scrub tap from a scrub drag.
         */
        private final int touchSlop;

        /**
         * Elapsed-realtime deadline of the return countdown, or 0 when none is running.
         */
        private long returnCountdownEndMs;
        private ReturnCountdownDrawable returnCountdownBackground;

        /**
         * Looked up on first use in the list's root view and styled once.
         */
        private View returnButton;
        private boolean running;
        /** True after the user drags the panel; playhead updates must not snap. */
        private boolean browsing;
        /**
         * True while the time bar is being scrubbed. Ticks and snaps wait, and the preview drives
         * the list instead.
         */
        private boolean scrubPreviewing;
        private boolean scrubDragged;
        /**
         * Records that a snap was asked for during a scrub, so it is replayed when the scrub ends.
         */
        private boolean snapDeferred;
        /**
         * The first scrub preview failure is logged; later failures are only printed.
         */
        private boolean scrubFailureLogged;
        /**
         * Playback state seen on the previous tick, used to notice play and pause changes.
         */
        private boolean tickWasPlaying;
        private long scrubStartMs;
        /**
         * Width of the time bar in pixels, passed on to the slop check.
         */
        private int scrubRailWidth;
        /**
         * Single pending snap attempt, waiting for the next layout pass while the list
         * has no height yet.
         */
        private OneShotPreDrawListener pendingSnap;

        /**
         * The ticker is idle until start is called.
         */
        SyncedLyricsTicker(
                MainActivity activity,
                String videoId,
                RecyclerView list,
                LyricsLineAdapter adapter,
                List<LrcParser.TimedLine> lines,
                LyricsOffset timing) {
            this.activity = activity;
            this.videoId = videoId;
            this.list = list;
            this.adapter = adapter;
            this.lines = lines;
            this.timing = timing;
            this.touchSlop = ViewConfiguration
                    .get(activity).getScaledTouchSlop();
        }

        /**
         * Moves the lyrics preview to the scrub position. Word focus begins only once the scrub
         * has moved past the touch slop from where it started.
         */
        void moveScrubPreview(long positionMs) {
            if (!scrubPreviewing || !trackStillMatches()) {
                return;
            }
            if (!scrubDragged) {
                long duration = activity.mBound && activity.mController != null
                        ? activity.mController.getDuration()
                        : C.TIME_UNSET;
                if (ScrubMath.movedPastSlop(
                        scrubStartMs, positionMs, duration, scrubRailWidth, touchSlop)) {
                    scrubDragged = true;
                }
            }
            showScrubPreview(positionMs, false);
        }

        /**
         * Does nothing if already running. It registers the drag and layout listeners and
         * schedules the first tick right away.
         */
        void start() {
            if (running) {
                return;
            }
            running = true;
            list.addOnScrollListener(dragListener);
            list.addOnLayoutChangeListener(viewportListener);
            handler.post(tickRunnable);
        }

        /**
         * Enters scrub preview. Browsing ends, the return button hides, any scroll stops, and the
         * list jumps to the line at the scrub position.
         */
        void startScrubPreview(long positionMs, int railWidth) {
            try {
                if (!trackStillMatches()) return;
                scrubPreviewing = true;
                scrubDragged = false;
                snapDeferred = false;
                scrubStartMs = positionMs;
                scrubRailWidth = railWidth;
                // Emphasis changes step in 50 ms instead of 200 ms while seeking.
                adapter.setSeeking(true);
                browsing = false;
                showReturnButton(false);
                list.stopScroll();
                showScrubPreview(positionMs, true);
            } catch (Exception e) {
                scrubPreviewing = false;
                adapter.setSeeking(false);
                Diagnostics.w("Lyrics: scrub preview start failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }

        /**
         * Leaves scrub preview. A committed seek snaps to the new playhead on the next frame. A
         * cancelled scrub only re-centres if a snap was deferred meanwhile.
         */
        void stopScrubPreview(boolean commitPosition) {
            if (!scrubPreviewing) {
                return;
            }
            scrubPreviewing = false;
            scrubDragged = false;
            adapter.setSeeking(false);
            try {
                adapter.setScrubFocus(false, 0L, list);
            } catch (Exception e) {
                Diagnostics.w("Lyrics: word focus clear failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
            boolean deferredSnap = snapDeferred;
            snapDeferred = false;
            // A ticker stopped during the scrub clears the highlight instead of snapping.
            if (!running) {
                try {
                    adapter.setActiveIndex(-1);
                } catch (Exception ignored) {
                }
                return;
            }
            // Posted, so the snap reads the player position after the seek from the scrub has been
            // applied.
            if (commitPosition || deferredSnap) {
                handler.post(() -> {
                    if (!running || scrubPreviewing) {
                        return;
                    }
                    if (commitPosition) {
                        snapToCurrent(deferredSnap);
                        return;
                    }
                    int active = adapter.getActiveIndex();
                    if (active >= 0 && !browsing) {
                        scrollToCentered(active);
                    }
                });
            }
        }

        /**
         * Returns the ticker to idle. It removes its listeners, the pending snap, the tick and the
         * countdown, and clears the highlight. It is safe to call more than once.
         */
        void stop() {
            running = false;
            browsing = false;
            scrubPreviewing = false;
            showReturnButton(false);
            list.stopScroll();
            if (pendingSnap != null) {
                pendingSnap.removeListener();
                pendingSnap = null;
            }
            try {
                list.removeOnScrollListener(dragListener);
            } catch (Exception ignored) {
            }
            list.removeOnLayoutChangeListener(viewportListener);
            handler.removeCallbacks(tickRunnable);
            cancelReturnCountdown();
            adapter.setSeeking(false);
            snapDeferred = false;
            try {
                adapter.setScrubFocus(false, 0L, list);
            } catch (Exception e) {
                Diagnostics.w("Lyrics: word focus clear on stop failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Logger.printStackTrace(e);
            }
            try {
                adapter.setActiveIndex(-1);
            } catch (Exception ignored) {
            }
        }

        /** Scrolls back to the current line and leaves browsing mode. */
        void snapToCurrent() {
            snapToCurrent(true);
        }

        /**
         * {@code animated} also ends browsing and scrolls even when the active line is
         * unchanged.
         */
        void snapToCurrent(boolean animated) {
            // During a scrub the snap is remembered and replayed when the scrub ends.
            if (scrubPreviewing) {
                snapDeferred = true;
                return;
            }
            try {
            if (!trackStillMatches()) {
                try {
                    Diagnostics.i("Lyrics: snap skipped \u2014 videoId mismatch");
                } catch (Exception ignored) {}
                stop();
                return;
            }
            if (animated) {
                browsing = false;
                showReturnButton(false);
            }

            // Without a bound controller the position is taken as 0, which highlights the line
            // active at the start.
            long position = activity.mBound && activity.mController != null
                    ? activity.mController.getCurrentPosition()
                    : 0L;
            int active = LrcParser.findActiveIndex(
                    lines, timing.positionInLyrics(position));
            boolean activeChanged = active != adapter.getActiveIndex();
            if (activeChanged) {
                adapter.setActiveIndex(active);
            }
            // With no active line, an animated snap goes to the first line, while a tick-driven
            // snap does nothing.
            int target = active >= 0 ? active : (animated && !lines.isEmpty() ? 0 : -1);
            // The list scrolls only when it is not being browsed, and only if the line changed or
            // an animated snap was asked for.
            if (target >= 0 && !browsing && (activeChanged || animated)) {
                scrollToCentered(target);
            }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        /** Places the current line immediately, without a scroll animation. */
        void snapToCurrentImmediately() {
            // A ticker whose video is no longer playing stops instead of showing another track's
            // position.
            try {
                if (!trackStillMatches()) {
                    stop();
                    return;
                }
                browsing = false;
                showReturnButton(false);
                list.stopScroll();

                long position = activity.mBound && activity.mController != null
                        ? activity.mController.getCurrentPosition()
                        : 0L;
                int active = LrcParser.findActiveIndex(
                        lines, timing.positionInLyrics(position));
                if (active != adapter.getActiveIndex()) {
                    adapter.setActiveIndex(active);
                }
                int target = active >= 0 ? active
                        : (!lines.isEmpty() ? 0 : -1);
                if (target < 0) {
                    return;
                }
                // Before the first layout the list has no height. The snap then waits for one
                // pre-draw and retries if the ticker is still running and not being browsed.
                if (list.getHeight() <= 0) {
                    if (pendingSnap == null) {
                        pendingSnap = OneShotPreDrawListener.add(list, () -> {
                            pendingSnap = null;
                            if (running && !browsing) {
                                snapToCurrentImmediately();
                            }
                        });
                    }
                } else {
                    scrollToCenteredImmediately(target);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        /**
         * Reports a mismatch only when a bound controller's current item has a non-null media id
         * that differs from this ticker's video. Any missing information counts as a match.
         */
        private boolean trackStillMatches() {
            try {
                if (videoId == null) return true;
                if (!activity.mBound || activity.mController == null) return true;
                MediaItem current = activity.mController.getCurrentMediaItem();
                if (current == null) return true;
                return current.mediaId == null || videoId.equals(current.mediaId);
            } catch (Exception ignored) {
                return true;
            }
        }

        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                try {
                    // Start or stop the return countdown when playback starts or pauses.
                    boolean playingNow = playbackRunning();
                    // Play and pause changes while browsing start or cancel the return countdown.
                    if (playingNow != tickWasPlaying) {
                        tickWasPlaying = playingNow;
                        if (browsing) {
                            if (playingNow) {
                                startReturnCountdown();
                            } else {
                                cancelReturnCountdown();
                            }
                        }
                    }
                    // During a scrub the tick keeps its schedule but leaves the list alone.
                    if (scrubPreviewing) {
                        handler.postDelayed(this, TICK_MS);
                        return;
                    }
                    if (!trackStillMatches()) {
                        try {
                            Diagnostics.i("Lyrics: ticker self-stop \u2014 videoId mismatch");
                        } catch (Exception ignored) {}
                        stop();
                        return;
                    }
                    long position = activity.mBound && activity.mController != null
                            ? activity.mController.getCurrentPosition()
                            : 0L;
                    int active = LrcParser.findActiveIndex(
                            lines, timing.positionInLyrics(position));
                    // Scrolls only when the active line changes, so a user browsing between lines
                    // is not pulled back on every tick.
                    if (active != adapter.getActiveIndex()) {
                        adapter.setActiveIndex(active);
                        if (active >= 0 && !browsing) {
                            scrollToCentered(active);
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                if (running) handler.postDelayed(this, TICK_MS);
            }
        };

        /** Paints the inactivity countdown and reposts itself until it runs out. */
        private final Runnable returnCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (!running || !browsing || returnCountdownEndMs == 0L
                        || !trackStillMatches()) {
                    cancelReturnCountdown();
                    return;
                }
                // Progress is the elapsed share of the 5 s delay. For example, 2000 ms remaining
                // gives 1 - 2000 / 5000 = 0.6.
                long remaining = returnCountdownEndMs - SystemClock.elapsedRealtime();
                float progress = 1f - Math.max(0L, remaining) / (float) RETURN_DELAY_MS;
                ReturnCountdownDrawable painter = returnCountdownBackground;
                if (painter != null) painter.setProgress(progress);
                // When time runs out, the list returns to the current line and browsing ends.
                if (remaining <= 0L) {
                    returnCountdownEndMs = 0L;
                    Diagnostics.d("Lyrics: returning to current line after browse timeout");
                    list.stopScroll();
                    snapToCurrent();
                    return;
                }
                // Repaints every 50 ms, or sooner when less remains. For example, with 30 ms left
                // the next run comes in 30 ms.
                handler.postDelayed(this, Math.min(RETURN_FRAME_MS, remaining));
            }
        };

        /** Arms (or re-arms) the 5-second return countdown while playback runs. */
        private void startReturnCountdown() {
            // Runs only while browsing with a return button and playback running. A paused player
            // starts no countdown.
            if (!running || !browsing || returnButton == null || !playbackRunning()) {
                return;
            }
            // Any earlier countdown is replaced, so the deadline always counts a full 5 s from
            // now.
            handler.removeCallbacks(returnCountdownRunnable);
            returnCountdownEndMs = SystemClock.elapsedRealtime() + RETURN_DELAY_MS;
            if (returnCountdownBackground != null) {
                returnCountdownBackground.setProgress(0f);
            }
            handler.post(returnCountdownRunnable);
        }

        /** Stops the countdown and resets its ring. */
        private void cancelReturnCountdown() {
            handler.removeCallbacks(returnCountdownRunnable);
            returnCountdownEndMs = 0L;
            if (returnCountdownBackground != null) {
                returnCountdownBackground.setProgress(0f);
            }
        }

        /**
         * Any controller failure counts as not playing.
         */
        private boolean playbackRunning() {
            try {
                return activity.mBound && activity.mController != null
                        && activity.mController.isPlaying();
            } catch (Exception e) {
                return false;
            }
        }


        /**
         * Shows the return button with a fade, or hides it at once. Hiding, or a stopped ticker,
         * also cancels the countdown.
         */
        private void showReturnButton(boolean animated) {
            if (returnButton == null) {
                returnButton = list.getRootView().findViewById(R.id.lyrics_return_button);
                if (returnButton == null) {
                    return;
                }
                TextView returnLabel = (TextView) returnButton;
                returnLabel.setText(StringResolver
                        .get(activity, R.string.lyrics_return_to_current_line));

                int primary = ThemeEngine.colorOrFallback(
                        ColorSlot.PRIMARY,
                        ContextCompat.getColor(activity, R.color.myPrimaryColor));
                int surface = ThemeEngine.colorOrFallback(
                        ColorSlot.SURFACE,
                        ContextCompat.getColor(activity, R.color.mySurfaceColor));
                // The background track colour is the primary colour blended 35% toward the surface
                // colour; the countdown fills with pure primary.
                int track = ColorUtils.blendARGB(primary, surface, 0.35f);
                returnCountdownBackground = new ReturnCountdownDrawable(track, primary);
                returnButton.setBackgroundTintList(null);
                returnButton.setBackground(returnCountdownBackground);

                ((TextView) returnButton).setTextColor(
                        ThemeEngine.colorOrFallback(
                                ColorSlot.ON_PRIMARY, 0xFFFFFFFF));
                returnButton.setOnClickListener(v -> {
                    Diagnostics.tap("Lyrics", "return-to-current-line");
                    if (running && trackStillMatches()) {
                        list.stopScroll();
                        snapToCurrent();
                    }
                });
            }
            // A button already visible is not faded in again.
            if (animated && running && returnButton.getVisibility() == View.VISIBLE) {
                return;
            }
            returnButton.animate().cancel();
            if (!animated || !running) {
                cancelReturnCountdown();
                returnButton.setVisibility(View.GONE);
                returnButton.setAlpha(1f);
                return;
            }
            if (returnButton.getVisibility() == View.VISIBLE) {
                return;
            }
            returnButton.setVisibility(View.VISIBLE);
            // With system animations turned off, the button appears at full opacity without a
            // fade.
            if (ValueAnimator.areAnimatorsEnabled()) {
                returnButton.setAlpha(0f);
                returnButton.animate().alpha(1f).setDuration(160L).start();
            } else {
                returnButton.setAlpha(1f);
            }
        }

        /**
         * Smooth-scrolls so the line's top lands at 2/5 of the list height. Before the first
         * layout it defers a snap to the next pre-draw.
         */
        private void scrollToCentered(int index) {
            try {
            LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
            if (lm == null) {
                return;
            }
            if (list.getHeight() <= 0) {
                if (pendingSnap == null) {
                    pendingSnap = OneShotPreDrawListener.add(list, () -> {
                        pendingSnap = null;
                        if (running && !browsing) {
                            snapToCurrent();
                        }
                    });
                }
                return;
            }
            LinearSmoothScroller scroller = new LinearSmoothScroller(activity) {
                @Override
                public int calculateDyToMakeVisible(View view, int snapPreference) {
                        int viewSize = view.getHeight();
                        int listSize = list.getHeight();
                        // Place the line at 2/5 of the list height.
                        int centeredOffset = (listSize - viewSize) * 2 / 5;
                        return centeredOffset - view.getTop();
                    }

                    @Override
                    protected float calculateSpeedPerPixel(
                        DisplayMetrics displayMetrics) {
                    // At 100 ms per inch on a 420 dpi screen, the speed is about 0.24 ms per
                    // pixel, so 1000 px takes about 240 ms.
                    return SCROLL_MS_PER_INCH / displayMetrics.densityDpi;
                }

                    @Override
                    protected int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }
            };
            scroller.setTargetPosition(index);
            lm.startSmoothScroll(scroller);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        /**
         * Jumps straight to the line. A line that is not laid out counts as height 0, and an
         * unmeasured list puts the line at the top.
         */
        private void scrollToCenteredImmediately(int index) {
            try {
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) list.getLayoutManager();
                if (layoutManager == null) return;
                if (list.getHeight() <= 0) {
                    layoutManager.scrollToPositionWithOffset(index, 0);
                    return;
                }
                View target = layoutManager.findViewByPosition(index);
                int targetHeight = target != null ? target.getHeight() : 0;
                int offset = Math.max(0, (list.getHeight() - targetHeight) * 2 / 5);
                layoutManager.scrollToPositionWithOffset(index, offset);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        /**
         * Highlights the line at the scrub position, shifted by the lyrics offset. During a drag
         * it also focuses the word, and it jumps the list when the line changes or when first
         * revealing.
         */
        private void showScrubPreview(long position,
                boolean allowReveal) {
            try {
                long lyricsPosition = timing.positionInLyrics(position);
                int active = LrcParser.findActiveIndex(
                        lines, lyricsPosition);
                boolean activeChanged = active != adapter.getActiveIndex();
                if (activeChanged) adapter.setActiveIndex(active);
                // Word focus starts only once the scrub has moved past the slop, so a tap on the
                // bar does not flash a word.
                if (scrubDragged) {
                    adapter.setScrubFocus(true, lyricsPosition, list);
                }
                int target = active >= 0 ? active : (!lines.isEmpty() ? 0 : -1);
                if (target < 0) {
                    return;
                }
                // While scrubbing, the line is placed without a scroll animation.
                if (activeChanged || allowReveal) {
                    scrollToCenteredImmediately(target);
                }
            } catch (Exception e) {
                if (!scrubFailureLogged) {
                    scrubFailureLogged = true;
                    Diagnostics.w("Lyrics: scrub preview failed: " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
                }
                Logger.printStackTrace(e);
            }
        }

        /**
         * Only size changes re-centre the list, for example on rotation or when the keyboard
         * appears. Pure moves are ignored.
         */
        private final View.OnLayoutChangeListener viewportListener =
                (view, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (right - left != oldRight - oldLeft
                            || bottom - top != oldBottom - oldTop) {
                        scheduleViewportSnap();
                    }
                };

        /**
         * Requests one re-centre after the next layout. It is deferred during a scrub, and skipped
         * while browsing, while stopped, or when a snap is already pending.
         */
        private void scheduleViewportSnap() {
            if (scrubPreviewing) {
                snapDeferred = true;
                return;
            }
            if (!running || pendingSnap != null || browsing) {
                return;
            }
            pendingSnap = OneShotPreDrawListener.add(list, () -> {
                pendingSnap = null;
                if (running && !browsing) {
                    snapToCurrent();
                }
            });
        }

        /**
         * Dragging enters browsing: the return button fades in and the countdown pauses. When
         * scrolling comes to rest, the countdown starts.
         */
        private final RecyclerView.OnScrollListener dragListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                    // Only a user drag detaches the list from the playhead.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        browsing = true;
                    showReturnButton(true);
                    // Dragging pauses the return countdown.
                    cancelReturnCountdown();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && browsing) {
                    startReturnCountdown();
                    }
                }
            };

    }

    /**
     * Pill-shaped background whose fill grows from the start edge as the return countdown runs.
     */
    private static final class ReturnCountdownDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int baseColor;
        private final int progressColor;
        private float progress;
        private int alpha = 255;

        ReturnCountdownDrawable(int baseColor, int progressColor) {
            this.baseColor = baseColor;
            this.progressColor = progressColor;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // The radius is half of the smaller side, which makes a pill. For example, a 300 by 48
            // px button gets a 24 px radius.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            paint.setColor(baseColor);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, paint);
            // At zero progress only the base pill is drawn.
            if (progress <= 0f) return;

            int saveCount = canvas.save();
            float progressWidth = bounds.width() * progress;
            // In right-to-left layouts the fill grows from the right edge. For example, a progress
            // of 0.25 on a 300 px button fills 75 px from the start side.
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                canvas.clipRect(bounds.right - progressWidth, bounds.top, bounds.right, bounds.bottom);
            } else {
                canvas.clipRect(bounds.left, bounds.top, bounds.left + progressWidth, bounds.bottom);
            }
            paint.setColor(progressColor);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, paint);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Values are clamped to 0..1, and an unchanged value skips the redraw.
         */
        void setProgress(float value) {
            float clamped = Math.max(0f, Math.min(1f, value));
            if (progress == clamped) return;
            progress = clamped;
            invalidateSelf();
        }
    }

    /**
     * Shows one row per timed line and marks the active line through colour and opacity. Changes
     * of the active line rebind only the rows affected, through an emphasis payload.
     */
    private static final class LyricsLineAdapter extends RecyclerView.Adapter<LyricsLineAdapter.VH> {

        /** Payload for a partial rebind that only updates a line's emphasis. */
        private static final Object EMPHASIS = new Object();

        /**
         * Each row is a single TextView, which is the inflated item itself.
         */
        static final class VH extends RecyclerView.ViewHolder {
            final TextView text;

            VH(@NonNull TextView itemView) {
                super(itemView);
                this.text = itemView;
            }
        }

        private final MainActivity activity;
        private final String lyricsVideoId;
        private final List<LrcParser.TimedLine> lines;
        private final int activeColor;
        private final int inactiveColor;
        private final float focusRestAlpha;
        private final LyricsOffset timing;

        /**
         * Starts with no active line, so every row begins at the 0.82 opacity of lineAlpha.
         */
        private int activeIndex = RecyclerView.NO_POSITION;
        /** True while a seek is in progress: emphasis changes step faster. */
        private boolean seeking;
        /** True while a scrub focuses words within the active line. */
        private boolean scrubFocus;
        /** The lyrics time during a scrub; the word to focus is derived from this. */
        private long scrubLyricsMs;
        /**
         * Word timings of the active line during a scrub, cached by line index so the per-frame
         * scrub path doesn't reparse.
         */
        @Nullable
        private WordTimeline focusTiming;
        /**
         * Index whose word timings are cached in focusTiming, or -1 when none are.
         */
        private int focusTimingIndex = -1;

        LyricsLineAdapter(@NonNull MainActivity activity, @Nullable String lyricsVideoId,
                          @NonNull List<LrcParser.TimedLine> lines, int activeColor, int inactiveColor,
                          int restAlphaDisc, @NonNull LyricsOffset timing) {
            this.activity = activity;
            this.lyricsVideoId = lyricsVideoId;
            this.lines = lines;
            this.activeColor = activeColor;
            this.inactiveColor = inactiveColor;
            // The resting word opacity is derived from the active colour against the line
            // background, with 0.55 as the fallback.
            this.focusRestAlpha = LyricsView.restAlphaOn(activeColor, restAlphaDisc, 0.55f);
            this.timing = timing;
        }

        @Override
        @NonNull
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lyrics_line, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            LrcParser.TimedLine line = lines.get(position);
            // An empty line shows a note glyph, so an instrumental gap still has a visible,
            // tappable row. Word-time stamps are timing, not text: the row shows the line without
            // them, as the word timings index it.
            String shown = WordTimeline.of(line.text, line.timeMs, -1L).text;
            holder.text.setText(shown.isEmpty() ? "♪" : shown);
            bindEmphasis(holder, position, false);
            // Tapping a line seeks to its time adjusted by the offset, and starts playback if
            // paused. Nothing happens unless the player is on these lyrics and allows seeking.
            holder.itemView.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "seek-to-line", "ms=" + line.timeMs);
                try {
                    MediaController controller = activity.mController;
                    if (!isCurrentLyricsPlayer(controller)) return;
                    if (controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                        controller.seekTo(timing.seekPosition(line.timeMs, controller.getDuration()));
                        // The player is checked again after the seek before playing.
                        if (isCurrentLyricsPlayer(controller) && !controller.isPlaying()
                                && controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
                            controller.play();
                        }
                    }
                } catch (Exception e) {
                    Diagnostics.w("Lyrics: line seek failed: " + e);
                    Logger.printStackTrace(e);
                }
            });
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
            // Any payload means an emphasis-only change; no payload falls back to a full rebind
            // that sets the text again.
            if (!payloads.isEmpty()) {
                // Emphasis-only update: animate without a full rebind.
                bindEmphasis(holder, position, true);
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        /**
         * Sets line emphasis — colour and opacity — from a line's distance to the active one.
         * {@code animate} steps from the current state instead of snapping.
         */
        private void bindEmphasis(VH holder, int position, boolean animate) {
            // Active rows take the active colour and full opacity. The others take lineAlpha, so
            // the fade follows the distance from the active line.
            boolean active = position == activeIndex;
            // Views that aren't WordFocusTextView get no emphasis styling.
            if (holder.text instanceof WordFocusTextView lineView) {
                lineView.setEmphasis(active ? activeColor : inactiveColor,
                        lineAlpha(position, activeIndex), active ? 1f : 0f,
                        animate, seeking ? 50L : 200L);
            }
            bindWordFocus(holder, position);
        }

        /**
         * Applies word focus to this line's view: during a scrub, on the active line only, the word
         * under {@link #scrubLyricsMs}. Every other line is cleared, so no stale focus lingers.
         */
        private void bindWordFocus(VH holder, int position) {
            if (!(holder.text instanceof WordFocusTextView lineView)) return;
            // The word focus is cleared on every line that is not the active line during a scrub.
            WordTimeline hint = null;
            if (scrubFocus && position == activeIndex) {
                hint = wordsAt(position);
            }
            lineView.setFocusRestAlpha(focusRestAlpha);
            lineView.setWordFocus(hint, hint != null ? hint.activeWord(scrubLyricsMs) : -1);
        }

        /**
         * The word timings of the line at {@code position}, parsed once per line and reused on every
         * frame. Keyed by position; returns null for a position outside the list.
         */
        @Nullable
        private WordTimeline wordsAt(int position) {
            // Only one line's timings are cached, since a scrub focuses only the active line.
            if (position < 0 || position >= lines.size()) return null;
            if (focusTimingIndex != position) {
                LrcParser.TimedLine line = lines.get(position);
                // The last line has no following time and passes -1 as its end.
                long nextTimeMs = position + 1 < lines.size() ? lines.get(position + 1).timeMs : -1L;
                WordTimeline parsed = WordTimeline.of(line.text, line.timeMs, nextTimeMs);
                // Keep only timings that have words; their text is the one the row shows.
                focusTiming = parsed.wordCount() > 0 ? parsed : null;
                focusTimingIndex = position;
            }
            return focusTiming;
        }

        /**
         * True only when the activity is bound, this controller is the activity's connected
         * controller, no video track is playing, and the current item's media id equals the lyrics
         * video.
         */
        private boolean isCurrentLyricsPlayer(@Nullable MediaController controller) {
            return activity.mBound
                    && controller != null
                    && controller == activity.mController
                    && controller.isConnected()
                    && lyricsVideoId != null
                    && !lyricsVideoId.isEmpty()
                    && (activity.videoPlayerManager == null
                    || activity.videoPlayerManager.getCurrentTrack() == null)
                    && lyricsVideoId.equals(controller.getCurrentMediaItem() != null
                    ? controller.getCurrentMediaItem().mediaId : null);
        }

        /**
         * Opacity for the line at {@code position} given the {@code activeIdx} line. Lines after the
         * active one fall off as 0.85, 0.74, then 0.6; lines already sung sit at 0.46. With no
         * active line ({@code activeIdx} negative) every line gets 0.82.
         */
        static float lineAlpha(int position, int activeIdx) {
            if (activeIdx < 0) return 0.82f;                    // no active line
            if (position == activeIdx) return 1f;               // active
            if (position < activeIdx) return 0.46f;             // already sung
            if (position == activeIdx + 1) return 0.85f;        // the line to come
            if (position == activeIdx + 2) return 0.74f;
            return 0.6f;                                        // further out
        }

        /**
         * Turns word focus on or off at the given lyrics time, and updates only the active line.
         */
        void setScrubFocus(boolean on, long lyricsMs, RecyclerView recycler) {
            // Only does work while a scrub is (or was) in play, and only for the active line.
            if (!on && !scrubFocus) return;
            scrubFocus = on;
            scrubLyricsMs = lyricsMs;
            // With no active line there is nothing to focus; the flag and time are still stored.
            if (activeIndex < 0) return;
            // A visible row is updated directly, without a rebind.
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(activeIndex);
            if (holder instanceof VH lineHolder) {
                bindWordFocus(lineHolder, activeIndex);
            } else if (!on) {
                // The active line isn't on screen; clear its word focus through the payload path so
                // it isn't fully rebound.
                notifyItemChanged(activeIndex, EMPHASIS);
            }
        }

        /** While seeking, emphasis changes step faster ({@link #bindEmphasis}). */
        void setSeeking(boolean seeking) {
            this.seeking = seeking;
        }

        /** Index of the active line, or negative when there is none. */
        int getActiveIndex() {
            return activeIndex;
        }

        /**
         * One emphasis payload rebinds the lines from the lower of the old and new active index to
         * two past the higher one, instead of re-rendering every row; all rows when either index
         * is negative.
         */
        void setActiveIndex(int newIndex) {
            // The row range comes from lineAlpha, which changes up to two lines past the active
            // one. For example, moving from 3 to 5 in 10 lines gives lo = 3 and hi = min(9, 7) =
            // 7, so five rows get the payload.
            if (activeIndex == newIndex) return;
            int oldIndex = activeIndex;
            activeIndex = newIndex;
            // When either the old or the new index is negative, every row's opacity changes, so
            // all rows get the payload.
            if (oldIndex < 0 || newIndex < 0) {
                notifyItemRangeChanged(0, lines.size(), EMPHASIS);
                return;
            }
            int lo = Math.min(oldIndex, newIndex);
            int hi = Math.min(lines.size() - 1, Math.max(oldIndex, newIndex) + 2);
            if (lo <= hi) notifyItemRangeChanged(lo, hi - lo + 1, EMPHASIS);
        }

        @Override
        public void onViewRecycled(@NonNull VH holder) {
            // A recycled row drops its animation and word focus, so a reused view does not show
            // another line's state.
            if (holder.text instanceof WordFocusTextView lineView) {
                lineView.finishEmphasis();
                lineView.setWordFocus(null, -1);
            }
            super.onViewRecycled(holder);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull VH holder) {
            // Finish an in-flight emphasis animation so nothing keeps animating off-screen.
            if (holder.text instanceof WordFocusTextView lineView) {
                lineView.finishEmphasis();
            }
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemCount() {
            // One row per timed line, including empty lines shown as a note.
            return lines.size();
        }
    }
}
