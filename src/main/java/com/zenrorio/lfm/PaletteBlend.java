/*
 * Blends two color palettes slot by slot into a new ColorPalette, interpolating each ARGB channel
 * by a fraction clamped to 0..1. A slot present in only one palette is copied from it, and a slot
 * present in neither is left out.
 */
package com.zenrorio.lfm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;

public final class PaletteBlend {

  private PaletteBlend() {}

  @NonNull
  public static ColorPalette lerp(
      @NonNull ColorPalette s, @NonNull ColorPalette e, float t) {
    if (t < 0f) t = 0f;
    if (t > 1f) t = 1f;
    EnumMap<ColorSlot, Integer> out = new EnumMap<>(ColorSlot.class);
    for (ColorSlot k : ColorSlot.values()) {
      Integer a = safeGet(s, k);
      Integer b = safeGet(e, k);
      if (a == null && b == null) continue;
      if (a == null) {
        out.put(k, b);
        continue;
      }
      if (b == null) {
        out.put(k, a);
        continue;
      }
      out.put(k, lerpArgb(t, a, b));
    }
    return new ColorPalette(out);
  }

  /**
   * A slot whose lookup throws IllegalStateException is treated as absent rather than failing the
   * whole blend.
   */
  @Nullable private static Integer safeGet(
      @NonNull ColorPalette s, @NonNull ColorSlot k) {
    try {
      return s.getColor(k);
    } catch (IllegalStateException ex) {
      return null;
    }
  }

  /**
   * Each channel moves linearly and is truncated toward zero: alpha 0x00 to 0xFF at t = 0.5 gives
   * 127.5, stored as 127.
   */
  private static int lerpArgb(float t, int c0, int c1) {
    int a = (int) (((c0 >> 24) & 0xFF) + (((c1 >> 24) & 0xFF) - ((c0 >> 24) & 0xFF)) * t);
    int r = (int) (((c0 >> 16) & 0xFF) + (((c1 >> 16) & 0xFF) - ((c0 >> 16) & 0xFF)) * t);
    int g = (int) (((c0 >> 8) & 0xFF) + (((c1 >> 8) & 0xFF) - ((c0 >> 8) & 0xFF)) * t);
    int b = (int) ((c0 & 0xFF) + ((c1 & 0xFF) - (c0 & 0xFF)) * t);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }
}
