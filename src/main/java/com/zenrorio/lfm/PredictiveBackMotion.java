/*
 * Drives predictive-back swipe animations on API 34 and above when
 * DialogMorphTransition.motionEnabled() is true. A Session follows the back callbacks in order.
 * onStarted arms it for a left or right edge swipe that has a Target. The first positive progress
 * calls Target.begin, and later events feed eased progress into Target.progress. onPressed or
 * onCancelled end the session. A Target exception is logged, cancels a live animation and turns
 * the session off until the next onStarted.
 */
package com.zenrorio.lfm;

import android.os.Build;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.activity.BackEventCompat;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class PredictiveBackMotion {

  static final int BEGUN = 0;

  static final int DECLINED = 2;

  static final float TRAVEL = 1f;

  static final float TAB_TRAVEL = 0.33333334f;

  static final int RETRY = 1;

  private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0.35f, 0.2f, 1f);

  private static boolean insetsFailureLogged;

  interface Target {

    int begin();

    void progress(float travel);

    boolean cancel();

    boolean isAlive();
  }

  private PredictiveBackMotion() {}

  static boolean isSwipe(@Nullable BackEventCompat info) {
    return info != null
        && (info.getSwipeEdge() == BackEventCompat.EDGE_LEFT
            || info.getSwipeEdge() == BackEventCompat.EDGE_RIGHT);
  }

  static boolean supported() {
    return Build.VERSION.SDK_INT >= 34
        && DialogMorphTransition.motionEnabled();
  }

  /**
   * Clamps progress to 1 and eases it along the path curve. A progress of 0 or below gives 0, and
   * 1.5 gives EASE(1) = 1 times TRAVEL.
   */
  static float travel(float progress) {
    return progress > 0f ? TRAVEL * EASE.getInterpolation(Math.min(1f, progress)) : 0f;
  }

  static boolean usesGestureNavigation(@Nullable View root) {
    if (root == null) {
      return false;
    }
    try {
      WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
      if (insets == null) {
        return false;
      }

      Insets nav = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
      Insets tappable =
          insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement());
      // Gesture mode means a nonzero navigation-bar inset with no tappable inset. nav.bottom 48
      // with tappable.bottom 0 gives true, while tappable.bottom 48 gives false.
      boolean gesture =
          (nav.left > 0 || nav.right > 0 || nav.bottom > 0)
              && tappable.left == 0
              && tappable.right == 0
              && tappable.bottom == 0;
      return gesture;
    } catch (Exception e) {
      // Static flag, so only the first failure in the process is logged; later failures just
      // return false.
      if (!insetsFailureLogged) {
        insetsFailureLogged = true;
        Diagnostics.w(
            "SalientUsuallyThey: navigation mode read failed: "
                + e.getClass().getSimpleName()
                + ": "
                + e.getMessage());
        Logger.printStackTrace(e);
      }
      return false;
    }
  }

  static final class Session {

    /**
     * IDLE before a gesture, ARMED until the first positive progress, LIVE while the Target
     * animates, and OFF when this gesture is ignored.
     */
    private static final int IDLE = 0;

    private static final int ARMED = 1;

    private static final int LIVE = 2;

    private static final int OFF = 3;

    private final String screen;
    private final String cancelAction;
    private int state = IDLE;
    @Nullable private Target target;

    Session(String screen, String cancelAction) {
      this.screen = screen;
      this.cancelAction = cancelAction;
    }

    void abort() {
      if (state == LIVE) {
        cancelSilently();
      }
      reset();
    }

    boolean isLive() {
      return state == LIVE;
    }

    /**
     * The tap is reported only when Target.cancel returned true. reset runs afterwards even if
     * cancel threw.
     */
    void onCancelled() {
      boolean dismissed = false;
      try {
        if (state == LIVE && target != null) {
          dismissed = target.cancel();
        }
      } catch (Exception e) {
        fail(e);
      }
      reset();
      if (dismissed) {
        Diagnostics.tap(screen, cancelAction);
      }
    }

    /**
     * True only when the animation was live and its Target is still alive; the session resets
     * either way.
     */
    boolean onPressed() {
      boolean alive = false;
      try {
        if (state == LIVE && target != null) {
          alive = target.isAlive();
        }
      } catch (Exception e) {
        fail(e);
      }
      reset();
      return alive;
    }

    void onProgressed(@Nullable BackEventCompat info) {
      try {
        if (info == null || target == null) {
          return;
        }
        if (state == ARMED) {
          if (!(info.getProgress() > 0f)) {
            return;
          }
          // RETRY leaves the session ARMED, so the next progress event calls begin again. Any
          // other result than BEGUN turns it OFF for the rest of the gesture.
          int result = target.begin();
          if (result == RETRY) {
            return;
          }
          if (result != BEGUN) {
            state = OFF;
            return;
          }
          state = LIVE;
        }
        if (state != LIVE) {
          return;
        }
        // A Target that died mid-gesture turns the session OFF without a cancel call.
        if (!target.isAlive()) {
          state = OFF;
          return;
        }
        target.progress(PredictiveBackMotion.travel(info.getProgress()));
      } catch (Exception e) {
        fail(e);
      }
    }

    void onStarted(@Nullable BackEventCompat info, @Nullable Target newTarget) {
      // The previous live Target is cancelled before a new one replaces it.
      if (state == LIVE) {
        cancelSilently();
      }
      reset();
      if (newTarget != null && supported() && isSwipe(info)) {
        target = newTarget;
        state = ARMED;
      } else {
        state = OFF;
      }
    }

    private void cancelSilently() {
      try {
        if (target != null) {
          target.cancel();
        }
      } catch (Exception e) {
        Diagnostics.w(
            "SalientUsuallyThey "
                + screen
                + ": cancel failed: "
                + e.getClass().getSimpleName()
                + ": "
                + e.getMessage());
        Logger.printStackTrace(e);
      }
    }

    private void fail(Exception e) {
      Diagnostics.w(
          "SalientUsuallyThey " + screen + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
      Logger.printStackTrace(e);
      if (state == LIVE) {
        cancelSilently();
      }
      state = OFF;
    }

    private void reset() {
      state = IDLE;
      target = null;
    }
  }
}
