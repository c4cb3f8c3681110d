package com.zenrorio.lfm;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.google.android.material.slider.Slider;

/**
 * Controls lyrics fetching.
 *
 * <p>Fetch work is handled by {@link LyricsFetcher}; this class decides when to
 * start or cancel it and owns the request generation used to drop stale results.
 */
final class LyricsController {

    private String automaticArtist;
    private String automaticAvailableVideoId;
    private long automaticDurationMs;
    private boolean automaticRawTerms;
    private String automaticRequestVideoId;
    private Runnable automaticRestore;
    private String automaticTrack;
    private Runnable contentRestore;
    private View contentView;
    private String correctionVideoId;
    private String ctxArtist;
    private long ctxDurationMs;
    private String ctxTrack;
    private String ctxVideoId;
    private LyricsFetcher currentFetcher;
    private String currentFetcherVideoId;
    private String followPendingVideoId;
    private String playerRequestVideoId;
    private String playerReturnVideoId;
    private final MainActivity activity;

    /** The manual search dialog currently showing, if any. */
    private AlertDialog searchDialog;

    /** Video id of the fetch the loading overlay is shown for. */
    private String pendingVideoId;

    /**
     * Video id whose fetch the latest user cancel stopped.
     */
    private String lastCancelledVideoId;

    /** Video id of the lyrics content currently open. */
    private String contentVideoId;


    /**
     * Current cancellation token for lyrics work.
     * Incrementing this rejects results of work started before the
     * increment.
     */
    private long requestGeneration;

    /**
     * Shows the dialog in which the user enters artist and title for a manual
     * lyrics search of the given video.
     */
    private void showManualSearchDialog(@Nullable final String videoId,
                                                @Nullable String defArtist,
                                                @Nullable String defTitle, final long durationMs) {
        try {
            // A null or empty id returns before any dialog state changes, and the player return is
            // left as it was.
            if (videoId == null || videoId.isEmpty()) return;

            // At most one search dialog is tracked at a time.
            dismissSearchDialog();

            View dialogView = LayoutInflater.from(activity)
                    .inflate(R.layout.heizlersurveysspokenyavadvipaalong, null);
            ThemeTint.tintViewTree(dialogView);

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

            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .create();
            // The window can be null, so its styling is skipped then and the dialog still shows.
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
            // A non-positive duration becomes 0, so -1 is passed on as 0.
            final long dialogStartedMs = durationMs > 0 ? durationMs : 0;
            confirm.setOnClickListener(v -> {
                Diagnostics.tap("Lyrics", "manual-search/go");
                try {
                    final String newArtist = artistInput.getText() != null
                            ? artistInput.getText().toString().trim() : "";
                    final String newTitle = titleInput.getText() != null
                            ? titleInput.getText().toString().trim() : "";
                    if (newTitle.isEmpty()) {
                        titleInput.setError(StringResolver.get(activity, R.string.SukmasariAuthorWikivoyageLandmassWillem));
                        return;
                    }
                    // Set before dismiss(), because dismissing runs the dismiss listener, which
                    // would otherwise treat the dialog as abandoned and clear the player return.
                    confirmed[0] = true;
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    // A blank artist is passed as null; the title is always non-empty because of
                    // the check above.
                    startManualFetch(videoId, newArtist.isEmpty() ? null : newArtist,
                            newTitle, dialogStartedMs);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            });
            // The keyboard's search action confirms the dialog.
            titleInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Goes through the confirm listener, so the empty-title check also applies to
                    // the keyboard action.
                    confirm.performClick();
                    return true;
                }
                return false;
            });

            dialog.setOnDismissListener(d -> {
                // Only the dialog still recorded in searchDialog may clear it and the player
                // return, so a stale dialog's late dismiss cannot affect a newer one.
                if (searchDialog == d) {
                    searchDialog = null;
                    // Dismissed without confirming: no fetch follows.
                    if (!confirmed[0]) clearPlayerReturnIfNoContent();
                }
            });

            WindowGuard.safeShow(dialog);
            // If the dialog could not be shown, no dismiss or fetch follows, so the return target
            // is cleared here and searchDialog is left unset.
            if (!dialog.isShowing()) {
                clearPlayerReturnIfNoContent();
                return;
            }
            searchDialog = dialog;

