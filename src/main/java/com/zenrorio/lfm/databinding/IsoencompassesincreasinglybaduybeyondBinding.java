/*
 * Binds the LinearLayout root of R.layout.isoencompassesincreasinglybaduybeyond to its one
 * CheckBox child, so callers can use a field instead of a lookup. The inflate overloads inflate
 * the layout and hand the root to bind. bind needs only one id lookup, because
 * socialesvillageseconomicallylatest is the root itself. A missing CheckBox id is reported by name
 * in a NullPointerException.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class IsoencompassesincreasinglybaduybeyondBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox howeverculturespreservedsciences;

  /**
   * The same object as rootView and getRoot, not a separate child; it holds the root under its
   * layout id name.
   */
  @NonNull
  public final LinearLayout socialesvillageseconomicallylatest;

  private IsoencompassesincreasinglybaduybeyondBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox howeverculturespreservedsciences,
      @NonNull LinearLayout socialesvillageseconomicallylatest) {
    this.rootView = rootView;
    this.howeverculturespreservedsciences = howeverculturespreservedsciences;
    this.socialesvillageseconomicallylatest = socialesvillageseconomicallylatest;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IsoencompassesincreasinglybaduybeyondBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IsoencompassesincreasinglybaduybeyondBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root; attaching by hand when
    // attachToParent is true requires a non-null parent.
    View root = inflater.inflate(R.layout.isoencompassesincreasinglybaduybeyond, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IsoencompassesincreasinglybaduybeyondBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Only the CheckBox can trigger the break, because the other field needs no lookup.
    missingId: {
      id = R.id.howeverculturespreservedsciences;
      CheckBox howeverculturespreservedsciences = ViewBindings.findChildViewById(rootView, id);
      if (howeverculturespreservedsciences == null) {
        break missingId;
      }

      // Taken from the root by cast, not by id, so it cannot be missing; a root that is not a
      // LinearLayout fails here with ClassCastException.
      LinearLayout socialesvillageseconomicallylatest = (LinearLayout) rootView;

      return new IsoencompassesincreasinglybaduybeyondBinding((LinearLayout) rootView,
          howeverculturespreservedsciences, socialesvillageseconomicallylatest);
    }
    // Reached only when the CheckBox lookup returned null; the id is turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
