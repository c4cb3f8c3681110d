/*
 * Holds typed references to the two views of a layout whose root is a LinearLayout. inflate
 * inflates it and passes the root to bind, which looks up both ids and throws a
 * NullPointerException naming the first one missing.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class LoadingIndicatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pppstevenssklaudiosbetawishub;

  @NonNull
  public final ProgressBar yulearchipelagosthousandproficiency;

  private LoadingIndicatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pppstevenssklaudiosbetawishub,
      @NonNull ProgressBar yulearchipelagosthousandproficiency) {
    this.rootView = rootView;
    this.pppstevenssklaudiosbetawishub = pppstevenssklaudiosbetawishub;
    this.yulearchipelagosthousandproficiency = yulearchipelagosthousandproficiency;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingIndicatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then attached with addView, so the layout's root, not parent, is what
    // gets bound.
    View root = inflater.inflate(R.layout.academicploughingmagpieyawagroningen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingIndicatorBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the message can name whichever view was absent.
    int id;
    missingId: {
      id = R.id.pppstevenssklaudiosbetawishub;
      TextView pppstevenssklaudiosbetawishub = ViewBindings.findChildViewById(rootView, id);
      if (pppstevenssklaudiosbetawishub == null) {
        break missingId;
      }

      id = R.id.yulearchipelagosthousandproficiency;
      ProgressBar yulearchipelagosthousandproficiency = ViewBindings.findChildViewById(rootView, id);
      if (yulearchipelagosthousandproficiency == null) {
        break missingId;
      }

      // Reached only when both views were found; the root must be a LinearLayout for this cast.
      return new LoadingIndicatorBinding((LinearLayout) rootView, pppstevenssklaudiosbetawishub,
          yulearchipelagosthousandproficiency);
    }
    // Reached only through break missingId, so the exception names the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
