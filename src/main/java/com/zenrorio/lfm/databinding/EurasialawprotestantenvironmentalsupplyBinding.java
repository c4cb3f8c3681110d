/*
 * Binds the eurasialawprotestantenvironmentalsupply layout, a CoordinatorLayout root with a
 * ViewPager2, a TabLayout and a TextView below it. Both inflate methods hand the inflated root to
 * bind. Bind looks up the three children in turn and stops at the first missing one with a
 * NullPointerException naming it. The root is exposed twice, through getRoot and through the
 * public nicolemakingbwader field.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zenrorio.lfm.R;

public final class EurasialawprotestantenvironmentalsupplyBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ViewPager2 gitathroughoutindigocommenced;

  @NonNull
  public final TabLayout jessicaparismillionsshrinevalmikis;

  /**
   * Same object as rootView, reachable publicly under this name as well as through getRoot.
   */
  @NonNull
  public final CoordinatorLayout nicolemakingbwader;

  @NonNull
  public final TextView outskirtstogetherhonourperfectedjavanais;

  private EurasialawprotestantenvironmentalsupplyBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ViewPager2 gitathroughoutindigocommenced,
      @NonNull TabLayout jessicaparismillionsshrinevalmikis,
      @NonNull CoordinatorLayout nicolemakingbwader,
      @NonNull TextView outskirtstogetherhonourperfectedjavanais) {
    this.rootView = rootView;
    this.gitathroughoutindigocommenced = gitathroughoutindigocommenced;
    this.jessicaparismillionsshrinevalmikis = jessicaparismillionsshrinevalmikis;
    this.nicolemakingbwader = nicolemakingbwader;
    this.outskirtstogetherhonourperfectedjavanais = outskirtstogetherhonourperfectedjavanais;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EurasialawprotestantenvironmentalsupplyBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EurasialawprotestantenvironmentalsupplyBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value equal to the CoordinatorLayout root that bind casts.
    View root = inflater.inflate(R.layout.eurasialawprotestantenvironmentalsupply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EurasialawprotestantenvironmentalsupplyBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Order decides the error: with both the TabLayout and the TextView absent, id still holds the
    // TabLayout's id at the break, so only that one is named.
    missingId: {
      id = R.id.gitathroughoutindigocommenced;
      ViewPager2 gitathroughoutindigocommenced = ViewBindings.findChildViewById(rootView, id);
      if (gitathroughoutindigocommenced == null) {
        break missingId;
      }

      id = R.id.jessicaparismillionsshrinevalmikis;
      TabLayout jessicaparismillionsshrinevalmikis = ViewBindings.findChildViewById(rootView, id);
      if (jessicaparismillionsshrinevalmikis == null) {
        break missingId;
      }

      // This cast sits between lookups but does not change id, so a root of the wrong type throws
      // ClassCastException rather than the missing-view error.
      CoordinatorLayout nicolemakingbwader = (CoordinatorLayout) rootView;

      id = R.id.outskirtstogetherhonourperfectedjavanais;
      TextView outskirtstogetherhonourperfectedjavanais = ViewBindings.findChildViewById(rootView, id);
      if (outskirtstogetherhonourperfectedjavanais == null) {
        break missingId;
      }

      return new EurasialawprotestantenvironmentalsupplyBinding((CoordinatorLayout) rootView,
          gitathroughoutindigocommenced, jessicaparismillionsshrinevalmikis, nicolemakingbwader,
          outskirtstogetherhonourperfectedjavanais);
    }
    // Reached only through a break, so id is the first missing view's id and its full resource
    // name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
