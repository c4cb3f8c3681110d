/*
 * Wraps an inflated player-controls layout in an object that holds a typed reference to each of
 * its ten required child views plus the LinearLayout root. Callers either use one of the two
 * inflate overloads, which both end in bind, or pass an already inflated view straight to bind.
 * bind looks up each child by id in a fixed order. It throws a NullPointerException naming the
 * first id it cannot find, so a built instance never holds a null view. The fields are final, so
 * an instance never changes once built.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.PlayPauseButton;
import com.zenrorio.lfm.PlayerTimeBar;
import com.zenrorio.lfm.R;

@SuppressWarnings("PMD")
public final class PlayerControlsBinding implements ViewBinding {
  /**
   * The inflated layout root, kept private and reached only through getRoot, which returns it
   * already typed as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The ids for the exo-prefixed views come from the media3 UI library's R class rather than the
   * app's, so the layout must declare these exact ids for bind to find them.
   */
  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final AppCompatImageButton exoNext;

  @NonNull
  public final PlayPauseButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final AppCompatImageButton exoPrev;

  @NonNull
  public final PlayerTimeBar exoProgress;

  @NonNull
  public final AppCompatImageButton exoRepeatToggle;

  @NonNull
  public final AppCompatImageButton exoShuffle;

  /**
   * These two containers use app-declared ids and are looked up last, after every media3 id.
   */
  @NonNull
  public final LinearLayout leftLayout;

  @NonNull
  public final LinearLayout rightLayout;

  /**
   * Private: instances come only from bind, which has already checked every argument for null.
   */
  private PlayerControlsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView exoDuration, @NonNull AppCompatImageButton exoNext,
      @NonNull PlayPauseButton exoPlayPause, @NonNull TextView exoPosition,
      @NonNull AppCompatImageButton exoPrev, @NonNull PlayerTimeBar exoProgress,
      @NonNull AppCompatImageButton exoRepeatToggle, @NonNull AppCompatImageButton exoShuffle,
      @NonNull LinearLayout leftLayout, @NonNull LinearLayout rightLayout) {
    this.rootView = rootView;
    this.exoDuration = exoDuration;
    this.exoNext = exoNext;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoProgress = exoProgress;
    this.exoRepeatToggle = exoRepeatToggle;
    this.exoShuffle = exoShuffle;
    this.leftLayout = leftLayout;
    this.rightLayout = rightLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the parent only supplies layout params, and attaching is done
    // by hand below; this keeps root as the returned view rather than the parent. If
    // attachToParent is true while parent is null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.foxtailmarshurbanlineages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerControlsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is assigned before every lookup so that, on a break, it still holds the id of the view
      // that was missing. Because lookups run in this order, only the first absent id is ever
      // reported.
      id = androidx.media3.ui.R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_next;
      AppCompatImageButton exoNext = ViewBindings.findChildViewById(rootView, id);
      if (exoNext == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_play_pause;
      PlayPauseButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_prev;
      AppCompatImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
      if (exoPrev == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_progress;
      PlayerTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_repeat_toggle;
      AppCompatImageButton exoRepeatToggle = ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatToggle == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_shuffle;
      AppCompatImageButton exoShuffle = ViewBindings.findChildViewById(rootView, id);
      if (exoShuffle == null) {
        break missingId;
      }

      id = R.id.kewarganegaraantoursoutheuropeansxii;
      LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftLayout == null) {
        break missingId;
      }

      id = R.id.yuleoldestjanuariusother;
      LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here, but only after all ten child lookups have succeeded.
      return new PlayerControlsBinding((LinearLayout) rootView, exoDuration, exoNext,
          exoPlayPause, exoPosition, exoPrev, exoProgress, exoRepeatToggle, exoShuffle, leftLayout,
          rightLayout);
    }
    // Example: if exo_duration is found but exo_next is not, the break leaves id at exo_next, and
    // getResourceName turns it into its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
