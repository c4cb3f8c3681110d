/*
 * Binds the greatergenerallyresultedadvent layout, whose LinearLayout root holds four TextViews,
 * an ImageView and a ProgressBar, to final fields named after their ids. Both inflate overloads
 * end in bind. Bind resolves the six children one by one and hands them to the private constructor
 * only after all are found, so a returned binding never holds a null view. If any child is absent,
 * the method throws instead of returning.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class GreatergenerallyresultedadventBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView businessnumberslow;

  @NonNull
  public final TextView endsmillsnations;

  @NonNull
  public final ImageView lakshmanaeconomyeditpasisir;

  @NonNull
  public final TextView lanesagainfactssunniscomparatively;

  @NonNull
  public final TextView marignollisiliwangigramediaploughing;

  @NonNull
  public final ProgressBar spreadendsamphibiansetiyabudi;

  private GreatergenerallyresultedadventBinding(@NonNull LinearLayout rootView,
      @NonNull TextView businessnumberslow, @NonNull TextView endsmillsnations,
      @NonNull ImageView lakshmanaeconomyeditpasisir,
      @NonNull TextView lanesagainfactssunniscomparatively,
      @NonNull TextView marignollisiliwangigramediaploughing,
      @NonNull ProgressBar spreadendsamphibiansetiyabudi) {
    this.rootView = rootView;
    this.businessnumberslow = businessnumberslow;
    this.endsmillsnations = endsmillsnations;
    this.lakshmanaeconomyeditpasisir = lakshmanaeconomyeditpasisir;
    this.lanesagainfactssunniscomparatively = lanesagainfactssunniscomparatively;
    this.marignollisiliwangigramediaploughing = marignollisiliwangigramediaploughing;
    this.spreadendsamphibiansetiyabudi = spreadendsamphibiansetiyabudi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GreatergenerallyresultedadventBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new root is left detached and without parent-generated
    // layout params; the caller adds it to a hierarchy later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GreatergenerallyresultedadventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout params from parent while returning
    // the root rather than parent. The addView below then attaches it, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.greatergenerallyresultedadvent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GreatergenerallyresultedadventBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this fixed order. If businessnumberslow and endsmillsnations exist but the
      // ImageView id is absent, id is left as R.id.lakshmanaeconomyeditpasisir and the later
      // lookups are skipped, so only that first gap is reported.
      id = R.id.businessnumberslow;
      TextView businessnumberslow = ViewBindings.findChildViewById(rootView, id);
      if (businessnumberslow == null) {
        break missingId;
      }

      id = R.id.endsmillsnations;
      TextView endsmillsnations = ViewBindings.findChildViewById(rootView, id);
      if (endsmillsnations == null) {
        break missingId;
      }

      id = R.id.lakshmanaeconomyeditpasisir;
      ImageView lakshmanaeconomyeditpasisir = ViewBindings.findChildViewById(rootView, id);
      if (lakshmanaeconomyeditpasisir == null) {
        break missingId;
      }

      id = R.id.lanesagainfactssunniscomparatively;
      TextView lanesagainfactssunniscomparatively = ViewBindings.findChildViewById(rootView, id);
      if (lanesagainfactssunniscomparatively == null) {
        break missingId;
      }

      id = R.id.marignollisiliwangigramediaploughing;
      TextView marignollisiliwangigramediaploughing = ViewBindings.findChildViewById(rootView, id);
      if (marignollisiliwangigramediaploughing == null) {
        break missingId;
      }

      id = R.id.spreadendsamphibiansetiyabudi;
      // Each result is assigned to its declared type, so a view found under this id that is not a
      // ProgressBar raises ClassCastException here rather than the missing-view error.
      ProgressBar spreadendsamphibiansetiyabudi = ViewBindings.findChildViewById(rootView, id);
      if (spreadendsamphibiansetiyabudi == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; passing another kind of view fails here,
      // after every child was found.
      return new GreatergenerallyresultedadventBinding((LinearLayout) rootView, businessnumberslow,
          endsmillsnations, lakshmanaeconomyeditpasisir, lanesagainfactssunniscomparatively,
          marignollisiliwangigramediaploughing, spreadendsamphibiansetiyabudi);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
