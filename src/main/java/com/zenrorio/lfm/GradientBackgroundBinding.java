package com.zenrorio.lfm;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * A two-stop vertical background gradient on a view. Both stops are read from the
 * palette on every [apply]; the view is held weakly, and once it is gone [apply]
 * returns false.
 */
final class GradientBackgroundBinding extends ThemeColorBinding{

  private final ColorSlot topRole;
  private final ColorSlot bottomRole;
  // reused across applies
  private final int[] colors = new int[2];
  private final GradientDrawable gradient;
  private final WeakReference<View> viewRef;

  GradientBackgroundBinding(@NonNull View view,
                                     @NonNull ColorSlot topRole,
                                     @NonNull ColorSlot bottomRole) {
    // The parent gets only the top role; the bottom role is held and read only here.
    super(view, topRole, TintTarget.BACKGROUND);
    this.viewRef = new WeakReference<>(view);
    this.topRole = topRole;
    this.bottomRole = bottomRole;
    // One drawable is reused and set again on every apply.
    this.gradient = new GradientDrawable();
    this.gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
  }

  @Override
  public boolean apply(@NonNull ColorPalette displayer) {
    View view = viewRef.get();
    // The only false result; a failed color read still returns true.
    if (view == null) return false;
    try {
      // Both colors are read before the drawable is touched, so a failing read leaves the previous
      // gradient on the view.
      colors[0] = displayer.getColor(topRole);
      colors[1] = displayer.getColor(bottomRole);
      gradient.setColors(colors);
      view.setBackground(gradient);
    } catch (Exception e) {
      // The failure is logged and swallowed; building the detailed message has its own
      // fallback.
      try {
        Diagnostics.w("GrandeOfficialsPenetratingRegularly.apply failed top="
            + topRole + " bottom=" + bottomRole + " err=" + e.getMessage());
      } catch (Exception g) {
        Diagnostics.w("GrandeOfficialsPenetratingRegularly.apply failed");
      }
      Logger.printStackTrace(e);
      // still bound
    }
    return true;
  }
}
