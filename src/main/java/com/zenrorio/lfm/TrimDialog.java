/*
 * Shows a dialog where the user picks a start and end on a track's waveform, previews that range
 * with a private ExoPlayer, and saves it by trimming into a cache file and writing it over the
 * original. While the dialog is open, the app's service playback is paused and the equalizer
 * follows the preview's audio session. On cleanup, both are handed back only if nothing else has
 * acted on the service playback in the meantime. The shared fields trimStartUs and trimEndUs carry
 * the chosen range from the waveform listeners to preview and save. The dismissed and cleanedUp
 * flags stop late callbacks, and a static generation counter lets only the newest dialog restore
 * audio.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each call to show creates one instance, and its state lives until cleanup. isPlaying, isSaving
 * and dismissed are volatile because the trimmer's success callback reads dismissed directly on
 * the background trim thread, not through the main handler.
 */
public class TrimDialog {

    /**
     * Added to the service controller in captureAudioOwner and removed in releaseAudioOwner. Until
     * then it turns any outside change to the service playback into audioOwnerLost.
     */
    private Player.Listener audioOwnerListener;
    /**
     * Once true, restoreAudioOwner skips the session query and never resumes playback. It only
     * moves the EQ back if the EQ is still on the released preview session.
     */
    private boolean audioOwnerLost;
    /**
     * Stays null when capture was skipped (wrong context, finishing activity, disconnected
     * controller or active video), which sends restoreAudioOwner down its short path.
     */
    private MediaController audioController;
    private Runnable audioRestoreTimeout;
    /**
     * Holds the activity weakly so the dialog does not keep it alive. It starts empty, so get()
     * returns null whenever the context was not a MainActivity.
     */
    private WeakReference<MainActivity> audioHost = new WeakReference<>(null);
    private MediaItem originalAudioItem;
    private int originalAudioIndex;
    /**
     * stillOwnsAudio requires PlaylistManager.currentPlayRequestGen() to equal this value. It is
     * advanced by one together with the dialog's own pause call.
     */
    private long expectedPlayRequestGen;
    /**
     * -1 means unknown. EQ recovery and restore act only on ids above zero.
     */
    private int previewEqSessionId = -1;
    private int originalEqSessionId = -1;
    /**
     * Makes cleanup run once, although the dismiss listener, the lifecycle observer and both error
     * paths in showInternal can each call it.
     */
    private boolean cleanedUp;
    /**
     * Copied from the static counter when this dialog opens and compared against it later. If
     * dialog A gets 1 and a newer dialog B gets 2, A's later callbacks see 1 != 2 and leave the EQ
     * and service playback alone.
     */
    private long previewGeneration;
    private static long latestPreviewGeneration;


    /**
     * Remembers the service playback that is active when the dialog opens and pauses it
     * while the preview plays. Any change to that playback marks the ownership as lost.
     */
    private void captureAudioOwner(Context ctx) {
        // Only MainActivity is read for a service controller, so other contexts open the dialog
        // without touching service audio.
        if (!(ctx instanceof MainActivity)) {
            return;
        }
        MainActivity activity = (MainActivity) ctx;
        audioHost = new WeakReference<>(activity);
        MediaController controller = activity.mController;
        // A closing host is still remembered in audioHost, but nothing is captured or paused for
        // it.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // When a video track is active, the service audio is left alone, because it is not the
        // playback this dialog would pause and later resume.
        if (controller != null && controller.isConnected() && !hasActiveVideo(activity)) {
            audioController = controller;
            originalAudioItem = controller.getCurrentMediaItem();
            originalAudioIndex = controller.getCurrentMediaItemIndex();
            expectedPlayRequestGen = PlaylistManager.currentPlayRequestGen();
            // Each of these events means the service playback moved on without this dialog: a new
            // item, a playlist change, a play request, or play/pause no longer being allowed.
            audioOwnerListener = new Player.Listener() {
                @Override
                public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                    audioOwnerLost = true;
                }

                @Override
                public void onAvailableCommandsChanged(Player.Commands availableCommands) {
                    if (!availableCommands.contains(Player.COMMAND_PLAY_PAUSE)) {
                        audioOwnerLost = true;
                    }
                }

                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                    if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                        audioOwnerLost = true;
                    }
                }

