/*
 * Binds the erastylesallpatrick layout, a FrameLayout root holding one ViewPager2. Both inflate
 * methods end in bind, which finds the pager by id. If the pager is absent, bind throws a
 * NullPointerException with the id's resource name; otherwise it casts the root and builds the
 * binding.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.zenrorio.lfm.R;

public final class ErastylesallpatrickBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Never null once constructed, since bind throws before construction when the pager is absent.
   */
  @NonNull
  public final ViewPager2 nationalolderemigres;

  private ErastylesallpatrickBinding(@NonNull FrameLayout rootView,
      @NonNull ViewPager2 nationalolderemigres) {
    this.rootView = rootView;
    this.nationalolderemigres = nationalolderemigres;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErastylesallpatrickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErastylesallpatrickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout's own root, which bind then casts to FrameLayout.
    View root = inflater.inflate(R.layout.erastylesallpatrick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErastylesallpatrickBinding bind(@NonNull View rootView) {
    int id = R.id.nationalolderemigres;
    ViewPager2 nationalolderemigres = ViewBindings.findChildViewById(rootView, id);
    if (nationalolderemigres == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ErastylesallpatrickBinding((FrameLayout) rootView, nationalolderemigres);
  }
}
