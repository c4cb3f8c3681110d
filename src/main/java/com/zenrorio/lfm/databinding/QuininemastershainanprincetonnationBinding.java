/*
 * Exposes the two buttons and two text views of the quininemastershainanprincetonnation layout,
 * whose root is a LinearLayout, as typed fields. The inflate overloads create the tree and call
 * bind. bind finds each child by id in order, throws on the first one that is missing, and
 * otherwise wraps them with the root through the private constructor, so every field of a returned
 * instance is non-null.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class QuininemastershainanprincetonnationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button afterdespitecan;

  @NonNull
  public final Button kudusjapanjawemountainousgerontology;

  @NonNull
  public final TextView remainsmanagementfoundimmigrants;

  @NonNull
  public final TextView volhistoricalunderstandlargegenomic;

  /**
   * Private, so the only way to get an instance is through bind, after each view has been found.
   */
  private QuininemastershainanprincetonnationBinding(@NonNull LinearLayout rootView,
      @NonNull Button afterdespitecan, @NonNull Button kudusjapanjawemountainousgerontology,
      @NonNull TextView remainsmanagementfoundimmigrants,
      @NonNull TextView volhistoricalunderstandlargegenomic) {
    this.rootView = rootView;
    this.afterdespitecan = afterdespitecan;
    this.kudusjapanjawemountainousgerontology = kudusjapanjawemountainousgerontology;
    this.remainsmanagementfoundimmigrants = remainsmanagementfoundimmigrants;
    this.volhistoricalunderstandlargegenomic = volhistoricalunderstandlargegenomic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuininemastershainanprincetonnationBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuininemastershainanprincetonnationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params and is never attached here; attaching happens below
    // on request, and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.quininemastershainanprincetonnation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuininemastershainanprincetonnationBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first and breaks on null. For example, if
    // remainsmanagementfoundimmigrants is absent, id still holds its id when control leaves the
    // block, and volhistoricalunderstandlargegenomic is never searched.
    missingId: {
      id = R.id.afterdespitecan;
      Button afterdespitecan = ViewBindings.findChildViewById(rootView, id);
      if (afterdespitecan == null) {
        break missingId;
      }

      id = R.id.kudusjapanjawemountainousgerontology;
      Button kudusjapanjawemountainousgerontology = ViewBindings.findChildViewById(rootView, id);
      if (kudusjapanjawemountainousgerontology == null) {
        break missingId;
      }

      id = R.id.remainsmanagementfoundimmigrants;
      TextView remainsmanagementfoundimmigrants = ViewBindings.findChildViewById(rootView, id);
      if (remainsmanagementfoundimmigrants == null) {
        break missingId;
      }

      id = R.id.volhistoricalunderstandlargegenomic;
      TextView volhistoricalunderstandlargegenomic = ViewBindings.findChildViewById(rootView, id);
      if (volhistoricalunderstandlargegenomic == null) {
        break missingId;
      }

      // Runs only when all four views were found; the cast throws ClassCastException unless the
      // root is a LinearLayout.
      return new QuininemastershainanprincetonnationBinding((LinearLayout) rootView, afterdespitecan,
          kudusjapanjawemountainousgerontology, remainsmanagementfoundimmigrants,
          volhistoricalunderstandlargegenomic);
    }
    // Only reachable through a break. getResourceName turns the stored int id into a readable name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
