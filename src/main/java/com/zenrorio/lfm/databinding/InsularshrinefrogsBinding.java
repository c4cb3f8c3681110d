/*
 * Binds the insularshrinefrogs layout, a RelativeLayout root with three LinearLayouts, three
 * TextViews, six ImageButtons and a media3 DefaultTimeBar, into final fields. The nine exo_ ids
 * are snake_case and their fields use the camelCase form, so exo_repeat_toggle becomes
 * exoRepeatToggle. Both inflate overloads end in bind, which finds all thirteen children in order
 * before constructing the binding. The first one missing aborts binding with an exception naming
 * it.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.media3.ui.DefaultTimeBar;
import com.zenrorio.lfm.R;

public final class InsularshrinefrogsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout couldnetworksschismoffareas;

  @NonNull
  public final TextView encompassesbuitenzorgtiestakafumi;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoNext;

  @NonNull
  public final ImageButton exoPause;

  @NonNull
  public final ImageButton exoPlay;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final ImageButton exoPrev;

  /**
   * DefaultTimeBar comes from the media3 UI library, so this binding needs that dependency on the
   * classpath to load.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final ImageButton exoRepeatToggle;

  @NonNull
  public final ImageButton exoShuffle;

  @NonNull
  public final LinearLayout naturalpatternauthoritiesgrine;

  @NonNull
  public final LinearLayout tunggalministernaturalisclericspandemics;

  private InsularshrinefrogsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout couldnetworksschismoffareas,
      @NonNull TextView encompassesbuitenzorgtiestakafumi, @NonNull TextView exoDuration,
      @NonNull ImageButton exoNext, @NonNull ImageButton exoPause, @NonNull ImageButton exoPlay,
      @NonNull TextView exoPosition, @NonNull ImageButton exoPrev,
      @NonNull DefaultTimeBar exoProgress, @NonNull ImageButton exoRepeatToggle,
      @NonNull ImageButton exoShuffle, @NonNull LinearLayout naturalpatternauthoritiesgrine,
      @NonNull LinearLayout tunggalministernaturalisclericspandemics) {
    this.rootView = rootView;
    this.couldnetworksschismoffareas = couldnetworksschismoffareas;
    this.encompassesbuitenzorgtiestakafumi = encompassesbuitenzorgtiestakafumi;
    this.exoDuration = exoDuration;
    this.exoNext = exoNext;
    this.exoPause = exoPause;
    this.exoPlay = exoPlay;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoProgress = exoProgress;
    this.exoRepeatToggle = exoRepeatToggle;
    this.exoShuffle = exoShuffle;
    this.naturalpatternauthoritiesgrine = naturalpatternauthoritiesgrine;
    this.tunggalministernaturalisclericspandemics = tunggalministernaturalisclericspandemics;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InsularshrinefrogsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no container to generate layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InsularshrinefrogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params, and attach false makes inflate return the
    // layout root that bind expects. The addView below then needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.insularshrinefrogs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InsularshrinefrogsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.couldnetworksschismoffareas;
      LinearLayout couldnetworksschismoffareas = ViewBindings.findChildViewById(rootView, id);
      if (couldnetworksschismoffareas == null) {
        break missingId;
      }

      id = R.id.encompassesbuitenzorgtiestakafumi;
      TextView encompassesbuitenzorgtiestakafumi = ViewBindings.findChildViewById(rootView, id);
      if (encompassesbuitenzorgtiestakafumi == null) {
        break missingId;
      }

      // From here the ids are exo_ resources written in snake_case, while the local and field
      // names are their camelCase forms. Renaming one in the layout means changing the R.id
      // reference here and the field together.
      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_next;
      ImageButton exoNext = ViewBindings.findChildViewById(rootView, id);
      if (exoNext == null) {
        break missingId;
      }

      id = R.id.exo_pause;
      ImageButton exoPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPause == null) {
        break missingId;
      }

      // Both exo_pause and exo_play must be present in the layout and neither is optional;
      // whichever is absent first, in the order pause then play, is the one reported.
      id = R.id.exo_play;
      ImageButton exoPlay = ViewBindings.findChildViewById(rootView, id);
      if (exoPlay == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_prev;
      ImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
      if (exoPrev == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      // The result is assigned as DefaultTimeBar, so a view of another class under exo_progress
      // throws ClassCastException here instead of taking the missing-id path.
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_repeat_toggle;
      ImageButton exoRepeatToggle = ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatToggle == null) {
        break missingId;
      }

      id = R.id.exo_shuffle;
      ImageButton exoShuffle = ViewBindings.findChildViewById(rootView, id);
      if (exoShuffle == null) {
        break missingId;
      }

      id = R.id.naturalpatternauthoritiesgrine;
      LinearLayout naturalpatternauthoritiesgrine = ViewBindings.findChildViewById(rootView, id);
      if (naturalpatternauthoritiesgrine == null) {
        break missingId;
      }

      // As the last lookup, this id is reported only when all twelve earlier children were found.
      // If exo_shuffle were also missing, exo_shuffle would be named instead, because it is
      // checked first.
      id = R.id.tunggalministernaturalisclericspandemics;
      LinearLayout tunggalministernaturalisclericspandemics = ViewBindings.findChildViewById(rootView, id);
      if (tunggalministernaturalisclericspandemics == null) {
        break missingId;
      }

      // The cast requires the bound view to be a RelativeLayout, which bind assumes of the
      // layout's root.
      return new InsularshrinefrogsBinding((RelativeLayout) rootView, couldnetworksschismoffareas,
          encompassesbuitenzorgtiestakafumi, exoDuration, exoNext, exoPause, exoPlay, exoPosition,
          exoPrev, exoProgress, exoRepeatToggle, exoShuffle, naturalpatternauthoritiesgrine,
          tunggalministernaturalisclericspandemics);
    }
    // getResourceName turns the leftover id into its package:type/name string; for example, the
    // message ends in id/exo_next when that button is the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