            // Focus the title field with the cursor at the end of its text.
            try {
                titleInput.requestFocus();
                if (titleInput.getText() != null) {
                    titleInput.setSelection(titleInput.getText().length());
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            // Any failure while building the dialog means no fetch follows, so the player return
            // is cleared as on a plain dismiss.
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
        // Nothing starts while usage is limited, and no state is changed.
        if (LimitedModeGate.isLimited()) return;
        // The content changed or was closed since automatic subtitles became available.
        if (!isContentOpen()
                || contentView == null
                || followVideoId == null
                || !followVideoId.equals(contentVideoId)
                || !followVideoId.equals(automaticAvailableVideoId)) {
            return;
        }
        // Copied into locals before beginRequest() and restoreCorrectionContent() run, so the
        // fetch uses the values that were current when this request started.
        final String artist = automaticArtist;
        final String title = automaticTrack;
        final long durationMs = automaticDurationMs;
        final boolean personalRejection = automaticRawTerms;
        final Runnable restore = contentRestore;
        final long generation = beginRequest();

        restoreCorrectionContent();
        // Set after restoreCorrectionContent(), so the restore runnable and id describe this
        // request and not the correction being closed.
        automaticRestore = restore;
        automaticRequestVideoId = followVideoId;
        try {
            showFollowLoading(followVideoId, artist, title, true);

            // Give up if another request started or the content changed meanwhile.
            if (generation != requestGeneration
                    || !isContentOpen()
                    || !followVideoId.equals(contentVideoId)
                    || !followVideoId.equals(automaticRequestVideoId)) {
                return;
            }

            contentView.findViewById(R.id.unlikeyavadieng).setVisibility(View.GONE);

            currentFetcher = createFetcher(artist, title, followVideoId, durationMs,
                    null, personalRejection);
            currentFetcher.allowAutomaticSubtitles();
            // Set together with currentFetcher and cleared together with it, so the id always
            // names the video of the running fetch.
            currentFetcherVideoId = followVideoId;
            currentFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Diagnostics.w("Lyrics: automatic subtitles failed to start: " + e.getMessage());
            Logger.printStackTrace(e);
            if (currentFetcher != null) currentFetcher.cancelWork();
            currentFetcher = null;
            currentFetcherVideoId = null;
            // The automatic request ends as a miss when it could not be started.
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
            // The returned generation is not kept; the call only invalidates earlier work.
            beginRequest();

            String qArtist = artist;
            String qTitle = title;
            long qDurationMs;
            // Playback context is used only when it belongs to this video; blank context fields
            // keep the given artist or title, and another video gets duration 0.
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
            // The manual flag goes to createFetcher in the same slot that carries the raw-terms
            // flag for automatic subtitles.
            final boolean manual = mem != null && mem.manual;
            if (manual) {
                qArtist = mem.queryArtist;
                qTitle = mem.queryTitle;
            }
            // Set before the fetch starts so that restoreCorrectionContent() can undo the
            // correction if starting fails.
            correctionVideoId = videoId;
            currentFetcher = createFetcher(qArtist, qTitle, videoId, qDurationMs,
                    "cache", manual);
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
            // On failure the previous content is restored and the user is told by a toast.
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
                Diagnostics.i("Lyrics: manual search id=" + videoId + " dur=" + durationMs);
            } catch (Exception e) {
                Diagnostics.i("Lyrics: manual search");
            }

            // Capture the state before beginRequest() and restoreCorrectionContent() change it.
            final boolean automaticWasOpen = automaticRequestVideoId != null;
            // A follow request counts only when it is for this same video.
            final boolean followWasOpen = followPendingVideoId != null
                    && videoId.equals(followPendingVideoId);
            final Runnable restoreAutomatic = automaticRestore;
            beginRequest();
            restoreCorrectionContent();

            // An open automatic request is closed by running its restore, or by showing a miss if
            // it has none; both happen only while content is open.
            if (automaticWasOpen && isContentOpen()) {
                if (restoreAutomatic != null) {
                    restoreAutomatic.run();
                } else {
                    showFollowMiss();
                }
            } else if (followWasOpen && isContentOpen()) {
                showFollowMiss();
            }

            // Set before showLoading(); cancelFromPlayer() reads it to record which video the user
            // cancelled.
            pendingVideoId = videoId;
            showLoading();

            currentFetcher = createFetcher(artist, title, videoId, durationMs, "cache", true);
            currentFetcherVideoId = videoId;

            currentFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // On failure no loading stays visible and the player return is cleared, since no fetch
            // follows.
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
        // The chip background and ripple fall back to the surface color, which itself falls back
        // to the app surface resource.
        final int surface = ThemeTint.colorOrFallback(
                ThemeKeys.SURFACE,
                ContextCompat.getColor(activity, R.color.mySurfaceColor));
        final int chipBg = ThemeTint.colorOrFallback(
                ThemeKeys.CHIP_PRESET_BG, surface);
        final int chipFg = ThemeTint.colorOrFallback(
                ThemeKeys.CHIP_PRESET_FG,
                ContextCompat.getColor(activity, R.color.myTextPrimaryColor));
        final int chipRipple = ThemeTint.colorOrFallback(
                ThemeKeys.CHIP_PRESET_RIPPLE, surface);

        Slider delay = toolbar.findViewById(R.id.especiallyingiccowordhighgramedia);
        delay.setThumbTintList(ColorStateList.valueOf(chipFg));
        delay.setTrackActiveTintList(ColorStateList.valueOf(chipFg));
        delay.setTrackInactiveTintList(ColorStateList.valueOf(chipBg));
        delay.setHaloTintList(ColorStateList.valueOf(chipRipple));
        delay.setTickVisible(false);
        ((TextView) toolbar.findViewById(R.id.countryrivalassociated)).setTextColor(chipFg);
        ((TextView) toolbar.findViewById(R.id.temperaturetahunpertama)).setTextColor(chipFg);
        ((TextView) toolbar.findViewById(R.id.hfloresiensisstamfordvincentresearch)).setTextColor(chipFg);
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
        // Advanced here before anything else, so a result that the cancelled fetcher still
        // delivers is dropped even if cancelWork() does not stop it in time.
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
            // Recorded only while a loading overlay was pending; a cancel with nothing pending
            // keeps the previous value.
            if (pendingVideoId != null) lastCancelledVideoId = pendingVideoId;
            pendingVideoId = null;
            PlayerSheetManager playerSheetManager = activity.playerSheetManager;
            // The player sheet may not exist yet, so only a present one is updated.
            if (playerSheetManager != null) playerSheetManager.setLyricsLoading(false);
            dismissLoading();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

}
