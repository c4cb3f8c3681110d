/*
 * Applies a palette to a weakly held ProgressRingChip, and refreshes it only while the chip is
 * attached to a window.
 */
package com.zenrorio.lfm;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

final class ChipThemeBinding extends ThemeColorBinding {

  /**
   * Weak, so the binding does not keep a discarded chip alive.
   */
  private final WeakReference<ProgressRingChip> chipRef;

  ChipThemeBinding(@NonNull ProgressRingChip chip) {
    super(chip, ColorSlot.PRIMARY, TintTarget.BACKGROUND);
    chipRef = new WeakReference<>(chip);
  }

  @Override
  public boolean apply(@NonNull ColorPalette currentTheming) {
    ProgressRingChip chip = chipRef.get();
    if (chip == null) {
      // False is returned only once the chip is gone; a detached chip or a failed refresh still
      // returns true.
      return false;
    }
    if (chip.isAttachedToWindow()) {
      try {

        chip.refreshAllTheming(currentTheming);
      } catch (Exception e) {
        // The detailed warning is tried first, a fixed warning follows if that throws, and the
        // stack trace prints either way.
        try {
          Diagnostics.w(
              "SalientDeclinePopularity.apply failed: " + e.getMessage());
        } catch (Exception ex) {
          Diagnostics
              .w("SalientDeclinePopularity.apply failed");
        }
        Logger.printStackTrace(e);
      }
      return true;
    }

    return true;
  }
}
