package com.zenrorio.lfm;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Player;

import java.util.function.Supplier;

/**
 * Time-based track fade: ramps the player volume up at the start and down at
 * the end of each track.
 *
 * <p>One {@link Handler} polls at {@link #TICK_INTERVAL_MS} only while playing
 * with a fade duration configured. The sleep-timer fade takes precedence: while
 * {@link SleepTimer#isSleepFadeActive()} is true this class does not change
 * the volume.
 *
 * <p>All public methods are meant to be called on the main thread; the tick
 * Runnable also runs on the main looper.
 */
public class TrackFade {

	/**
	 * At 250 ms a 3000 ms fade moves in about 12 volume steps.
	 */
	private static final long TICK_INTERVAL_MS = 250L;

	private final Supplier<? extends Player> playerSupplier;
	private final Handler tickHandler = new Handler(Looper.getMainLooper());

	/** Track-fade duration; 0 = disabled. */
	private volatile long fadeDurationMs = 0L;

	/** True while this class has lowered the volume for a fade. */
	private boolean fadeActive = false;

	/** Guard so repeated onIsPlayingChanged(true) callbacks never double-post
	 *  the tick runnable. Main-thread-only. */
	private boolean tickPosted = false;

	public TrackFade(Supplier<? extends Player> playerSupplier) {
		this.playerSupplier = playerSupplier;
	}

	/**
	 * Linear fade math: the minimum of the fade-in ramp (pos / fadeMs) and the
	 * fade-out ramp (remaining / fadeMs, only when the duration is known).
	 * Clamped to [0f, 1f].
	 */
	private float computeVolume(long pos, long duration, long fadeMs) {
		// fadeMs is always > 0 here because the tick returns early on 0. Example: fadeMs 2000, pos
		// 500 and dur 180000 give 0.25; pos 179000 gives 0.5. A duration of 0 or less skips the
		// fade-out ramp.
		float fromStart = pos < fadeMs ? Math.min(1f, (float) pos / fadeMs) : 1f;
		float fromEnd = duration > 0L ? Math.min(1f, (float) (duration - pos) / fadeMs) : 1f;
		float v = Math.min(fromStart, fromEnd);
		// A position past the duration makes fromEnd negative, so it is clamped to 0.
		if (v < 0f) v = 0f;
		if (v > 1f) v = 1f;
		return v;
	}

	/** Runnable body for the track-fade tick. Runs on the main looper via {@link #tickHandler}
	 *  and reschedules itself while playing. */
	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				final long fadeMs = fadeDurationMs;
				// If fading is disabled mid-loop, the loop stops and tickPosted is cleared so
				// startTicking() can post again.
				if (fadeMs == 0L) { tickPosted = false; return; }

				final Player player = playerSupplier.get();
				if (player == null || !player.isPlaying()) { tickPosted = false; return; }

				final long pos = player.getCurrentPosition();
				final long dur = player.getDuration();
				final float vol = computeVolume(pos, dur, fadeMs);

