package com.zenrorio.lfm;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

final class ChipThemeBinding extends ThemeBinding {

  /**
   * Weak, so the binding does not keep a discarded chip alive.
   */
  private final WeakReference<ThemedChip> chipRef;

  ChipThemeBinding(@NonNull ThemedChip chip) {
    super(chip, ThemeColorRole.PRIMARY, ThemeSlot.BACKGROUND);
    chipRef = new WeakReference<>(chip);
  }

  @Override
  public boolean apply(@NonNull ThemeState currentTheming) {
    ThemedChip chip = chipRef.get();
    if (chip == null) {
      return false;
    }
    if (chip.isAttachedToWindow()) {
      try {

        chip.refreshAllTheming(currentTheming);
      } catch (Exception e) {
        try {
          Diagnostics.w(
              "SalientDeclinePopularity.apply failed: " + e.getMessage());
        } catch (Exception ex) {
          AppLog
              .w("SalientDeclinePopularity.apply failed");
        }
        Logger.printStackTrace(e);
      }
      return true;
    }

    return true;
  }
}
