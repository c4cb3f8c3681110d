/*
 * Binds the RelativeLayout root of R.layout.londonhakluyteveryshenlan to its single EditText
 * child. The inflate overloads inflate the layout and pass the root to bind. bind looks up the
 * EditText and either returns an instance holding it or throws a NullPointerException naming its
 * id.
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

public final class LondonhakluyteveryshenlanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Set once from the lookup in bind; the result is cast to EditText, so a view of another class
   * under this id fails with ClassCastException.
   */
  @NonNull
  public final EditText organizationhighwayssekharipuram;

  private LondonhakluyteveryshenlanBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText organizationhighwayssekharipuram) {
    this.rootView = rootView;
    this.organizationhighwayssekharipuram = organizationhighwayssekharipuram;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LondonhakluyteveryshenlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LondonhakluyteveryshenlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so root is the layout's own top view; it is added to parent by hand
    // only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.londonhakluyteveryshenlan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LondonhakluyteveryshenlanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // With a single required view, a break here can only mean organizationhighwayssekharipuram was
    // not found.
    missingId: {
      id = R.id.organizationhighwayssekharipuram;
      EditText organizationhighwayssekharipuram = ViewBindings.findChildViewById(rootView, id);
      if (organizationhighwayssekharipuram == null) {
        break missingId;
      }

      // The cast to RelativeLayout runs only after the EditText is found.
      return new LondonhakluyteveryshenlanBinding((RelativeLayout) rootView,
          organizationhighwayssekharipuram);
    }
    // Resolves the missing numeric id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
