/*
 * Binds a layout with a LinearLayout root, one ImageView and five TextViews. bind resolves each
 * view by id in field order, mixing app ids with three framework ids. It either returns a binding
 * that holds all six views or throws a NullPointerException naming the first id not found. The two
 * inflate overloads differ only in whether a parent supplies layout params and receives the root.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class CapturedmerchantprincepaliyaleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView doiggiplantperfectedderives;

  @NonNull
  public final TextView hegemonyemmabalidescendants;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView vancouverwhooshincludingimmigrants;

  private CapturedmerchantprincepaliyaleBinding(@NonNull LinearLayout rootView,
      @NonNull TextView doiggiplantperfectedderives,
      @NonNull TextView hegemonyemmabalidescendants, @NonNull ImageView icon,
      @NonNull TextView summary, @NonNull TextView title,
      @NonNull TextView vancouverwhooshincludingimmigrants) {
    this.rootView = rootView;
    this.doiggiplantperfectedderives = doiggiplantperfectedderives;
    this.hegemonyemmabalidescendants = hegemonyemmabalidescendants;
    this.icon = icon;
    this.summary = summary;
    this.title = title;
    this.vancouverwhooshincludingimmigrants = vancouverwhooshincludingimmigrants;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CapturedmerchantprincepaliyaleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CapturedmerchantprincepaliyaleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while leaving attach false lets the parent build the root's layout params
    // without adding it. addView below does the attaching and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.capturedmerchantprincepaliyale, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CapturedmerchantprincepaliyaleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.doiggiplantperfectedderives;
      TextView doiggiplantperfectedderives = ViewBindings.findChildViewById(rootView, id);
      if (doiggiplantperfectedderives == null) {
        break missingId;
      }

      id = R.id.hegemonyemmabalidescendants;
      TextView hegemonyemmabalidescendants = ViewBindings.findChildViewById(rootView, id);
      if (hegemonyemmabalidescendants == null) {
        break missingId;
      }

      // These three ids come from android.R, not the app's R, so the layout must declare them as
      // @android:id/...; when one is missing, the message names it in the android package, for
      // example android:id/icon.
      id = android.R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.vancouverwhooshincludingimmigrants;
      TextView vancouverwhooshincludingimmigrants = ViewBindings.findChildViewById(rootView, id);
      if (vancouverwhooshincludingimmigrants == null) {
        break missingId;
      }

      // The root cast happens after all lookups, so a root that is not a LinearLayout shows up as
      // a ClassCastException, never as the missing-view error.
      return new CapturedmerchantprincepaliyaleBinding((LinearLayout) rootView,
          doiggiplantperfectedderives, hegemonyemmabalidescendants, icon, summary, title,
          vancouverwhooshincludingimmigrants);
    }
    // id still holds the last value assigned before the break, which is the id whose lookup
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
