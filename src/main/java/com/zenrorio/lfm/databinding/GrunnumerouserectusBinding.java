/*
 * Binds the grunnumerouserectus layout, a RelativeLayout root with a single EditText child, so
 * callers reach that child through a typed reference; inflating and binding an existing view both
 * pass through bind.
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

public final class GrunnumerouserectusBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText foundedaltitudespanningindianizationrapid;

  private GrunnumerouserectusBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText foundedaltitudespanningindianizationrapid) {
    this.rootView = rootView;
    this.foundedaltitudespanningindianizationrapid = foundedaltitudespanningindianizationrapid;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GrunnumerouserectusBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without parent-generated layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GrunnumerouserectusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while attach stays false sizes the root for that parent but returns the
    // root itself for bind. The manual addView needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.grunnumerouserectus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GrunnumerouserectusBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.foundedaltitudespanningindianizationrapid;
      EditText foundedaltitudespanningindianizationrapid = ViewBindings.findChildViewById(rootView, id);
      if (foundedaltitudespanningindianizationrapid == null) {
        break missingId;
      }

      return new GrunnumerouserectusBinding((RelativeLayout) rootView, foundedaltitudespanningindianizationrapid);
    }
    // getResourceName gives the full package:type/name form, so a root lacking the EditText yields
    // a message ending in id/foundedaltitudespanningindianizationrapid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