				if (vol < 1f) {
					// Defer to the sleep-timer fade if it has ownership of the volume.
					if (!SleepTimer.isSleepFadeActive()) {
						final boolean wasFading = fadeActive;
						try { player.setVolume(vol); } catch (Exception ignored) {}
						fadeActive = true;
						// Diagnostic edge-log: 1x per fade episode, not per tick.
						if (!wasFading) {
							try {
								Diagnostics.d(
									"VolDiag: v=" + vol + " src=tf-tick-enter pos=" + pos + " dur=" + dur);
							} catch (Exception ignored) {
								Diagnostics.d(
									"VolDiag: src=tf-tick-enter");
							}
						}
					}
				} else {
					if (!SleepTimer.isSleepFadeActive()) {
						float prev = -1f;
						try { prev = player.getVolume(); } catch (Exception ignored) {}
						try { player.setVolume(1f); } catch (Exception ignored) {}
						// Log when the volume had drifted below full.
						if (prev >= 0f && prev < 0.999f) {
							try {
								Diagnostics.w(
									"VolDiag: HEAL v=1.0 src=tf-tick prev=" + prev + " pos=" + pos);
							} catch (Exception ignored) {
								Diagnostics.w(
									"VolDiag: HEAL src=tf-tick");
							}
						}
					}
					// Cleared even while the sleep fade owns the volume.
					fadeActive = false;
				}
				// Rescheduled only after a tick completes. An exception ends the loop and clears
				// tickPosted.
				tickHandler.postDelayed(this, TICK_INTERVAL_MS);
			} catch (Exception e) {
				tickPosted = false;
				CrashLogger.printStackTrace(e);
			}
		}
	};

	// --- Lifecycle hooks --------------------------------------------------

	/** Starts or stops the ticker with playback. Only acts when a fade
	 *  duration is configured. */
	public void onIsPlayingChanged(boolean isPlaying) {
		// With fading off, playback changes never touch the volume.
		if (fadeDurationMs == 0L) return;
		if (isPlaying) {
			startTicking();
		} else {
			stopTicking();
			// Restore volume to 1f on pause — but only when playWhenReady=false.
			try {
				final Player player = playerSupplier.get();
				// isPlaying can be false while playWhenReady stays true (for example while
				// buffering). Then the faded volume is kept.
				if (player != null && !player.getPlayWhenReady()) {
					player.setVolume(1f);
					try { Diagnostics.d("VolDiag: v=1.0 src=tf-pause-restore"); } catch (Exception ignored) {}
					fadeActive = false;
				}
			} catch (Exception ignored) {}
		}
	}

	/** On a track change the new track starts from silence when fading is
	 *  enabled; otherwise the volume is restored to full. Never mutates the
	 *  volume while the sleep fade owns it. */
	public void onMediaItemTransition() {
		try {
			final Player player = playerSupplier.get();
			if (player == null || SleepTimer.isSleepFadeActive()) return;
			if (fadeDurationMs > 0L) {
				float prev = -1f;
				try { prev = player.getVolume(); } catch (Exception ignored) {}
				// The new track starts silent and the next tick ramps it up.
				player.setVolume(0f);
				try { Diagnostics.d("VolDiag: v=0.0 src=tf-trans-fade pos=" + player.getCurrentPosition() + " prev=" + prev); } catch (Exception ignored) { Diagnostics.d("VolDiag: v=0.0 src=tf-trans-fade"); }
				fadeActive = true;
			} else {
				float prev = -1f;
				try { prev = player.getVolume(); } catch (Exception ignored) {}
				player.setVolume(1f);
				try { Diagnostics.d("VolDiag: v=1.0 src=tf-trans-nofade prev=" + prev); } catch (Exception ignored) { Diagnostics.d("VolDiag: v=1.0 src=tf-trans-nofade"); }
				fadeActive = false;
			}
		} catch (Exception ignored) {}
	}

	/** Sets the fade duration; negative values count as 0 (disabled). */
	public void setDurationMs(long ms) {
		if (ms < 0L) ms = 0L;
		// An unchanged value returns early, with no log and no ticker restart.
		if (fadeDurationMs == ms) return;
		fadeDurationMs = ms;
		try {
			Diagnostics.i("TrackFade: durationMs=" + ms);
		} catch (Exception ignored) {}
		if (ms == 0L) {
			try {
				final Player player = playerSupplier.get();
				if (player != null && !SleepTimer.isSleepFadeActive()) {
					player.setVolume(1f); // cancel any in-flight fade ramp
					try { Diagnostics.d("VolDiag: v=1.0 src=tf-disable"); } catch (Exception ignored) {}
				}
			} catch (Exception ignored) {}
			fadeActive = false;
			stopTicking();
		} else {
			// Only begin a tick loop if playback is already active.
			try {
				final Player player = playerSupplier.get();
				// If nothing is playing yet, onIsPlayingChanged(true) starts the ticker later.
				if (player != null && player.isPlaying()) startTicking();
			} catch (Exception ignored) {}
		}
	}

	/** Stops the ticker. */
	public void detach() {
		stopTicking();
	}

	// --- Internal tick control -------------------------------------------

	private void startTicking() {
		// Repeated calls while a tick is posted add no second loop.
		if (tickPosted) return;
		tickPosted = true;
		tickHandler.post(tickRunnable); // immediate first tick, then self-rescheduling
	}

	private void stopTicking() {
		tickPosted = false;
		try { tickHandler.removeCallbacks(tickRunnable); } catch (Exception ignored) {}
	}
}
