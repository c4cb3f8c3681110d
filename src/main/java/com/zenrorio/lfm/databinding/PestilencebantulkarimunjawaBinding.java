/*
 * Binds the RelativeLayout root of R.layout.pestilencebantulkarimunjawa to an AppCompatButton and
 * a TextView child. The inflate overloads inflate the layout and pass the root to bind. bind looks
 * the two ids up in order and returns an instance only when both are found; otherwise it throws a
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class PestilencebantulkarimunjawaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as AppCompatButton, so the layout must provide that class or a subclass for this id, or
   * the cast in bind fails.
   */
  @NonNull
  public final AppCompatButton metropolisunitednorbigger;

  @NonNull
  public final TextView organizationhighwayssekharipuram;

  private PestilencebantulkarimunjawaBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton metropolisunitednorbigger,
      @NonNull TextView organizationhighwayssekharipuram) {
    this.rootView = rootView;
    this.metropolisunitednorbigger = metropolisunitednorbigger;
    this.organizationhighwayssekharipuram = organizationhighwayssekharipuram;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PestilencebantulkarimunjawaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PestilencebantulkarimunjawaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root for bind; attaching by hand when
    // attachToParent is true requires a non-null parent.
    View root = inflater.inflate(R.layout.pestilencebantulkarimunjawa, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PestilencebantulkarimunjawaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Checked in field order, so if the button and the text view are both missing, only
    // metropolisunitednorbigger is reported.
    missingId: {
      id = R.id.metropolisunitednorbigger;
      AppCompatButton metropolisunitednorbigger = ViewBindings.findChildViewById(rootView, id);
      if (metropolisunitednorbigger == null) {
        break missingId;
      }

      id = R.id.organizationhighwayssekharipuram;
      TextView organizationhighwayssekharipuram = ViewBindings.findChildViewById(rootView, id);
      if (organizationhighwayssekharipuram == null) {
        break missingId;
      }

      // The RelativeLayout cast happens only after both children are found.
      return new PestilencebantulkarimunjawaBinding((RelativeLayout) rootView,
          metropolisunitednorbigger, organizationhighwayssekharipuram);
    }
    // Converts the id of the failed lookup into its resource name so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
