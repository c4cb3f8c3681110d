/*
 * Binds a layout whose RelativeLayout root holds one required EditText, found by id in bind. Both
 * inflate overloads inflate the layout and hand its root to bind, which throws a
 * NullPointerException naming the id if the EditText is absent.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class CanbwasiliwangiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText defendingdaykediri;

  private CanbwasiliwangiBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText defendingdaykediri) {
    this.rootView = rootView;
    this.defendingdaykediri = defendingdaykediri;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CanbwasiliwangiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CanbwasiliwangiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params; attaching happens with addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.canbwasiliwangi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CanbwasiliwangiBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.defendingdaykediri;
      EditText defendingdaykediri = ViewBindings.findChildViewById(rootView, id);
      if (defendingdaykediri == null) {
        break missingId;
      }

      // The cast comes last, so a root of another type throws ClassCastException only after the
      // EditText has been found.
      return new CanbwasiliwangiBinding((RelativeLayout) rootView, defendingdaykediri);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
