package com.zenrorio.lfm;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.media3.session.MediaController;

import com.google.android.material.slider.Slider;
import java.util.Locale;

final class LyricsController {
    private final MainActivity activity;

    // The video the current lyrics request was made for, and the arguments it was made with.
    private String ctxVideoId, ctxArtist, ctxTrack;
    private long ctxDurationMs;

    private String playerReturnVideoId;
    private String playerRequestVideoId;

    // Generation of the latest request; async results from older requests are ignored.
    private long requestGeneration;

    // Fetcher started by the latest open, and the video it was started for.
    private LyricsFetcher currentFetcher;
    private String currentFetcherVideoId;

    void showFromPlayer() {
        try {
            if (LimitedModeGate.isLimited()) return;
            VideoPlayerManager manager = activity.videoPlayerManager;
            // Lyrics are not opened while the video player has a track.
            if (manager != null && manager.getCurrentTrack() != null) return;
            // Ignore a repeat open while lyrics are still loading.
            PlayerSheetManager manager0 = activity.playerSheetManager;
            if (manager0 != null && manager0.isLyricsLoading()) return;

            Track track = activity.getCurrentTrack();
            if (track == null) return;

            long generation = beginRequest();
            restoreCorrectionContent();
            String videoId = track.videoID;
            playerRequestVideoId = videoId;
            playerReturnVideoId = videoId;
            String artist = track.artist;
            String name = track.song;
            // Falls back to the description and title when artist or song are blank.
            if (artist == null || artist.trim().isEmpty()) artist = track.desc;
            if (name == null || name.trim().isEmpty()) name = track.title;
            long duration = 0L;
            try {
                if (activity.mBound) {
                    MediaController controller = activity.mController;
                    if (controller != null) {
                        // Only a positive controller duration is used; otherwise the lookup gets
                        // 0.
                        long current = controller.getDuration();
                        if (current > 0L) duration = current;
                    }
                }
            } catch (Exception ignored) {}
            final long fetchDuration = duration;
            ctxVideoId = videoId;
            ctxArtist = artist;
            ctxTrack = name;
            ctxDurationMs = fetchDuration;

            // A memory hit is shown immediately, without setting the loading state.
            LyricsCache.Entry mem = LyricsCache.getUsableMem(videoId, artist, name, fetchDuration);
            if (mem != null) {
                displayDialog(videoId, mem.lyrics, mem.syncedLrc, mem.trackName, mem.artistName, mem.source);
                return;
            }

            PlayerSheetManager manager2 = activity.playerSheetManager;
            // Loading is cleared on the cache-hit and exception paths. On the fetch path it stays
            // set while the fetcher runs, which also blocks repeat opens.
            if (manager2 != null) manager2.setLyricsLoading(true);
            String artistLog = artist, nameLog = name;
            final long generationRef = generation;
            LyricsCache.getUsableAsync(videoId, artist, name, fetchDuration, entry -> {
                // A newer request has started since this one, so its result is dropped.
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
                    LyricsFetcher fetcher = createFetcher(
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
        private static final long SLIDER_LIMIT_MS = 5_000L;

        private final View          root, actions, decrease, increase;
        private final TextView      timingAction, total;
        private final Slider        slider;
        private final View          timingGroup;
        private final ImageView     follow;
        private final String        videoId, lrc;
        private final LyricsTiming  timing;
        private final LyricsLineAdapter adapter;
        private final SyncedLyricsTicker      ticker;

        private boolean     released, loading, wasAvailable, followOn, shown, dragging;
        private long        sliderBaseOffsetMs, savedOffsetMs;
        private MediaController dragPlayer, disconnectedPlayer;

        LyricsTimingControls(String videoId, String lrc, View root,
                             LyricsTiming timing,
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
            this.savedOffsetMs = timing.getOffsetMs();

            styleTimingControls(root);
            TextView hint = root.findViewById(R.id.temperaturetahunpertama);
            hint.setText(StringResolver.get(activity, R.string.NeverFactMojokerto));
            slider.setContentDescription(StringResolver.get(
                    activity, R.string.CommonAuthorsAwaQuinineData));
            slider.setValueFrom(-SLIDER_LIMIT_MS / 1000.0f);
            slider.setValueTo(SLIDER_LIMIT_MS / 1000.0f);
            slider.setStepSize(0.5f);
            slider.setCentered(true);
            anchorSliderToOffset(timing.getOffsetMs());
            syncSliderValue();
            // The label ignores the slider value, because that value is only relative to the base.
            // It shows the actual offset instead.
            slider.setLabelFormatter(value -> describeOffset(timing.getOffsetMs()));

            decrease.setContentDescription(StringResolver.get(
                    activity, R.string.GndAlmostDegreesHandbuchAimed));
            increase.setContentDescription(StringResolver.get(
                    activity, R.string.SurveysAllusionVancouverSpeaksMadagascar));
            decrease.setOnClickListener(v -> { TapTracker.tap("Lyrics", "timing-decrease"); stepOffset(-500L); });
            increase.setOnClickListener(v -> { TapTracker.tap("Lyrics", "timing-increase"); stepOffset(500L); });

            actions.setVisibility(View.VISIBLE);
            timingAction.setText(StringResolver.get(activity, R.string.KarelStoriesPenduduk));
            timingAction.setOnClickListener(v -> {
                TapTracker.tap("Lyrics", "timing-slider-open");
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
                TapTracker.tap("Lyrics", "timing-slider-hide");
                if (released || loading) return;
                finishTracking();
                slider.clearFocus();
                timingGroup.setVisibility(View.GONE);
                timingAction.setVisibility(View.VISIBLE);
                timingAction.requestFocus();
            });

            slider.addOnChangeListener((s, value, fromUser) -> {
                if (!fromUser) return;
                // When adjusting is not allowed, the thumb snaps back to the stored offset.
                if (timingGroup.getVisibility() != View.VISIBLE || !canAdjust()) {
                    syncSliderValue();
                    return;
                }
                if (!dragging) TapTracker.tap("Lyrics", "timing-slider-step");
                // Slider values are whole or half seconds relative to sliderBaseOffsetMs, so +1.5
                // becomes round(3.0) * 500 = 1500 ms added to the base.
                long deltaMs = Math.round(value * 2.0) * 500L;
                long newOffset = LyricsTiming.clampOffset(sliderBaseOffsetMs + deltaMs);
                // Moves the base by however much the clamp cut, so base plus the visible delta
                // still equals the stored offset.
                sliderBaseOffsetMs = newOffset - deltaMs;
                // For non-drag changes such as key or accessibility steps, the slider is
                // re-centred on the new offset so it can keep going past its ±5 s travel. During a
                // drag the base stays fixed so the thumb does not jump under the finger.
                if (!dragging) anchorSliderToOffset(newOffset);
                applyOffset(newOffset);
            });
            slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override public void onStartTrackingTouch(@NonNull Slider s) {
                    // A second start callback while already dragging is ignored.
                    if (dragging || timingGroup.getVisibility() != View.VISIBLE || !canAdjust()) return;
                    TapTracker.tap("Lyrics", "timing-slider-start");
                    dragging = true;
                    // Records the controller so a player switch during the drag ends it.
                    dragPlayer = outer().activity.mController;
                }
                @Override public void onStopTrackingTouch(@NonNull Slider s) {
                    if (!dragging) return;
                    TapTracker.tap("Lyrics", "timing-slider-stop", "offsetMs=" + timing.getOffsetMs());
                    finishTracking();
                }
            });
            follow.setOnClickListener(v -> {
                TapTracker.tap("Lyrics", "follow", "on=" + !followOn);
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
         * The slider only spans ±5 s, so larger offsets are shown as a base plus a visible delta.
         * For example, 12300 ms snaps to 12500, shows +5.0 and leaves a base of 7500.
         */
        private void anchorSliderToOffset(long offsetMs) {
            // Math.round rounds halves up, so -1250 ms gives round(-2.5) = -2, which is -1000 ms.
            long snappedMs = Math.round(offsetMs / 500.0) * 500L;
            long visibleDeltaMs = Math.max(-SLIDER_LIMIT_MS, Math.min(SLIDER_LIMIT_MS, snappedMs));
            sliderBaseOffsetMs = snappedMs - visibleDeltaMs;
        }

        private void applyOffset(long newOffset) {
            // Compares against the clamped value, so a request that clamps to the current offset
            // counts as no change.
            boolean changed = timing.getOffsetMs() != LyricsTiming.clampOffset(newOffset);
            timing.setOffsetMs(newOffset);
            if (changed) {
                // Any real offset change also turns follow on, stores it, and re-syncs the ticker
                // to playback.
                showTimedLyrics();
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
         * Adjustment needs a live, non-loading sheet whose lyrics belong to the current
         * controller. A drag must also still be on the controller it started with.
         */
        private boolean canAdjust() {
            if (released || loading
                    || activity.mController == disconnectedPlayer
                    || (dragging && dragPlayer != activity.mController)
                    || !adapter.isCurrentLyricsPlayer(activity.mController)) {
                // Drop any drag in progress so no stale offset is kept.
                finishTracking();
                // The toast only appears when the player no longer matches these lyrics. Released,
                // loading and disconnected states fail without a message.
                if (!released && !loading && activity.mController != disconnectedPlayer) {
                    Toast.makeText(activity,
                            StringResolver.get(activity, R.string.GovernmentDkiMembership),
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        private String describeOffset(long offsetMs) {
            Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
            if (offsetMs == 0L) return StringResolver.get(
                    activity, R.string.YearsEditionThoseEmerging);
            String value = String.format(locale, "%.1f", Math.abs(offsetMs) / 1000.0);
            return String.format(locale, StringResolver.get(activity,
                    offsetMs < 0 ? R.string.TasmaniaJessicaAmboneseIntermediaries
                            : R.string.KyaisHumanioraGreatSaidJuta), value);
        }

        private void finishTracking() {
            dragging = false;
            dragPlayer = null;
            persistOffset();
            anchorSliderToOffset(timing.getOffsetMs());
            syncSliderValue();
        }

        private void persistOffset() {
            // Writes only when the offset differs from the last saved one. The constructor seeds
            // the saved value, so opening the sheet writes nothing.
            if (savedOffsetMs == timing.getOffsetMs()) return;
            savedOffsetMs = timing.getOffsetMs();
            LyricsOffsetStore.save(activity, videoId, lrc, savedOffsetMs);
        }

        private void showTimedLyrics() {
            root.findViewById(R.id.finfishproducedrenderedacademynicole).setVisibility(View.GONE);
            root.findViewById(R.id.ruledincomestrussel).setVisibility(View.VISIBLE);
            follow.setVisibility(View.VISIBLE);
        }

        private void stepOffset(long deltaMs) {
            if (timingGroup.getVisibility() != View.VISIBLE || !canAdjust()) return;
            // Ends any drag first, so its offset is saved and the slider is re-anchored before the
            // step.
            finishTracking();
            // Snaps the current offset to the 0.5 s grid before stepping. For example, 1200 ms
            // rounds to 1000, so +500 gives 1500.
            long pieces = Math.round(timing.getOffsetMs() / 500.0);
            long newOffset = LyricsTiming.clampOffset(pieces * 500L + deltaMs);
            anchorSliderToOffset(newOffset);
            applyOffset(newOffset);
        }

        /**
         * Puts the thumb at the offset minus the base, on the 0.5 s grid and within the slider
         * range. Setting it only when it differs avoids repeat change callbacks.
         */
        private void syncSliderValue() {
            long deltaMs = timing.getOffsetMs() - sliderBaseOffsetMs;
            float value = Math.round(deltaMs / 500.0) * 0.5f;
            value = Math.max(slider.getValueFrom(), Math.min(slider.getValueTo(), value));
            if (slider.getValue() != value) slider.setValue(value);
        }

        private void updateLabels() {
            long offsetMs = timing.getOffsetMs();
            Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
            // Zero is shown unsigned as 0.0, and other values get an explicit sign, such as +1.5.
            String number = String.format(locale, offsetMs == 0L ? "%.1f" : "%+.1f", offsetMs / 1000.0);
            String text = String.format(locale, StringResolver.get(
                    activity, R.string.PriesthoodRoscoeSomerset), number);
            if (!text.contentEquals(total.getText())) total.setText(text);
            syncSliderValue();

            boolean enabled = wasAvailable && !released && !loading;
            // The step buttons turn off at the ±600000 ms bounds.
            decrease.setEnabled(enabled && offsetMs > -600000L);
            increase.setEnabled(enabled && offsetMs < 600000L);
            decrease.setAlpha(decrease.isEnabled() ? 1f : .45f);
            increase.setAlpha(increase.isEnabled() ? 1f : .45f);
            follow.setImageResource(followOn
                    ? R.drawable.whooshsomewhatdiverse
                    : R.drawable.indonesialandmassbagianreporteddiscuss);
        }

        void release() {
            // Safe to call more than once; later calls do nothing.
            if (released) return;
            released = true;
            finishTracking();
            // Listeners are removed so late slider events cannot change timing after release.
            slider.clearOnChangeListeners();
            slider.clearOnSliderTouchListeners();
            ticker.stop();
        }

        void onDisconnected() {
            // Remembers which controller instance dropped. The controls stay disabled until
            // activity.mController is a different object.
            disconnectedPlayer = activity.mController;
            finishTracking();
            ticker.stop();
            // Clearing this lets the next updateAvailability see a change to available and restart
            // the ticker.
            wasAvailable = false;
            for (View v : new View[] { timingAction, slider, follow }) {
                v.setEnabled(false);
                v.setAlpha(.45f);
            }
            updateLabels();
        }

        void onShown() {
            shown = true;
            updateAvailability();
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

        void restoreAfterLoading() {
            if (released) return;
            loading = false;
            actions.setVisibility(View.VISIBLE);
            updateAvailability();
        }

        void updateAvailability() {
            if (released) return;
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
            if (!available) ticker.stop();
            else if (!wasAvailable && shown && followOn) {
                ticker.start();
                ticker.snapToCurrent();
            }
            wasAvailable = available;
            updateLabels();
        }
        private LyricsController outer() { return LyricsController.this; }
    }

}
