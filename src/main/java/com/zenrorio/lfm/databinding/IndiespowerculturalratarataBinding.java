/*
 * Binds the RelativeLayout root of R.layout.indiespowerculturalratarata to its RecyclerView,
 * SwipeRefreshLayout and TextView children, so callers use fields instead of id lookups. The
 * inflate overloads inflate the layout and hand the root to bind. bind checks the three ids in
 * order and either returns an instance with every field non-null or throws a NullPointerException
 * that names the first id it could not find.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class IndiespowerculturalratarataBinding implements ViewBinding {
  /**
   * Not looked up by id; it is the view given to bind, cast to RelativeLayout, and getRoot returns
   * it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView danharanorterracesaltitude;

  @NonNull
  public final SwipeRefreshLayout factbookreligiouspte;

  @NonNull
  public final TextView rangingadministrationdawaholdrepublic;

  private IndiespowerculturalratarataBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView danharanorterracesaltitude,
      @NonNull SwipeRefreshLayout factbookreligiouspte,
      @NonNull TextView rangingadministrationdawaholdrepublic) {
    this.rootView = rootView;
    this.danharanorterracesaltitude = danharanorterracesaltitude;
    this.factbookreligiouspte = factbookreligiouspte;
    this.rangingadministrationdawaholdrepublic = rangingadministrationdawaholdrepublic;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IndiespowerculturalratarataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IndiespowerculturalratarataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root rather than parent; the root
    // is then added by hand only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.indiespowerculturalratarata, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IndiespowerculturalratarataBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Lookups stop at the first null, so with both danharanorterracesaltitude and
    // factbookreligiouspte missing, only danharanorterracesaltitude appears in the exception.
    missingId: {
      id = R.id.danharanorterracesaltitude;
      RecyclerView danharanorterracesaltitude = ViewBindings.findChildViewById(rootView, id);
      if (danharanorterracesaltitude == null) {
        break missingId;
      }

      id = R.id.factbookreligiouspte;
      SwipeRefreshLayout factbookreligiouspte = ViewBindings.findChildViewById(rootView, id);
      if (factbookreligiouspte == null) {
        break missingId;
      }

      id = R.id.rangingadministrationdawaholdrepublic;
      TextView rangingadministrationdawaholdrepublic = ViewBindings.findChildViewById(rootView, id);
      if (rangingadministrationdawaholdrepublic == null) {
        break missingId;
      }

      // The RelativeLayout cast comes after the lookups, so a root of another class fails with
      // ClassCastException only once all three children are found.
      return new IndiespowerculturalratarataBinding((RelativeLayout) rootView,
          danharanorterracesaltitude, factbookreligiouspte,
          rangingadministrationdawaholdrepublic);
    }
    // Converts the failed numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
