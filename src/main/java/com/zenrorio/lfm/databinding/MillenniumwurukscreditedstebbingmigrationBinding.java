/*
 * Gives typed access to the three required views of one layout. inflate builds the view tree and
 * passes its root to bind. bind looks up each ID under that root in a fixed order. It either
 * returns a holder with every field set or throws NullPointerException naming the first ID it
 * could not find.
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

/**
 * Holds the views of R.layout.millenniumwurukscreditedstebbingmigration, the empty-state panel
 * that other layouts include: an ImageView and two TextViews under a LinearLayout root, all
 * required.
 */
public final class MillenniumwurukscreditedstebbingmigrationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView lesserlocalmetropolis;

  @NonNull
  public final TextView livingmargaritifervolcanoesregime;

  @NonNull
  public final TextView significantmountainousdoiseuropeplease;

  /**
   * Only bind calls this, after every lookup has succeeded.
   */
  private MillenniumwurukscreditedstebbingmigrationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView lesserlocalmetropolis, @NonNull TextView livingmargaritifervolcanoesregime,
      @NonNull TextView significantmountainousdoiseuropeplease) {
    this.rootView = rootView;
    this.lesserlocalmetropolis = lesserlocalmetropolis;
    this.livingmargaritifervolcanoesregime = livingmargaritifervolcanoesregime;
    this.significantmountainousdoiseuropeplease = significantmountainousdoiseuropeplease;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This root is the view to add to a hierarchy; the three fields are found beneath it.
    return rootView;
  }

  @NonNull
  public static MillenniumwurukscreditedstebbingmigrationBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Uses no parent and attaches nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MillenniumwurukscreditedstebbingmigrationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout's own root, while a non-null parent still
    // supplies its layout params.
    View root = inflater.inflate(R.layout.millenniumwurukscreditedstebbingmigration, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MillenniumwurukscreditedstebbingmigrationBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the view that was absent.
    int id;
    // Any break skips the return and falls through to the throw after the block.
    missingId: {
      id = R.id.lesserlocalmetropolis;
      ImageView lesserlocalmetropolis = ViewBindings.findChildViewById(rootView, id);
      if (lesserlocalmetropolis == null) {
        break missingId;
      }

      id = R.id.livingmargaritifervolcanoesregime;
      TextView livingmargaritifervolcanoesregime = ViewBindings.findChildViewById(rootView, id);
      if (livingmargaritifervolcanoesregime == null) {
        break missingId;
      }

      id = R.id.significantmountainousdoiseuropeplease;
      TextView significantmountainousdoiseuropeplease = ViewBindings.findChildViewById(rootView, id);
      if (significantmountainousdoiseuropeplease == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws ClassCastException.
      return new MillenniumwurukscreditedstebbingmigrationBinding((LinearLayout) rootView,
          lesserlocalmetropolis, livingmargaritifervolcanoesregime,
          significantmountainousdoiseuropeplease);
    }
    // The resource name makes the error message readable, where a bare numeric ID would not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
