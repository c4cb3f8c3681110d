/*
 * Binds the frogsknownout layout, a RelativeLayout root holding one AppCompatButton and one
 * TextView, into typed final fields. Callers either inflate the layout through one of the two
 * inflate overloads or pass an already inflated root to bind. Both routes end in bind, which looks
 * up each child by id and builds the object through the private constructor. A missing child stops
 * construction with an exception naming its resource.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class FrogsknownoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton commencedafanasijpursuedfrankseptember;

  @NonNull
  public final TextView foundedaltitudespanningindianizationrapid;

  private FrogsknownoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton commencedafanasijpursuedfrankseptember,
      @NonNull TextView foundedaltitudespanningindianizationrapid) {
    this.rootView = rootView;
    this.commencedafanasijpursuedfrankseptember = commencedafanasijpursuedfrankseptember;
    this.foundedaltitudespanningindianizationrapid = foundedaltitudespanningindianizationrapid;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrogsknownoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrogsknownoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the parent supply layout params while still
    // returning the layout root itself, which bind needs. The root is then added by hand when
    // asked, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.frogsknownout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrogsknownoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.commencedafanasijpursuedfrankseptember;
      AppCompatButton commencedafanasijpursuedfrankseptember = ViewBindings.findChildViewById(rootView, id);
      if (commencedafanasijpursuedfrankseptember == null) {
        break missingId;
      }

      id = R.id.foundedaltitudespanningindianizationrapid;
      TextView foundedaltitudespanningindianizationrapid = ViewBindings.findChildViewById(rootView, id);
      if (foundedaltitudespanningindianizationrapid == null) {
        break missingId;
      }

      return new FrogsknownoutBinding((RelativeLayout) rootView, commencedafanasijpursuedfrankseptember,
          foundedaltitudespanningindianizationrapid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
