/*
 * Binds a media player control layout with a RelativeLayout root, exposing the label, time texts,
 * time bar, play/pause button and two image buttons. Four of the ids come from the media3 ui
 * library's resources instead of the app's, so the layout must use those library ids for bind to
 * find those views. Both inflate overloads end in bind. bind looks children up in a fixed order
 * and throws at the first missing one. The background field is the root itself.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.PlayPauseButton;
import com.zenrorio.lfm.R;

public final class PlayerControlsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final RelativeLayout exoControlsBackground;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final PlayPauseButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final LinearLayout controlsRow;

  @NonNull
  public final ImageButton primaryButton;

  @NonNull
  public final ImageButton secondaryButton;

  private PlayerControlsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView labelText,
      @NonNull RelativeLayout exoControlsBackground, @NonNull TextView exoDuration,
      @NonNull PlayPauseButton exoPlayPause, @NonNull TextView exoPosition,
      @NonNull DefaultTimeBar exoProgress, @NonNull LinearLayout controlsRow,
      @NonNull ImageButton primaryButton, @NonNull ImageButton secondaryButton) {
    this.rootView = rootView;
    this.labelText = labelText;
    this.exoControlsBackground = exoControlsBackground;
    this.exoDuration = exoDuration;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.controlsRow = controlsRow;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached instance; with no parent the root's layout params are not derived from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params; attaching is done afterwards by addView
    // so that bind receives the inflated root, not the parent. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.sidartosapudiisbnsergewanita, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerControlsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its id.
    int id;
    missingId: {
      id = R.id.alongexistedforegoingaristocracy;
      // The search covers the root's descendants only, so the root cannot satisfy any of these
      // lookups.
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // exoControlsBackground is the root itself, cast rather than searched for, and is the same
      // object getRoot() returns.
      RelativeLayout exoControlsBackground = (RelativeLayout) rootView;

      // This id belongs to androidx.media3.ui, so a layout that reuses an app id with the same
      // name would not match here.
      id = androidx.media3.ui.R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_play_pause;
      // The found view is cast to the app's PlayPauseButton, so a plain button carrying this id
      // throws ClassCastException instead of the missing-view error.
      PlayPauseButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.firstfinallycan;
      LinearLayout controlsRow = ViewBindings.findChildViewById(rootView, id);
      if (controlsRow == null) {
        break missingId;
      }

      id = R.id.seatnewfoundlandsparrow;
      ImageButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.sheerreligionsbronze;
      ImageButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      // All eight lookups found views; the root goes in twice, as the root and as
      // exoControlsBackground.
      return new PlayerControlsBinding((RelativeLayout) rootView,
          labelText, exoControlsBackground, exoDuration, exoPlayPause,
          exoPosition, exoProgress, controlsRow, primaryButton, secondaryButton);
    }
    // If exo_position and exo_progress were both missing, the break after exo_position leaves its
    // id, so only that media3 name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
