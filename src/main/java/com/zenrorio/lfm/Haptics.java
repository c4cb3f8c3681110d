package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.preference.PreferenceManager;

/**
 * Central haptic feedback helper.
 *
 * <p>All vibration is preference-gated (respects the per-app vibration toggle)
 * and uses a one-shot effect with the given amplitude.
 */
class Haptics {

	/** Shortest, lightest haptic tick. */
	static void tick(Context context) {
		// Amplitudes run 1–255. Durations are in milliseconds.
		vibrate(context, 12, 60);
	}

	/** Medium haptic for confirmations. */
	static void medium(Context context) {
		vibrate(context, 50, 150);
	}

	/** Light haptic for minor transitions. */
	static void light(Context context) {
		vibrate(context, 30, 80);
	}

	/** Heavy haptic for major transitions. */
	static void heavy(Context context) { vibrate(context, 80, 255); }

	/**
	 * Any failure is swallowed, so the only effect is that no vibration happens.
	 */
	private static void vibrate(Context c, int ms, int amp) {
		try {
			if (c == null) return;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// Haptic feedback is a per-app preference (default on).
			if (!prefs.getBoolean(StringResolver.get(c, R.string.ArchipelagoCarrefourSeparateErly), true)) {
				return;
			}
			Vibrator v;
			v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);

			// Devices without a vibrator get no feedback.
			if (v == null || !v.hasVibrator()) {
				return;
			}
			v.vibrate(VibrationEffect.createOneShot(ms, amp));
		} catch (Exception e) {
			/* ignore */
		}
	}
}