                // This also fires when anyone else starts playback while the preview is open, so
                // cleanup will not resume what is already playing.
                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    if (playWhenReady) {
                        audioOwnerLost = true;
                    }
                }
            };
            controller.addListener(audioOwnerListener);
            // Registered so onVideoStateChanged can mark the audio as lost. releaseAudioOwner
            // unregisters it.
            EventBus.getDefault().register(this);
            // The service is paused, and wasServicePlaying set, only when it is actually playing
            // and pause is permitted. Otherwise cleanup has nothing to resume.
            if (controller.isPlaying() && controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
                wasServicePlaying = true;
                expectedPlayRequestGen++;
                controller.pause();
            }
        }
    }

    AlertDialog dialog;

    private ExoPlayer exoPlayer;
    private volatile boolean isPlaying;
    /**
     * Set only by onWaveformReady. Until then it stays 0, so startPreview and seeks return early
     * and the labels read 0:00.00.
     */
    private long totalDurationMs;
    /**
     * Cleared by releaseAudioOwner and by a successful save, so the resume in restoreAudioOwner
     * runs at most once.
     */
    boolean wasServicePlaying;
    /**
     * While true, Cancel and Save clicks are ignored and the dialog cannot be cancelled.
     */
    volatile boolean isSaving;
    /**
     * Set before cleanup runs. Posted UI updates and the trim callbacks check it and drop their
     * work once the dialog is gone.
     */
    volatile boolean dismissed;

    /**
     * Held in microseconds, but always derived as milliseconds times 1000, so dividing by 1000
     * gives whole milliseconds back.
     */
    private long trimStartUs;
    private long trimEndUs;
    private Runnable playRunnable;
    /**
     * Runs on the main looper. It drives the 50 ms playhead updater, the restore and scan
     * timeouts, and carries trimmer and future callbacks back to the UI thread.
     */
    final Handler playHandler = new Handler(Looper.getMainLooper());

    /**
     * Entry point. It opens a fresh dialog per call, returns without a dialog in limited mode, and
     * logs any exception instead of throwing it.
     */
    public static void show(Context ctx, LocalTrack track, int ignored) {
        // If reading track.videoId fails, a plain log line is tried instead. If logging fails too,
        // the dialog is not opened at all.
        try {
            Diagnostics.i("Trim: open id=" + track.videoId);
        } catch (Exception e) {
            try {
                Diagnostics.i("Trim: open");
            } catch (Exception e2) {
                Logger.printStackTrace(e2);
                return;
            }
        }
        try {
            if (LimitedModeGate.isLimited()) {
                return;
            }
            new TrimDialog().showInternal(ctx, track, ignored);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private LifecycleOwner hostLifecycleOwner;
    private DefaultLifecycleObserver hostDestroyObserver;


    /**
     * Builds the views, pauses service audio, creates the preview player, starts waveform
     * extraction, wires every listener and shows the dialog. Any exception is caught at the end,
     * which marks the dialog dismissed and runs cleanup so paused service audio is handed back.
     */
    private void showInternal(Context ctx, LocalTrack track, int ignored) {
        try {
            String path = track.getPath(ctx);
        // A null path means the track cannot be read. The user gets a toast and no dialog, and no
        // audio has been captured yet.
        if (path == null) {
            Diagnostics.w("Trim: path null, no access");
            Toast.makeText(ctx, StringResolver.get(ctx, R.string.KingfisherUntilJosephPatrickKong), Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent because the AlertDialog supplies its own container through
        // setView.
        View root = inflater.inflate(R.layout.againstdepartmentzaman, null);
        // Tint the inflated views with the app theme
        ThemeEngine.tintViewTree(root);

        TextView title = root.findViewById(R.id.remainsmanagementfoundimmigrants);
        TextView subtitle = root.findViewById(R.id.geriatricindicateshighestguideheling);
        WaveformView waveform = root.findViewById(R.id.coastlinewonderopolisbraginsky);
        // The waveform takes the theme's primary colour only when the theme is ready. Errors leave
        // the view's default colour.
        if (ThemeEngine.isReady()) {
            try {
                waveform.setSeedColor(ThemeEngine.get().getPalette()
                        .getColor(ColorSlot.PRIMARY));
            } catch (Exception e) {
            }
        }
        ProgressBar loading = root.findViewById(R.id.cupmaryonoclass);
        TextView startLabel = root.findViewById(R.id.againstendangeredremain);
        TextView endLabel = root.findViewById(R.id.suzeraintybetawisoutskirtschina);
        TextView durationLabel = root.findViewById(R.id.coloniesrepublicfinallyreachedgrine);
        PlayPauseButton btnPlay = root.findViewById(R.id.suitablededesrunning);

        // Stays disabled until the waveform arrives with a positive duration.
        btnPlay.setEnabled(false);
        Button btnCancel = root.findViewById(R.id.southwestpenetratingpesantren);
        Button btnSave = root.findViewById(R.id.sugarcanemacmillantruckssurrounding);
        ProgressBar saveProgress = root.findViewById(R.id.alliancesalmosteds);

        title.setText(StringResolver.get(ctx, R.string.YawaKurniawanIslamizationRamayana));
        subtitle.setText(track.title != null ? track.title : "");
        btnCancel.setText(StringResolver.get(ctx, R.string.PudjanggaHomeHarbourReligiousAustronesian));
        btnSave.setText(StringResolver.get(ctx, R.string.HumansWeeklyMinisterJakartaa));

        updatePreviewButton(btnPlay);

        // Feature tag and icon: gray tint, lighter in dark mode
        TextView featureTag = root.findViewById(R.id.structuringlucassingaporeexperiencesbrown);
        ImageView featureIcon = root.findViewById(R.id.javanaisgelmanworldatlascomsuperficial);
        featureTag.setText("BETA");
        // Masks the UI mode down to its night bits, giving a lighter gray (0xFFAAAAAA) in dark
        // mode and 0xFFBBBBBB otherwise.
        int uiNight = ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        int tagColor = (uiNight == android.content.res.Configuration.UI_MODE_NIGHT_YES)
                ? 0xFFAAAAAA : 0xFFBBBBBB;
        featureTag.setTextColor(tagColor);
        featureIcon.setColorFilter(tagColor);

        dialog = new AlertDialog.Builder(ctx)
                .setView(root)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
        }

        // The generation is taken before capture, so from here on any older open dialog fails its
        // generation checks and stops touching the EQ or service playback.
        previewGeneration = ++latestPreviewGeneration;
        try {
            captureAudioOwner(ctx);
            // The EQ's session at open is the fallback target when the EQ must be moved back
            // later.
            originalEqSessionId = EqualizerManager.getInstance().getCurrentSessionId();
        } catch (Exception e) {
            // If capture fails partway, ownership is marked lost so cleanup will not resume or
            // query the service.
            audioOwnerLost = true;
            Diagnostics.w("Trim: capture audio owner failed " + e.getMessage());
            Logger.printStackTrace(e);
        }

        // Setup ExoPlayer
        try {
            // A player private to this dialog, separate from the service. cleanup releases it.
            exoPlayer = new ExoPlayer.Builder(ctx).build();
            // The content URI is preferred. Without one, the readable path becomes a file URI.
            Uri mediaUri = track.uri != null ? track.uri : Uri.fromFile(new File(path));
            exoPlayer.setMediaItem(MediaItem.fromUri(mediaUri));
            exoPlayer.prepare();

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onAudioSessionIdChanged(int audioSessionId) {
                    try {
                        MainActivity activity = audioHost.get();
                        // Session ids are ignored once the dialog is closed, a newer dialog
                        // exists, ownership is lost or a video is active, so the EQ stays where it
                        // is.
                        if (dismissed || previewGeneration != latestPreviewGeneration || audioOwnerLost || hasActiveVideo(activity)) {
                            return;
                        }
                        // Only positive ids are used. Recording the id lets cleanup tell whether
                        // the EQ is still on the preview session.
                        if (audioSessionId > 0) {
                            previewEqSessionId = audioSessionId;
                            EqualizerManager.getInstance().attachToSession(audioSessionId);
                        }
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // ExoPlayer goes IDLE after a playback error and ENDED at the end of the
                    // media. Either way the updater stops and the button returns to play.
                    if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                        stopPreview(btnPlay, waveform);
                    }
                }
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        // Waveform segment count from screen width in pixels and density
        int segments;
        {
            // Example: 1080 px wide at density 3 gives 15 px per segment and 72 segments, which is
            // raised to 80. 1440 px at density 2 gives 144 segments, which is kept.
            android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // about 5dp per segment
            float segWidthPx = dm.density * 5f;
            segments = (int) (dm.widthPixels / segWidthPx);
            // Clamps the count to the range 80 to 300.
            segments = Math.max(80, Math.min(300, segments));
        }
        WaveformExtractor.extract(ctx, track.uri, path, segments,
                new WaveformExtractor.WaveformCallback() {
                    @Override
                    public void onWaveformReady(float[] wf, long durMs) {
                        // Extraction finishes asynchronously, so a result that arrives after
                        // dismissal must not touch released state.
                        if (dismissed) return;
                        // The whole track starts selected. A 180000 ms track gives trimEndUs =
                        // 180000000.
                        totalDurationMs = durMs;
                        trimStartUs = 0;
                        trimEndUs = durMs * 1000;

                        waveform.setWaveform(wf);
                        waveform.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        // Recomputes the labels and the trim range from fractions 0 and 1, which
                        // give the same values just set.
                        updateTimeLabels(startLabel, endLabel, durationLabel, 0, 1);
                        // A zero duration keeps the preview disabled, because startPreview would
                        // reject it anyway.
                        btnPlay.setEnabled(durMs > 0);
                    }

                    @Override
                    public void onError(String errMsg) {
                        if (dismissed) return;
                        try {
                            Diagnostics.d("Trim: waveform load failed: " + errMsg);
                        } catch (Exception equ) {
                            Diagnostics.d("Trim: waveform load failed");
                        }
                        loading.setVisibility(View.GONE);
                        btnPlay.setEnabled(false);
                        Toast.makeText(ctx, StringResolver.get(ctx, R.string.TekGeorgeFootholdTantu), Toast.LENGTH_SHORT).show();
                    }
                });

        waveform.setOnRangeChangedListener(new WaveformView.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(float startFrac, float endFrac) {
                // Keeps trimStartUs and trimEndUs current while a handle is dragged, so Save uses
                // exactly what the labels show.
                updateTimeLabels(startLabel, endLabel, durationLabel, startFrac, endFrac);
            }

            @Override
            public void onRangeChangeFinished(float startFrac, float endFrac, int activeHandle) {
                updateTimeLabels(startLabel, endLabel, durationLabel, startFrac, endFrac);
                if (exoPlayer == null) return;
                long startMs = trimStartUs / 1000;
                long endMs = trimEndUs / 1000;
                // After the end handle (activeHandle 2) is released, the player seeks to 3 s
                // before the end, but never before the start. With 10000–60000 ms it seeks to
                // 57000; with 10000–11500 it seeks to max(10000, 8500) = 10000.
                if (activeHandle == 2) {
                    exoPlayer.seekTo(Math.max(startMs, endMs - 3000));
                } else {
                    exoPlayer.seekTo(startMs);
                }
            }
        });

        waveform.setOnSeekListener(fraction -> {
            try {
                // The fraction is of the whole track, not the selected range. A tap at 0.25 of a
                // 200000 ms track seeks to 50000.
                if (exoPlayer != null && totalDurationMs > 0) {
                    long seekMs = (long) (totalDurationMs * fraction);
                    exoPlayer.seekTo(seekMs);
                    waveform.setPlayheadFraction(fraction);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        });

        btnPlay.setOnClickListener(v -> {
            Diagnostics.tap("Trim", "play");
            Haptics.medium(v.getContext());
            // The volatile isPlaying flag decides whether this tap stops or starts the preview.
            if (isPlaying) {
                stopPreview(btnPlay, waveform);
            } else {
                startPreview(btnPlay, waveform);
            }
        });

        btnCancel.setOnClickListener(v -> {
            Diagnostics.tap("Trim", "cancel");
            Haptics.light(v.getContext());
            // Cancel is ignored during a save, so the write cannot be abandoned midway.
            if (isSaving) return;
            dialog.dismiss();
        });

        btnSave.setOnClickListener(v -> {
            Diagnostics.tap("Trim", "save");
            Haptics.medium(v.getContext());
            if (isSaving) return;

            long duration = trimEndUs - trimStartUs;
            // 1_000_000 µs is the minimum save length of 1 s. Shorter ranges only show a toast.
            if (duration < 1_000_000) {
                Toast.makeText(ctx, StringResolver.get(ctx, R.string.DiverseErlyIndoaryan), Toast.LENGTH_SHORT).show();
                return;
            }

            // The preview is stopped first so the player is not reading the file that is about to
            // be replaced.
            stopPreview(btnPlay, waveform);
            isSaving = true;
            // Setting the dialog non-cancelable stops back and outside taps from dismissing it,
            // and so from running cleanup, while the file is written.
            dialog.setCancelable(false);
            btnSave.setEnabled(false);
            btnSave.setText(StringResolver.get(ctx, R.string.CurrentCompositionWayangElite));

            // Show save progress bar
            saveProgress.setVisibility(View.VISIBLE);
            saveProgress.setMax(100);

            // Returns immediately. Completion and errors arrive later through the trimmer
            // callbacks.
            performTrim(ctx, path, track, saveProgress, btnSave);
        });

        // Every way the dialog closes ends in cleanup, which cleanedUp keeps to a single run.
        dialog.setOnDismissListener(d -> {
            dismissed = true;
            cleanup();
        });
        // If the host is destroyed while the dialog is open, the audio is treated as lost, so
        // nothing is resumed into a dead host. The dialog is then dismissed and cleanup runs.
        if (ctx instanceof LifecycleOwner) {
            hostLifecycleOwner = (LifecycleOwner) ctx;
            hostDestroyObserver = new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(LifecycleOwner owner) {
                    try {
                        audioOwnerLost = true;
                        dismissed = true;
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception ignored) {
                        }
                        cleanup();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            };
            hostLifecycleOwner.getLifecycle().addObserver(hostDestroyObserver);
        }
        // If the dialog cannot be shown, the same teardown as an error runs, releasing the player
        // and handing audio back.
        if (!WindowGuard.safeShow(dialog)) {
            dismissed = true;
            WindowGuard.safeDismiss(dialog);
            cleanup();
        }
        } catch (Exception e) {
            // This catch can be reached before the dialog exists, in which case dialog is still
            // null here.
            Diagnostics.w("Trim: setup failed " + e.getMessage());
            Logger.printStackTrace(e);
            dismissed = true;
            WindowGuard.safeDismiss(dialog);
            cleanup();
        }
    }

    /**
     * Turns the waveform fractions into milliseconds of totalDurationMs and stores the range in
     * µs. With 0.1 and 0.6 of 180000 ms the range is 18000 to 108000 ms, and the labels read
     * 0:18.00, 1:48.00 and 1:30.00.
     */
    private void updateTimeLabels(TextView startLabel, TextView endLabel, TextView durationLabel,
                                  float startFrac, float endFrac) {
        long startMs = (long) (startFrac * totalDurationMs);
        long endMs = (long) (endFrac * totalDurationMs);
        trimStartUs = startMs * 1000;
        trimEndUs = endMs * 1000;

        startLabel.setText(formatTime(startMs));
        endLabel.setText(formatTime(endMs));
        durationLabel.setText(formatTime(endMs - startMs));
    }

    /**
     * Formats as minutes:seconds.hundredths, with negatives shown as 0. 83456 ms gives 1:23.45.
     * Minutes are not wrapped into hours, so 3725000 ms gives 62:05.00.
     */
    private static String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long min = ms / 1000 / 60;
        long sec = (ms / 1000) % 60;
        long centi = (ms % 1000) / 10;
        return String.format("%d:%02d.%02d", min, sec, centi);
    }

    /**
     * True only if nothing has changed since capture: not lost, still the newest dialog, the same
     * live activity and the same connected controller object, no video, an unchanged play-request
     * counter, and the same item at the same index.
     */
    private boolean stillOwnsAudio(MediaController controller) {
        MainActivity activity = audioHost.get();
        return !audioOwnerLost
                && previewGeneration == latestPreviewGeneration
                && activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && controller != null
                && controller == activity.mController
                && controller.isConnected()
                && !hasActiveVideo(activity)
                && PlaylistManager.currentPlayRequestGen() == expectedPlayRequestGen
                && originalAudioItem != null
                && originalAudioIndex == controller.getCurrentMediaItemIndex()
                && Objects.equals(originalAudioItem, controller.getCurrentMediaItem());
    }

    /**
     * A video counts as active whenever the video player manager has a current track.
     */
    private static boolean hasActiveVideo(MainActivity activity) {
        return activity != null
                && activity.videoPlayerManager != null
                && activity.videoPlayerManager.getCurrentTrack() != null;
    }

    /**
     * The guard rejects the preview until a duration is known, and for empty, inverted or
     * out-of-track ranges. It compares whole milliseconds.
     */
    private void startPreview(PlayPauseButton btn, WaveformView waveform) {
        try {
            if (exoPlayer == null || dismissed || totalDurationMs <= 0 || trimStartUs < 0 || trimEndUs / 1000 <= trimStartUs / 1000 || trimEndUs / 1000 > totalDurationMs) {
                return;
            }
            long startMs = trimStartUs / 1000;
            // Each start seeks to the range start, so resuming after a pause always replays from
            // the beginning of the selection.
            exoPlayer.seekTo(startMs);
            exoPlayer.play();
            isPlaying = true;
            updatePreviewButton(btn);

            // Playback progress updater
            playRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (exoPlayer == null || !isPlaying || dismissed) return;
                        long pos = exoPlayer.getCurrentPosition();

                        // Use absolute fraction relative to total duration
                        if (totalDurationMs > 0) {
                            // The playhead is placed against the whole track, matching the
                            // waveform, which also spans the whole track.
                            float fraction = (float) pos / totalDurationMs;
                            waveform.setPlayheadFraction(fraction);
                        }

                        if (pos >= trimEndUs / 1000) {
                            exoPlayer.seekTo(trimStartUs / 1000);
                        }

                        // It reschedules itself. The chain ends when isPlaying goes false, the
                        // dialog is dismissed or the player is released.
                        playHandler.postDelayed(this, 50);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            };
            playHandler.post(playRunnable);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Stops the preview for the button, for the end and idle states, and before saving. Running it
     * twice leaves the same state as running it once.
     */
    private void stopPreview(PlayPauseButton btn, WaveformView waveform) {
        try {
            isPlaying = false;
            if (exoPlayer != null) {
                exoPlayer.pause();
            }
            if (playRunnable != null) {
                playHandler.removeCallbacks(playRunnable);
            }
            updatePreviewButton(btn);
            waveform.setPlayheadFraction(-1); // Hide playhead
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * The icon and the accessibility text both follow isPlaying, so this must be called after each
     * change to the flag.
     */
    private void updatePreviewButton(PlayPauseButton btn) {
        btn.setPause(isPlaying);
        btn.setContentDescription(StringResolver.get(btn.getContext(),
                isPlaying ? R.string.BooksIndependenceSoughtFishingAugust : R.string.ConservationRivalScholarsRepublik));
    }

    /**
     * Runs once. It stops the updater, releases the preview player, resets the button, drops the
     * lifecycle observer, and only then hands audio back, so the preview session is already gone
     * when the EQ moves.
     */
    private void cleanup() {
        if (cleanedUp) {
            return;
        }
        cleanedUp = true;
        dismissed = true;
        try {
            isPlaying = false;
            if (playRunnable != null) playHandler.removeCallbacks(playRunnable);
            // The field is cleared before release so any callback that checks exoPlayer for null
            // stops using the released player.
            ExoPlayer playerToRelease = exoPlayer;
            exoPlayer = null;
            if (playerToRelease != null) {
                playerToRelease.release();
            }
            // Reset preview button state
            if (dialog != null) {
                // The lookup can find nothing if the dialog was never shown, hence the null check.
                PlayPauseButton btn = dialog.findViewById(R.id.suitablededesrunning);
                if (btn != null) updatePreviewButton(btn);
            }
        } catch (Exception e) {
            Diagnostics.w("Trim: preview cleanup failed " + e.getMessage());
            Logger.printStackTrace(e);
        }
        // The observer is removed so a later host destroy does not call back into a finished
        // dialog.
        if (hostLifecycleOwner != null && hostDestroyObserver != null) {
            try {
                hostLifecycleOwner.getLifecycle().removeObserver(hostDestroyObserver);
            } catch (Exception ignored) {
            }
            hostLifecycleOwner = null;
            hostDestroyObserver = null;
        }
        restoreAudioOwner();
    }

    /**
     * Moves the EQ back to the service's audio session and resumes the paused playback,
     * but only while this dialog still owns the service audio; gives up after 5 seconds.
     */
    private void restoreAudioOwner() {
        // Nothing was captured, ownership is lost, or a newer dialog exists. In that case the EQ
        // is moved off the released preview session if it is still there, and the listener and
        // EventBus registration are dropped.
        MediaController controller = audioController;
        if (controller == null || audioOwnerLost || previewGeneration != latestPreviewGeneration) {
            recoverEqFromReleasedPreview();
            releaseAudioOwner();
            return;
        }
        try {
            // The EQ session right now. restoreAudioEq moves the EQ only if it has not been moved
            // since.
            int eqSessionAtCleanup = EqualizerManager.getInstance().getCurrentSessionId();
            Bundle args = Bundle.EMPTY;
            // Asks the service for its current audio session id through a custom session command,
            // with no arguments.
            ListenableFuture<SessionResult> future =
                    controller.sendCustomCommand(new SessionCommand("MYT_GET_AUDIO_SESSION_ID", args), args);
            // After 5 s without an answer, ownership is given up and the future is cancelled. The
            // cancellation then reaches onFailure, which only releases again.
            audioRestoreTimeout = () -> {
                Diagnostics.w("Trim: audio restore timed out");
                audioOwnerLost = true;
                releaseAudioOwner();
                future.cancel(false);
            };
            playHandler.postDelayed(audioRestoreTimeout, 5000);
            // Callbacks run through playHandler::post, so they see the fields on the main thread,
            // just like the rest of the dialog.
            Futures.addCallback(future, new FutureCallback<SessionResult>() {
                @Override
                public void onSuccess(SessionResult result) {
                    try {
                        // No usable answer, so the session id recorded at open is the target.
                        // restoreAudioEq still checks ownership first.
                        if (result == null || result.resultCode != SessionResult.RESULT_SUCCESS) {
                            restoreAudioEq(controller, eqSessionAtCleanup, originalEqSessionId);
                            return;
                        }
                        // Ownership was lost while waiting, so the EQ and playback are left as
                        // they are. The finally block still releases.
                        if (!stillOwnsAudio(controller)) {
                            return;
                        }
                        // A missing or non-positive id from the service falls back to the id
                        // recorded at open.
                        int originalSession = result.extras.getInt(
                                "audioSessionId", originalEqSessionId);
                        if (originalSession <= 0) {
                            originalSession = originalEqSessionId;
                        }
                        restoreAudioEq(controller, eqSessionAtCleanup, originalSession);
                        // Playback is resumed only if this dialog paused it, nobody has asked to
                        // play since, and play/pause is still allowed.
                        if (wasServicePlaying
                                && !controller.getPlayWhenReady()
                                && controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
                            // Cleared before play() so a later pass cannot resume a second time.
                            wasServicePlaying = false;
                            controller.play();
                        }
                    } catch (Exception e) {
                        Diagnostics.w("Trim: audio restore failed " + e.getMessage());
                        Logger.printStackTrace(e);
                    } finally {
                        // Releasing here also removes the pending timeout, so it cannot fire after
                        // a result.
                        releaseAudioOwner();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Cancellation comes from the timeout, which has already marked ownership
                    // lost. The EQ is not touched.
                    if (t instanceof CancellationException) {
                        releaseAudioOwner();
                        return;
                    }
                    Diagnostics.w("Trim: audio session query failed " + t.getMessage());
                    Logger.printStackTrace(t);
                    try {
                        restoreAudioEq(controller, eqSessionAtCleanup, originalEqSessionId);
                    } finally {
                        releaseAudioOwner();
                    }
                }
            }, playHandler::post);
        } catch (Exception e) {
            // Covers a synchronous failure while sending the command. The EQ stays where it is.
            Diagnostics.w("Trim: audio session query failed " + e.getMessage());
            Logger.printStackTrace(e);
            releaseAudioOwner();
        }
    }

    /**
     * Used when ownership is lost. If the EQ is still on the now-released preview session, it is
     * moved back to the session recorded at open, without the ownership checks that restoreAudioEq
     * demands.
     */
    private void recoverEqFromReleasedPreview() {
        try {
            if (previewEqSessionId <= 0 || originalEqSessionId <= 0
                    || previewGeneration != latestPreviewGeneration) {
                return;
            }
            EqualizerManager eq = EqualizerManager.getInstance();
            if (eq.getCurrentSessionId() == previewEqSessionId) {
                eq.attachToSession(originalEqSessionId);
                Diagnostics.d("Trim: EQ moved off released preview session");
            }
        } catch (Exception e) {
            Diagnostics.w("Trim: EQ recovery failed " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * previewSession is the EQ session taken at cleanup. The EQ moves only if it is still there,
     * that session is the preview's or the open-time one, both ids are positive, and the dialog
     * still owns the audio.
     */
    private void restoreAudioEq(MediaController controller, int previewSession, int originalSession) {
        try {
            if (originalSession > 0
                    && previewSession > 0
                    && stillOwnsAudio(controller)
                    && (previewSession == previewEqSessionId || previewSession == originalEqSessionId)
                    && EqualizerManager.getInstance().getCurrentSessionId() == previewSession) {
                EqualizerManager.getInstance().attachToSession(originalSession);
            }
        } catch (Exception e) {
            Diagnostics.w("Trim: EQ restore failed " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /**
     * Can run several times (result, failure, cancellation, timeout). Each step checks or clears
     * its field, so repeat calls do nothing more.
     */
    private void releaseAudioOwner() {
        // Clearing this first means no later path can resume service playback.
        wasServicePlaying = false;
        if (audioRestoreTimeout != null) {
            playHandler.removeCallbacks(audioRestoreTimeout);
            audioRestoreTimeout = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        MediaController controller = audioController;
        if (controller != null && audioOwnerListener != null) {
            try {
                controller.removeListener(audioOwnerListener);
            } catch (Exception e) {
                Diagnostics.w("Trim: audio listener cleanup failed " + e.getMessage());
                Logger.printStackTrace(e);
            }
        }
        audioOwnerListener = null;
        audioController = null;
    }


    /**
     * Trims on a new background thread into a cache file, then replaces the original. Every UI
     * update is posted to the main handler and dropped once the dialog is dismissed.
     */
    private void performTrim(Context ctx, String path, LocalTrack track,
                             ProgressBar progressBar, Button btnSave) {
        try {
            // The range is copied now, so moving the handles during the save does not change what
            // is written or the duration reported afterwards.
            long startUs = trimStartUs;
            long endUs = trimEndUs;
            File cacheDir = ctx.getCacheDir();
            // The cache file name uses the current millisecond, so back-to-back saves get distinct
            // names.
            File tempFile = new File(cacheDir, "trim_" + System.currentTimeMillis() + ".m4a");

            // Trim and replace the file on a background thread
            new Thread(() -> {
                // The callbacks below may run off the main thread, so the views are only touched
                // through playHandler.
                AudioTrimmer.trim(ctx, track.uri, path, startUs, endUs, tempFile, new AudioTrimmer.TrimCallback() {
                    @Override
                    public void onProgress(int progress) {
                        playHandler.post(() -> {
                            try {
                                if (dismissed) return;
                                progressBar.setProgress(progress);
                            } catch (Exception e) {
                                Logger.printStackTrace(e);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(File outputFile) {
                        // Metadata is copied before the dismissal check. A failure is logged and
                        // the save continues without it.
                        try {
                            // Copy metadata from original to trimmed file before overwrite
                            copyMetadata(ctx, track.uri, path, outputFile.getAbsolutePath());
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                        try {
                            // If the dialog closed while trimming, the output is discarded and the
                            // original is never touched.
                            if (dismissed) {
                                try {
                                    outputFile.delete();
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                                return;
                            }
                            // overwrite runs on this callback's thread and throws only after it
                            // has tried to put the original back. onComplete posts the success UI
                            // to the main thread.
                            overwrite(ctx, outputFile, path, track.uri, () -> playHandler.post(() -> {
                                try {
                                    if (dismissed) return;
                                    isSaving = false;
                                    // After a successful save, the service playback this dialog
                                    // paused is not resumed on dismiss.
                                    wasServicePlaying = false;
                                    Diagnostics.i("Trim: success");

                                    // Derived from the copied range: 18000000 to 108000000 µs
                                    // gives 90000 ms.
                                    long newDurationMs = (endUs - startUs) / 1000;
                                    track.durationMs = newDurationMs;
                                    if (track.videoId != null) {
                                        // Only tracks with a video id produce the duration-only
                                        // edit event. The local durationMs is updated either way.
                                        EventBus.getDefault().post(Events.TagsEditedEvent.durationOnly(track.videoId, newDurationMs));
                                    }

                                    Toast.makeText(ctx, StringResolver.get(ctx, R.string.ShotDancersIndustryCreatedPaddy), Toast.LENGTH_SHORT).show();
                                    // Dismissing triggers the dismiss listener and cleanup.
                                    WindowGuard.safeDismiss(dialog);
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                            }));
                        } catch (Exception e) {
                            // overwrite failed and has already tried to restore the original. The
                            // trimmed output is removed and the user can retry.
                            Logger.printStackTrace(e);
                            try {
                                outputFile.delete();
                            } catch (Exception deleteException) {
                            }
                            playHandler.post(() -> {
                                try {
                                    if (dismissed) return;
                                    onTrimError(ctx, btnSave);
                                } catch (Exception e2) {
                                    Logger.printStackTrace(e2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // A trimming failure leaves the original untouched, so only the UI needs
                        // resetting.
                        playHandler.post(() -> {
                            try {
                                if (dismissed) return;
                                onTrimError(ctx, btnSave);
                            } catch (Exception e) {
                                Logger.printStackTrace(e);
                            }
                        });
                    }
                });
            }).start();
        } catch (Exception e) {
            // Reached on the click's main thread, so onTrimError can touch the views directly.
            Logger.printStackTrace(e);
            onTrimError(ctx, btnSave);
        }
    }

    /**
     * Copy title, artist, album and embedded cover art from the original file to the trimmed file.
     * Returns {title, artist, album}, or null when nothing was copied.
     */
    static String[] copyMetadata(Context ctx, Uri originalUri, String originalPath, String trimmedPath) {
        // The URI is tried first and the path second. Text fields are written only if at least one
        // field or a picture exists, with missing fields written as empty strings. Any exception
        // yields null.
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            try {
                if (originalUri != null) {
                    retriever.setDataSource(ctx, originalUri);
                } else {
                    retriever.setDataSource(originalPath);
                }
            } catch (Exception e) {
                // A failing URI source falls back to the plain path. If this also throws, the
                // outer catch returns null.
                retriever.setDataSource(originalPath);
            }
            // Extract metadata
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            byte[] picture = retriever.getEmbeddedPicture();
            String newTitle = (title != null) ? title : "";
            String newArtist = (artist != null) ? artist : "";
            String newAlbum = (album != null) ? album : "";

            if (!newTitle.isEmpty() || !newArtist.isEmpty() || !newAlbum.isEmpty() || picture != null) {
                MetadataWriter writer = new MetadataWriter(ctx);
                // The writer takes album before artist, while the returned array is ordered title,
                // artist, album.
                writer.writeMetadata(trimmedPath, newTitle, newAlbum, newArtist, picture, "");
                return new String[]{newTitle, newArtist, newAlbum};
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Resets the dialog to its pre-save state so the user can retry or cancel. It touches views,
     * so callers reach it on the main thread.
     */
    final void onTrimError(Context ctx, Button btnSave) {
        try {
            Diagnostics.w("Trim: failed");
            isSaving = false;
            if (dialog != null) dialog.setCancelable(true);
            btnSave.setEnabled(true);
            btnSave.setText(StringResolver.get(ctx, R.string.HumansWeeklyMinisterJakartaa));
            Toast.makeText(ctx, StringResolver.get(ctx, R.string.TekGeorgeFootholdTantu), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Best-effort fsync of the file's contents.
     */
    private static void syncFile(File file) {
        try {
            // Opening in append mode keeps the existing contents instead of truncating them before
            // the sync.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.getFD().sync();
            }
        } catch (Exception e) {
            // best-effort; failures are ignored
        }
    }

    /**
     * Creates or truncates dst and streams src into it in 64 KiB chunks until read returns end of
     * stream.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            out.flush();
        }
    }

    /**
     * Replaces the original audio with the trimmed file.
     *
     * Phase 1 (safety backup): snapshot the original from the content URI to the app cache,
     *   or copy the file path if there is no URI. Failure here aborts before touching the target.
     *
     * Phase 2 (replace):
     * - content URI: write in "wt" (truncate) mode
     * - otherwise, or if that fails: temp file then rename, falling back to an in-place copy
     * On failure the original is restored from the safety backup and the error is rethrown.
     *
     * @param onComplete runs on success; may be called after MediaScanner timeout (3s)
     */
    final void overwrite(Context ctx, File src, String name, Uri uri, Runnable onComplete) throws Exception {
        // ── Phase 1: snapshot original before any destructive op ──────────────────────
        File safetyBackup = new File(ctx.getCacheDir(), "trim_safety_" + System.currentTimeMillis() + ".bak");
        // No destructive write starts until this is true. The snapshot comes from the content URI
        // first, then from the plain file.
        boolean backupOk = false;
        try {
            if (uri != null) {
                // prefer the content URI snapshot
                try (InputStream sin = ctx.getContentResolver().openInputStream(uri);
                     OutputStream sout = new FileOutputStream(safetyBackup)) {
                    // openInputStream can return null, which leaves backupOk false and tries the
                    // file copy.
                    if (sin != null) {
                        byte[] buf = new byte[64 * 1024];
                        int len;
                        while ((len = sin.read(buf)) > 0) sout.write(buf, 0, len);
                        sout.flush();
                        backupOk = true;
                    }
                }
            }
            // A URI snapshot that threw lands in the catch below, so this direct copy runs only
            // when there is no URI or its stream was null.
            if (!backupOk) {
                // try direct file copy as backup
                File direct = new File(name);
                if (direct.exists()) {
                    copyFile(direct, safetyBackup);
                    backupOk = true;
                }
            }
        } catch (Exception e) {
            try {
                Diagnostics.w("LinkedSouthwestMasalembu: safetyBackup failed: " + e.getMessage());
            } catch (Exception ex) {
                Diagnostics.w("LinkedSouthwestMasalembu: safetyBackup failed");
            }
            Logger.printStackTrace(e);
        }

        // Without a snapshot, the original cannot be recovered, so the method stops before
        // writing.
        if (!backupOk) {
            safetyBackup.delete();
            throw new IOException("Could not snapshot original before overwrite");
        }

        try {
            // ── Phase 2: write new content ──────────────────────────────────
            boolean wroteOverSaf = false;
            // The "wt" mode opens the content for writing and truncates it first. A successful
            // flush skips the file route below.
            if (uri != null) {
                // If the write fails partway, the content may be half-written. The file route or
                // the snapshot restore still covers it.
                try (InputStream fin = new FileInputStream(src); OutputStream fos = ctx.getContentResolver().openOutputStream(uri, "wt")) {
                    if (fos != null) {
                        byte[] buf = new byte[64 * 1024];
                        int len;
                        while ((len = fin.read(buf)) > 0) fos.write(buf, 0, len);
                        fos.flush();
                        wroteOverSaf = true;
                    }
                } catch (Exception e) {
                    try {
                        Diagnostics.w("Trim overwrite: wt write failed, falling back: " + e.getMessage());
                    } catch (Exception ex) {
                        Diagnostics.w("Trim overwrite: wt write failed, falling back");
                    }
                    Logger.printStackTrace(e);
                }
            }

            // There is no URI, or writing through it failed, so the plain file at name is replaced
            // instead.
            if (!wroteOverSaf) {
                File orig = new File(name);
                File parent = orig.getParentFile();
                // A rename needs a writable directory. Without one, the file is overwritten in
                // place behind its own backup copy.
                if (parent == null || !parent.canWrite()) {
                    overwriteWithBackup(ctx, src, orig);
                } else {
                    // write to a temp file next to the original, then rename over it
                    File tmp = new File(parent, "trim_tmp_" + System.currentTimeMillis() + ".m4a");
                    try {
                        copyFile(src, tmp);
                        syncFile(tmp);
                        // If the rename fails, the temporary file is deleted and the in-place copy
                        // is used.
                        if (!tmp.renameTo(orig)) {
                            tmp.delete();
                            overwriteWithBackup(ctx, src, orig);
                        }
                    } catch (Exception e) {
                        // The temporary file is removed before rethrowing into the restore block
                        // below.
                        tmp.delete();
                        throw e;
                    }
                }
            }

            // Success — clean up safetyBackup
            try {
                safetyBackup.delete();
            } catch (Exception ignored) {
            }

        } catch (Exception writeErr) {
            // ── Restore from safetyBackup and rethrow ────────────────────────────────
            boolean restored = false;
            // If the restore itself fails, the snapshot file is kept and its path logged so the
            // original can still be found.
            try {
                restoreFromSafetyBackup(ctx, safetyBackup, name, uri);
                restored = true;
            } catch (Exception re) {
                try {
                    Diagnostics.e("LinkedSouthwestMasalembu: restore failed, safetyBackup retained at " + safetyBackup.getAbsolutePath());
                } catch (Exception ex) {
                    Diagnostics.e("LinkedSouthwestMasalembu: restore failed, safetyBackup retained");
                }
                Logger.printStackTrace(re);
            }
            if (restored) {
                try {
                    safetyBackup.delete();
                } catch (Exception ignored) {
                }
            }
            // The write error is rethrown in every case, so the caller reports failure even after
            // a successful restore.
            throw writeErr;
        }
        // The trimmed file is deleted only after the new content is in place. On failure it is
        // left for the caller to delete.
        src.delete(); // remove the trimmed temp file

        // post-commit: media scan
        Context scanCtx = ctx.getApplicationContext();
        if (onComplete == null) {
            MediaScannerConnection.scanFile(scanCtx, new String[]{name}, new String[]{"audio/*"}, null);
        } else {
            // A one-element array acts as a flag shared by the two lambdas. Whichever comes first,
            // the scan callback or the 3 s timer, runs onComplete, and the other skips it.
            boolean[] done = {false};
            MediaScannerConnection.scanFile(scanCtx, new String[]{name}, new String[]{"audio/*"}, (p, u) -> {
                if (!done[0]) {
                    done[0] = true;
                    onComplete.run();
                }
            });
            playHandler.postDelayed(() -> {
                if (!done[0]) {
                    done[0] = true;
                    onComplete.run();
                }
            }, 3000);
        }
    }

    /**
     * Restore original content from the safety backup file back to the target.
     * Tries the content URI in "wt" mode first, then falls back to a file overwrite.
     */
    private void restoreFromSafetyBackup(Context ctx, File safetyBackup, String targetPath, Uri uri) throws Exception {
        // content URI restore
        if (uri != null) {
            // The URI is tried first in "wt" mode. A null stream or any error falls through to the
            // file copy.
            try (InputStream rin = new FileInputStream(safetyBackup);
                 OutputStream rout = ctx.getContentResolver().openOutputStream(uri, "wt")) {
                if (rout != null) {
                    byte[] buf = new byte[64 * 1024];
                    int len;
                    while ((len = rin.read(buf)) > 0) rout.write(buf, 0, len);
                    rout.flush();
                    return; // restore succeeded
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
                // fall through to file restore
            }
        }
        // file fallback restore
        File origTarget = new File(targetPath);
        // If this copy throws, the exception reaches overwrite, which then keeps the snapshot.
        copyFile(safetyBackup, origTarget);
        syncFile(origTarget);
    }

    /**
     * Overwrite fallback: backup original first, then overwrite; restore if fails.
     */
    private void overwriteWithBackup(Context ctx, File src, File orig) throws Exception {
        // The original is backed up to the cache before anything is written. If that copy fails,
        // the exception leaves orig untouched.
        File backup = new File(ctx.getCacheDir(), "trim_backup_" + System.currentTimeMillis() + ".m4a");
        copyFile(orig, backup);
        try {
            copyFile(src, orig);
            syncFile(orig);
            backup.delete();
        } catch (Exception e) {
            // The copy back is best effort. The backup is deleted even if restoring from it
            // failed.
            if (backup.exists()) {
                try {
                    copyFile(backup, orig);
                } catch (Exception re) {

                }
                backup.delete();
            }
            // The write error is always rethrown, so overwrite's own snapshot restore runs next.
            throw e;
        }
    }

    /**
     * Registered only between capture and release, and delivered on the main thread. An event with
     * stopped false marks the audio as lost, so cleanup will not resume the service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoStateChanged(Events.VideoStateChangedEvent event) {
        // Video playback taking over means the service audio is no longer ours to restore
        if (!event.stopped) {
            audioOwnerLost = true;
        }
    }
}
