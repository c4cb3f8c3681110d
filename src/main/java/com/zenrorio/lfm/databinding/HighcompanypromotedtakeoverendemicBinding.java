/*
 * Binds the highcompanypromotedtakeoverendemic layout: a RelativeLayout root holding a TextView, a
 * RecyclerView and a ProgressBar. The inflate overloads create the views and delegate to bind.
 * Bind resolves the three children in order and constructs the binding only when all exist;
 * otherwise it throws with the name of the absent id. The binding holds references only and does
 * no setup of the RecyclerView.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class HighcompanypromotedtakeoverendemicBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView bibcodescidoldestalways;

  @NonNull
  public final RecyclerView decembercassavawhy;

  @NonNull
  public final ProgressBar pestilenceonesgenetic;

  private HighcompanypromotedtakeoverendemicBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView bibcodescidoldestalways, @NonNull RecyclerView decembercassavawhy,
      @NonNull ProgressBar pestilenceonesgenetic) {
    this.rootView = rootView;
    this.bibcodescidoldestalways = bibcodescidoldestalways;
    this.decembercassavawhy = decembercassavawhy;
    this.pestilenceonesgenetic = pestilenceonesgenetic;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HighcompanypromotedtakeoverendemicBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the returned root is detached and has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HighcompanypromotedtakeoverendemicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params, while attach false keeps the return value the layout
    // root. Adding happens next, so a null parent is allowed only when attachToParent is false.
    View root = inflater.inflate(R.layout.highcompanypromotedtakeoverendemic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HighcompanypromotedtakeoverendemicBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bibcodescidoldestalways;
      TextView bibcodescidoldestalways = ViewBindings.findChildViewById(rootView, id);
      if (bibcodescidoldestalways == null) {
        break missingId;
      }

      id = R.id.decembercassavawhy;
      // The lookup result is cast to RecyclerView on assignment, so a view of another class under
      // this id throws ClassCastException instead of reaching the missing-id path.
      RecyclerView decembercassavawhy = ViewBindings.findChildViewById(rootView, id);
      if (decembercassavawhy == null) {
        break missingId;
      }

      id = R.id.pestilenceonesgenetic;
      ProgressBar pestilenceonesgenetic = ViewBindings.findChildViewById(rootView, id);
      if (pestilenceonesgenetic == null) {
        break missingId;
      }

      return new HighcompanypromotedtakeoverendemicBinding((RelativeLayout) rootView,
          bibcodescidoldestalways, decembercassavawhy, pestilenceonesgenetic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
