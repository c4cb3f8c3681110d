package com.zenrorio.lfm;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Owns the in-app lyrics dialog: gesture dismissal, loading/correction UI,
 * timing controls, morph transition, ticker and adapter lifecycle.
 */
final class LyricsDialogController {
    private final MainActivity activity;

    private LoadingIndicatorView contentLoading;
    private View contentView;

    private Dialog contentDialog;

    private DialogViewport contentViewport;
    private DragDismissLayout contentDrag;
    private LyricsMorph contentMorph;

    private LyricsPlayerControls contentControls;
    private LyricsTimingControls contentTiming;
    private ContentTransition contentMotion;

    private String ctxVideoId, ctxTrack, ctxArtist;
    private long ctxDurationMs;
    private String observedTrackId;
    private String playerRequestVideoId;

    private String contentVideoId;
    private Runnable contentRestore;

    private boolean contentClosing;
    private boolean rebindingContent;

    private String correctionVideoId;

    private String correctionSource;

    private String correctionArtist;

    private String correctionTrack;

    private boolean correctionCycleRestarted;

    private Runnable correctionRestore;

    private SyncedLyricsTicker activeTicker;

    /**
     * This shows the lyrics dialog, or rebinds it in place when one is already open. A swap reuses
     * the view, drag container, viewport and dialog, and tears down only timing, ticker, morph,
     * player binding and correction state. A fresh show first dismisses any existing content and
     * inflates a new view.
     */
    private void displayDialog(String videoId, String plain, String synced,
                               String track, String artist, String source) {
        DialogViewport startedViewport = null;
        try {
            // A request that arrives while a dialog is still closing is dropped, so it cannot
            // revive or replace a dialog that is being dismissed.
            if (contentClosing && contentDialog != null) return;
            // An already open dialog is rebound in place instead of being replaced.
            boolean isSwap = isContentOpen() && contentView != null;

            if (contentMotion != null) {
                // A running content transition is finished before the loading indicator's
                // visibility is sampled, so loadingVisual sees settled views.
                contentMotion.finish();
            }

            boolean loadingVisual = isSwap
                    && contentLoading != null
                    && contentLoading.getVisibility() == View.VISIBLE;

            if (isSwap) {
                if (contentDrag != null) contentDrag.finish();
                // Finishing the drag can close the dialog, so openness is checked again. If it
                // closed, the method stops here rather than rebinding views that belong to a
                // dismissed dialog.
                if (!isContentOpen()) return;
                if (contentMorph != null) contentMorph.release();
                // Releasing the morph can also close the dialog, so the same check is repeated
                // before the rest of the teardown.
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
                    contentControls.setPlayer(null);
                }
                clearCorrectionState();
            } else {
                dismissContentForReplacement();
            }

            // This flag stays true only for the duration of the rebind. The finally block clears
            // it on early returns and exceptions too.
            rebindingContent = true;

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = isSwap ? contentView
                    : inflater.inflate(R.layout.relatedgooddecoratedrussiasbraginsky, null);
            contentView = dialogView;

            View card = dialogView.findViewById(R.id.poaceaetogetherjapanesecolonies);
            if (card != null) card.setClipToOutline(true);
            if (contentMotion == null) {
                contentMotion = new ContentTransition();
            }

            contentLoading = dialogView.findViewById(R.id.sultanateseditamountwalessantrisurveys);
            contentLoading.setSeedColor(ThemeColors.colorOrFallback(
                    ThemeColorRole.LYRICS_ACTIVE,
                    ContextCompat.getColor(activity, R.color.myPrimaryColor)));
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
            ThemeColors.tintViewTree(dialogView);

            String displayTrack = "";
            if (track != null && !track.trim().isEmpty()) {
                displayTrack = track.trim();
            }
            String displayArtist = "";
            if (artist != null && !artist.trim().isEmpty()) {
                displayArtist = artist.trim();
            }
            // videoId must be non-null; a null throws here and is handled by the outer catch.
            // Names are resolved in this order: the arguments, then the stored context when it is
            // for the same video, then the current track. Every source is trimmed.
            boolean sameContext = videoId.equals(ctxVideoId);
            if (sameContext) {
                if (displayTrack.isEmpty() && ctxTrack != null) {
                    displayTrack = ctxTrack.trim();
                }
                if (displayArtist.isEmpty() && ctxArtist != null) {
                    displayArtist = ctxArtist.trim();
                }
            }
            TrackInfo currentTrack = null;
            // A failure reading the current track only loses this fallback and does not abort the
            // dialog.
            try {
                currentTrack = activity.getCurrentTrack();
            } catch (Exception ignored) {
            }
            // The track title falls back from song to title. The artist falls back from artist to
            // desc.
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
            // An empty title shows a localized placeholder. An empty artist hides the artist row
            // entirely.
            String titleText = displayTrack.isEmpty()
                    ? StringResolver.get(activity, R.string.PrinceEnvironmenteditSchwabeNorthern)
                    : displayTrack;
            titleView.setText(titleText);

            TextView artistView = dialogView.findViewById(R.id.geriatricslivesdominanttemplesbarong);
            artistView.setVisibility(displayArtist.isEmpty() ? View.GONE : View.VISIBLE);
            artistView.setText(displayArtist);

            TextView warning = dialogView.findViewById(R.id.biodiversitywhichkey);
            if (warning != null) {
                // Only the "yt-asr" source shows the warning. Otherwise the view becomes INVISIBLE
                // rather than GONE, so it keeps its space in the layout.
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
                        // This copies the plain text passed in, even when the synced list is the
                        // visible body.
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
            // The adapter is detached first, so on a swap the previous content's adapter is never
            // left bound.
            syncedList.setAdapter(null);
            tv.setText(plain);
            scroll.scrollTo(0, 0);

            List<SyncedLyricsParser.TimedLine> timedLines = synced != null
                    ? SyncedLyricsParser.parse(synced)
                    : null;
            // Synced mode needs synced text that parses to at least one line. Otherwise the plain
            // view is used and no stored offset is loaded, so the offset stays 0.
            boolean hasSynced = timedLines != null && !timedLines.isEmpty();
            long globalOffsetMs = hasSynced
                    ? LyricsOffsetStore.load(activity, videoId, synced)
                    : 0L;
            OffsetProgressClock correctedProgress = new OffsetProgressClock(globalOffsetMs);

            LyricsLineAdapter adapter = null;
            SyncedLyricsTicker[] tickerHolder = {null};
            // Follow defaults to on for synced lyrics. A memory-cache entry with an explicit
            // follow value overrides it.
            boolean followEnabled = hasSynced;
            if (hasSynced) {
                LyricsMemoryCache.Entry memEntry =
                        LyricsMemoryCache.getMem(videoId);
                if (memEntry != null && memEntry.follow != null) {
                    followEnabled = memEntry.follow;
                }
            }
            int activeTextColor = ThemeColors.colorOrFallback(
                    ThemeColorRole.LYRICS_ACTIVE,
                    ContextCompat.getColor(activity, R.color.myPrimaryColor));
            int normalTextColor = ContextCompat.getColor(activity, R.color.myLyricsTextColor);
            int lineBackgroundColor = ThemeColors.colorOrFallback(
                    ThemeColorRole.SURFACE,
                    ContextCompat.getColor(activity, R.color.mySurfaceColor));

            ImageView syncBtn = dialogView.findViewById(R.id.agriculturalestablishedusedinchdlitem);
            if (syncBtn != null) {
                syncBtn.setContentDescription(StringResolver.get(activity, R.string.NoneNotableKingfisherHawaikiSerayu));
            }

            if (hasSynced) {
                syncedList.setLayoutManager(new LinearLayoutManager(activity));
                syncedList.setItemAnimator(null);
                adapter = new LyricsLineAdapter(activity, videoId, timedLines,
                        activeTextColor, normalTextColor, lineBackgroundColor, correctedProgress);
                syncedList.setAdapter(adapter);
                tickerHolder[0] = new SyncedLyricsTicker(activity, videoId, syncedList, adapter,
                        timedLines, correctedProgress);
            }

            LyricsTimingControls timing = hasSynced
                    ? new LyricsTimingControls(videoId, synced, dialogView,
                    correctedProgress, adapter, tickerHolder[0],
                    followEnabled && hasSynced)
                    : null;
            contentTiming = timing;

            if (hasSynced) {
                scroll.setVisibility(View.GONE);
                syncedList.setVisibility(View.VISIBLE);
                if (syncBtn != null) syncBtn.setVisibility(View.VISIBLE);
            } else {
                scroll.setVisibility(View.VISIBLE);
                syncedList.setVisibility(View.GONE);
                if (syncBtn != null) syncBtn.setVisibility(View.GONE);
                tv.setText(plain);
                tv.setOnLongClickListener(v -> {
                    try {
                        ClipboardManager cm2 = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm2.setPrimaryClip(ClipData.newPlainText("lyrics", tv.getText()));
                        Toast.makeText(activity,
                                StringResolver.get(activity, R.string.BritishBioPortcitiesMinisterAbove), Toast.LENGTH_SHORT).show();
                        Diagnostics.d("Lyrics: copied to clipboard");
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                    return true;
                });
            }

            // One-element arrays and final copies let the listeners below capture values that
            // lambdas require to be effectively final.
            final SyncedLyricsTicker[] handlerTickerHolder = tickerHolder;
            final String finalTrack = displayTrack;
            final String finalArtist = displayArtist;
            final View finalRoot = dialogView;
            final LyricsTimingControls finalTiming = timing;

            TextView wrongLyricsBtn = dialogView.findViewById(R.id.australianepidemicsremaininggiligentengkompas);
            if (wrongLyricsBtn != null) {
                wrongLyricsBtn.setText(StringResolver.get(activity, R.string.InformationBalletLaidLucasTalango));
                wrongLyricsBtn.setPaintFlags(wrongLyricsBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                wrongLyricsBtn.setTextColor(ThemeColors.colorOrFallback(
                        ThemeColorRole.CHIP_PRESET_FG,
                        ContextCompat.getColor(activity, R.color.myTextPrimaryColor)));

                wrongLyricsBtn.setOnClickListener(v -> {
                    Diagnostics.tap("Lyrics", "wrong-lyrics", "src=" + source);
                    // A non-null correctionVideoId means a correction is already in flight, so
                    // repeated taps do not start a second refetch.
                    if (correctionVideoId != null) return;
                    correctionSource = source;
                    correctionArtist = finalArtist;
                    correctionTrack = finalTrack;
                    correctionCycleRestarted = false;
                    // The restore step does nothing if the dialog has closed, or if
                    // contentControls no longer comes from this view. That stops a late correction
                    // result from re-enabling buttons on content that has since been rebound or
                    // replaced.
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
                        activeTicker = handlerTickerHolder[0];
                    };
                    // A failure while switching the UI to its loading state is only logged. The
                    // source is still rejected and the refetch still starts.
                    try {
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
                        // When no source is known, the rejection is recorded against "cache".
                        LyricsMemoryCache.rejectCurrent(videoId, source != null ? source : "cache");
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
                    showManualSearchDialog(videoId, finalArtist, finalTrack,
                            videoId.equals(ctxVideoId) ? ctxDurationMs : 0L);
                });
            }

            DragDismissLayout dragContainer = isSwap
                    ? contentDrag
                    : new DragDismissLayout(activity);
            contentDrag = dragContainer;
            // On a swap the existing drag container, card and viewport are reused. Only a fresh
            // dialog gets them built here.
            if (!isSwap) {
                FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // This converts 12 dp to pixels. For example, at density 3.0 it gives 36 px.
                int topMargin = Math.round(12f * activity.getResources().getDisplayMetrics().density);
                cardParams.setMargins(0, topMargin, 0, 0);
                dragContainer.addView(dialogView, cardParams);
                contentViewport = new DialogViewport(dragContainer, dialogView,
                        activity.findViewById(R.id.rolesultanatemarajomessagenotesedit));
            }
            DialogViewport finalViewport = contentViewport;
            startedViewport = finalViewport;

            final androidx.appcompat.app.AppCompatDialog finalDialog;
            if (isSwap) {
                finalDialog = (androidx.appcompat.app.AppCompatDialog) contentDialog;
            } else {
                finalDialog = new androidx.appcompat.app.AppCompatDialog(activity);
            }
            // The observed media id and the closing flag are reset only for a new dialog. A swap
            // keeps what the open dialog already recorded.
            if (!isSwap) {
                finalDialog.setContentView(dragContainer);
                finalDialog.setOwnerActivity(activity);
                observedTrackId = activity.getCurrentMediaId();
                contentClosing = false;
            }
            // The window has a transparent, undimmed background and no window animation. The
            // screen stays on while the dialog is open.
            if (finalDialog.getWindow() != null) {
                finalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                finalDialog.getWindow().setWindowAnimations(0);
                finalDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finalDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                finalDialog.getWindow().setDimAmount(0f);
            }
            LyricsPlayerControls ourControls =
                    finalRoot.findViewById(R.id.sunnigreaterhigher);
            final SyncedLyricsTicker finalTickerRef = handlerTickerHolder[0];
            // Scrub preview is wired only when a synced ticker exists. In plain mode the listener
            // is cleared.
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
            contentControls = ourControls;
            contentVideoId = videoId;
            refreshPlaybackControls();
            boolean resolvedSourceAvailable = canReturnToPlayer(videoId);
            // The morph runs only when the player can be returned to and this video is the one the
            // player itself requested. playerRequestVideoId is cleared below, so the request is
            // used once.
            boolean startMorph = resolvedSourceAvailable
                    && videoId.equals(playerRequestVideoId);
            LyricsMorph morph = resolvedSourceAvailable
                    ? (activity.playerSheetManager != null
                    ? activity.playerSheetManager.createLyricsMorph(finalDialog, finalRoot)
                    : null)
                    : null;
            contentMorph = morph;
            playerRequestVideoId = null;
            Runnable dismiss = this::closeContent;
            dragContainer.bind(finalRoot.findViewById(R.id.whatworldspatrickhidekibook), morph, dismiss);

            // The back callback is added only once per dialog. It reads contentMorph through a
            // supplier, so after a swap it uses whichever morph is current.
            if (!isSwap) {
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

            // Each bind installs its own dismiss listener and releases only what this bind
            // created: timing, morph, ticker and controls. Shared fields are cleared only while
            // contentDialog is still this dialog. contentControls and activeTicker are cleared
            // only while they still refer to this bind's objects.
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
                if (contentControls == ourControls) {
                    releaseContentMotion();
                }
                if (handlerTickerHolder[0] != null) handlerTickerHolder[0].stop();
                if (activeTicker == handlerTickerHolder[0]) {
                    activeTicker = null;
                }
                if (contentDialog == dialogInterface) {
                    beginRequest();
                    clearCorrectionState();
                    contentDialog = null;
                    observedTrackId = null;
                    contentClosing = false;
                    clearPlayerReturnIfNoContent();
                }
            });
            if (!isSwap) {
                WindowGuard.safeShow(finalDialog);
            }

            // If the dialog failed to show, resources are released and the method returns without
            // assigning contentDialog. No dismiss listener will run for a dialog that never
            // appeared. On a swap the dialog is already showing, so this only triggers for a fresh
            // dialog.
            if (!finalDialog.isShowing()) {
                finalViewport.release();
                releaseContentMotion();
                clearPlayerReturnIfNoContent();
                return;
            }
            try {
                // A sizing failure is logged and does not abort the bind.
                if (finalDialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = finalDialog.getWindow().getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    finalDialog.getWindow().setAttributes(lp);
                }
            } catch (Exception layoutEx) {
                Logger.printStackTrace(layoutEx);
            }

            contentDialog = finalDialog;

            // Restoration is possible only with non-empty plain text. It replays this call with
            // the same arguments.
            contentRestore = plain != null && !plain.isEmpty()
                    ? () -> displayDialog(videoId, plain, synced, track, artist, source)
                    : null;
            if (!isSwap) {
                // The morph starts only after layout, and only if this dialog and morph are still
                // current and no close has begun. A dismissal or rebind during layout therefore
                // cancels it.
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
            View visibleBody = hasSynced ? syncedList : scroll;
            // If the loading indicator was showing on a swap, the body is transitioned in from it.
            // Otherwise the indicator is hidden at once and its loading state is cleared.
            if (loadingVisual) {
                contentMotion.transition(contentLoading, visibleBody, true);
                contentLoading.pauseAnimation();
            } else {
                contentLoading.setVisibility(View.GONE);
                contentLoading.setLoading(false);
            }
            // The ticker becomes active only after the dialog is confirmed showing and timing has
            // been told it is shown.
            if (handlerTickerHolder[0] != null) {
                if (finalTiming != null) {
                    finalTiming.onShown();
                }
                activeTicker = handlerTickerHolder[0];
            }
        } catch (Exception e) {
            // startedViewport is set only once the viewport exists, so an earlier failure has
            // nothing to release here.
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


}
