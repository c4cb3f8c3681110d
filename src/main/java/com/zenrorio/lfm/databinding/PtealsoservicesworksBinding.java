/*
 * Exposes the views of the ptealsoservicesworks layout, which has a RelativeLayout root, as typed
 * fields for playback controls and a few app containers. The inflate overloads build the tree and
 * pass its root to bind. bind looks up twelve required children in a fixed order, throws on the
 * first one that is missing, and otherwise builds the instance through the private constructor.
 * All fields are non-null once an instance exists.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;
import com.zenrorio.lfm.PlayPauseButton;

/**
 * Keeps only the references that bind collected; showing or changing these controls is left to the
 * code that holds the binding.
 */
public final class PtealsoservicesworksBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final AppCompatImageButton exoNext;

  /**
   * Found under a media3 id but typed as the app's own PlayPauseButton.
   */
  @NonNull
  public final PlayPauseButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final AppCompatImageButton exoPrev;

  /**
   * A media3 UI time bar, found under the library's exo_progress id.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final AppCompatImageButton exoRepeatToggle;

  @NonNull
  public final AppCompatImageButton exoShuffle;

  @NonNull
  public final LinearLayout motorwayspadmohong;

  @NonNull
  public final LinearLayout notsakhalinjune;

  @NonNull
  public final TextView populatedinstitutionsmanagementmuchiso;

  @NonNull
  public final LinearLayout wardemakadditional;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument.
   */
  private PtealsoservicesworksBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView exoDuration, @NonNull AppCompatImageButton exoNext,
      @NonNull PlayPauseButton exoPlayPause, @NonNull TextView exoPosition,
      @NonNull AppCompatImageButton exoPrev, @NonNull DefaultTimeBar exoProgress,
      @NonNull AppCompatImageButton exoRepeatToggle, @NonNull AppCompatImageButton exoShuffle,
      @NonNull LinearLayout motorwayspadmohong, @NonNull LinearLayout notsakhalinjune,
      @NonNull TextView populatedinstitutionsmanagementmuchiso,
      @NonNull LinearLayout wardemakadditional) {
    this.rootView = rootView;
    this.exoDuration = exoDuration;
    this.exoNext = exoNext;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoProgress = exoProgress;
    this.exoRepeatToggle = exoRepeatToggle;
    this.exoShuffle = exoShuffle;
    this.motorwayspadmohong = motorwayspadmohong;
    this.notsakhalinjune = notsakhalinjune;
    this.populatedinstitutionsmanagementmuchiso = populatedinstitutionsmanagementmuchiso;
    this.wardemakadditional = wardemakadditional;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PtealsoservicesworksBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root receives no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PtealsoservicesworksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params and is never attached to here. With
    // attachToParent true, parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.ptealsoservicesworks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PtealsoservicesworksBinding bind(@NonNull View rootView) {
    // Lives outside the labelled block so the failure path can name the id that was being searched
    // when a lookup broke out.
    int id;
    missingId: {
      // The first eight ids come from the media3 UI library's R class and the last four from the
      // app's, so the layout must tag its controls with those library ids for the lookups to
      // succeed.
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
      // If the view under this id is not a PlayPauseButton, the implicit generic cast throws
      // ClassCastException rather than the missing-view error.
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
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.motorwayspadmohong;
      LinearLayout motorwayspadmohong = ViewBindings.findChildViewById(rootView, id);
      if (motorwayspadmohong == null) {
        break missingId;
      }

      id = R.id.notsakhalinjune;
      LinearLayout notsakhalinjune = ViewBindings.findChildViewById(rootView, id);
      if (notsakhalinjune == null) {
        break missingId;
      }

      id = R.id.populatedinstitutionsmanagementmuchiso;
      TextView populatedinstitutionsmanagementmuchiso = ViewBindings.findChildViewById(rootView, id);
      if (populatedinstitutionsmanagementmuchiso == null) {
        break missingId;
      }

      id = R.id.wardemakadditional;
      LinearLayout wardemakadditional = ViewBindings.findChildViewById(rootView, id);
      if (wardemakadditional == null) {
        break missingId;
      }

      // Reached only after all twelve views were found; the root must be a RelativeLayout or the
      // cast throws ClassCastException.
      return new PtealsoservicesworksBinding((RelativeLayout) rootView, exoDuration, exoNext,
          exoPlayPause, exoPosition, exoPrev, exoProgress, exoRepeatToggle, exoShuffle,
          motorwayspadmohong, notsakhalinjune, populatedinstitutionsmanagementmuchiso,
          wardemakadditional);
    }
    // Reached only through a break, with id holding the first missing id in lookup order. If both
    // exo_prev and wardemakadditional are absent, only exo_prev is reported, because the search
    // stops there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
