/*
 * Binds a tabbed screen layout whose root is a LinearLayout, giving typed fields for its toolbar,
 * tab strip, pager, stub and containers. Both inflate overloads end in bind. bind checks ten child
 * ids one after another and stops at the first one that is absent. It throws an exception naming
 * that id, or builds the holder from the found views. The rootLayout field is the root itself, so
 * it and getRoot() return the same object.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zenrorio.lfm.R;

public final class MainTabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewStub viewStub;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final RelativeLayout relativeLayout;

  private MainTabsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textView,
      @NonNull LinearLayout rootLayout,
      @NonNull ImageView imageView, @NonNull TabLayout tabLayout,
      @NonNull ViewStub viewStub,
      @NonNull Toolbar toolbar,
      @NonNull ViewPager2 viewPager,
      @NonNull AppBarLayout appBarLayout,
      @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull CardView cardView,
      @NonNull RelativeLayout relativeLayout) {
    this.rootView = rootView;
    this.textView = textView;
    this.rootLayout = rootLayout;
    this.imageView = imageView;
    this.tabLayout = tabLayout;
    this.viewStub = viewStub;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
    this.appBarLayout = appBarLayout;
    this.coordinatorLayout = coordinatorLayout;
    this.cardView = cardView;
    this.relativeLayout = relativeLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the result is detached and its root has no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the new root, which bind
    // requires; passing true would return the parent. A parent is still used for layout params,
    // and attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.smithonesearlier, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainTabsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its id.
    int id;
    missingId: {
      // findChildViewById searches the root's children and their descendants, never the root
      // itself, which is why the root's own field is taken by a cast below instead.
      id = R.id.aqilliteratureidrefpop;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // A non-LinearLayout root throws ClassCastException here, before any remaining child is
      // checked.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.centressubsistenceopenhabitatdeficiency;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.coincidesalsoeditput;
      // The result is cast to the declared type, so a view that has this id but a different class
      // fails with ClassCastException rather than the missing-view error.
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.dedicatedbrahminandrea;
      ViewStub viewStub = ViewBindings.findChildViewById(rootView, id);
      if (viewStub == null) {
        break missingId;
      }

      id = R.id.eraricklefscompositionyogyakartabaduy;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.gitathroughoutindigocommenced;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.millimetresworksschismcomplexesfoothold;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.rolesultanatemarajomessagenotesedit;
      CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.subsistenceperdanarankrizal;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.wavekooijklaudiosunited;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      // Reached only after all ten lookups returned non-null; rootView is passed twice, once as
      // the root and once as rootLayout.
      return new MainTabsBinding((LinearLayout) rootView, textView,
          rootLayout, imageView,
          tabLayout, viewStub, toolbar,
          viewPager, appBarLayout,
          coordinatorLayout, cardView,
          relativeLayout);
    }
    // Only the first gap is reported: if textView and tabLayout were both absent, id is still
    // R.id.aqilliteratureidrefpop and later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
