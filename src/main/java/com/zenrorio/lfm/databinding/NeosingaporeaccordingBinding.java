/*
 * Binds the RelativeLayout root of R.layout.neosingaporeaccording to its two TextView children.
 * The inflate overloads inflate the layout and pass the root to bind. bind looks the two ids up in
 * order and returns an instance only when both are found; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class NeosingaporeaccordingBinding implements ViewBinding {
  /**
   * Not found by id; it is the view passed to bind, cast to RelativeLayout, and getRoot returns
   * it.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as TextView here, so a layout that declares an AppCompatTextView for this id still
   * binds, since that class is a TextView subclass.
   */
  @NonNull
  public final TextView activedemographicchainanimisticroof;

  @NonNull
  public final TextView henceeconomicallywartyregion;

  private NeosingaporeaccordingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView activedemographicchainanimisticroof,
      @NonNull TextView henceeconomicallywartyregion) {
    this.rootView = rootView;
    this.activedemographicchainanimisticroof = activedemographicchainanimisticroof;
    this.henceeconomicallywartyregion = henceeconomicallywartyregion;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NeosingaporeaccordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NeosingaporeaccordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root rather than parent; attaching by
    // hand when attachToParent is true requires a non-null parent.
    View root = inflater.inflate(R.layout.neosingaporeaccording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NeosingaporeaccordingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // The order decides what is reported: if both ids are missing, the message names
    // activedemographicchainanimisticroof, the first one checked.
    missingId: {
      id = R.id.activedemographicchainanimisticroof;
      TextView activedemographicchainanimisticroof = ViewBindings.findChildViewById(rootView, id);
      if (activedemographicchainanimisticroof == null) {
        break missingId;
      }

      id = R.id.henceeconomicallywartyregion;
      TextView henceeconomicallywartyregion = ViewBindings.findChildViewById(rootView, id);
      if (henceeconomicallywartyregion == null) {
        break missingId;
      }

      // The cast to RelativeLayout comes after both lookups, so a root of another class fails with
      // ClassCastException only when both children exist.
      return new NeosingaporeaccordingBinding((RelativeLayout) rootView,
          activedemographicchainanimisticroof, henceeconomicallywartyregion);
    }
    // Turns the failed numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
