/*
 * Binds the tenggerrhacophoruspurnamawestward layout: a LinearLayout root holding a SwitchCompat,
 * an ImageView and a TextView. inflate builds the tree and calls bind, which resolves the three
 * children in order. bind fails with the first missing id's name, or returns an object whose final
 * fields point into that tree.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class TenggerrhacophoruspurnamawestwardBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat frogsworksniddesautamajalan;

  @NonNull
  public final ImageView iwanoindiangorontalowithincreated;

  @NonNull
  public final TextView provincesindiesstatistikirelandbritish;

  /**
   * Only bind reaches this constructor, after all three lookups succeed, which keeps the fields
   * non-null.
   */
  private TenggerrhacophoruspurnamawestwardBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat frogsworksniddesautamajalan,
      @NonNull ImageView iwanoindiangorontalowithincreated,
      @NonNull TextView provincesindiesstatistikirelandbritish) {
    this.rootView = rootView;
    this.frogsworksniddesautamajalan = frogsworksniddesautamajalan;
    this.iwanoindiangorontalowithincreated = iwanoindiangorontalowithincreated;
    this.provincesindiesstatistikirelandbritish = provincesindiesstatistikirelandbritish;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static TenggerrhacophoruspurnamawestwardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TenggerrhacophoruspurnamawestwardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the root itself, not the parent, because attachToRoot is false; a given parent only
    // shapes the root's layout params before the manual attach below.
    View root = inflater.inflate(R.layout.tenggerrhacophoruspurnamawestward, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TenggerrhacophoruspurnamawestwardBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A break jumps past the constructor to the throw, with id naming the view that was absent. If
    // only the ImageView is missing, for example, id is R.id.iwanoindiangorontalowithincreated,
    // and the SwitchCompat found before it is discarded.
    missingId: {
      id = R.id.frogsworksniddesautamajalan;
      // The generic result is cast to SwitchCompat here, so a view of another class under this id
      // throws ClassCastException rather than counting as missing.
      SwitchCompat frogsworksniddesautamajalan = ViewBindings.findChildViewById(rootView, id);
      if (frogsworksniddesautamajalan == null) {
        break missingId;
      }

      id = R.id.iwanoindiangorontalowithincreated;
      ImageView iwanoindiangorontalowithincreated = ViewBindings.findChildViewById(rootView, id);
      if (iwanoindiangorontalowithincreated == null) {
        break missingId;
      }

      id = R.id.provincesindiesstatistikirelandbritish;
      TextView provincesindiesstatistikirelandbritish = ViewBindings.findChildViewById(rootView, id);
      if (provincesindiesstatistikirelandbritish == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws after every child was found.
      return new TenggerrhacophoruspurnamawestwardBinding((LinearLayout) rootView,
          frogsworksniddesautamajalan, iwanoindiangorontalowithincreated,
          provincesindiesstatistikirelandbritish);
    }
    // Converts the failed numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
