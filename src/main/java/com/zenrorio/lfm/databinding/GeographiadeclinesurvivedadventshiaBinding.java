/*
 * Holds direct references to the ten views under the RelativeLayout root of
 * R.layout.geographiadeclinesurvivedadventshia, so callers can reach them without their own id
 * lookups. Both inflate overloads lead to the three-argument one, which inflates the layout and
 * passes the new root to bind. bind looks up each child by id in a fixed order and builds the
 * object only when all of them are present. The first missing id ends the lookups and is reported
 * by resource name in a NullPointerException. Every field is final and set once in the private
 * constructor, so an instance keeps pointing at the views it was bound to.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import androidx.media3.ui.PlayerControlView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zenrorio.lfm.R;

public final class GeographiadeclinesurvivedadventshiaBinding implements ViewBinding {
  /**
   * The view passed to bind, kept as the layout's top-level RelativeLayout and returned by
   * getRoot; it is not looked up by id, so it can never be the view reported as missing.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView addingreflectedperformanceendangered;

  @NonNull
  public final LinearLayout agencyperspectiveschoolisocouples;

  @NonNull
  public final RelativeLayout awakeningportionhierarchyvihara;

  @NonNull
  public final CoordinatorLayout britishalliedservedmajapahitheling;

  @NonNull
  public final TabLayout contributesbastinmarkskingdom;

  @NonNull
  public final Toolbar gadjahnorelaborate;

  @NonNull
  public final ViewPager2 ministercarejvgculturallynation;

  @NonNull
  public final AppBarLayout possiblefolklorewarriordifferent;

  @NonNull
  public final TextView rangingadministrationdawaholdrepublic;

  @NonNull
  public final PlayerControlView usbillionhighcentralislandwithin;

  /**
   * Private, so instances come only from bind, which passes each argument only after it has
   * checked that argument for null.
   */
  private GeographiadeclinesurvivedadventshiaBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView addingreflectedperformanceendangered,
      @NonNull LinearLayout agencyperspectiveschoolisocouples,
      @NonNull RelativeLayout awakeningportionhierarchyvihara,
      @NonNull CoordinatorLayout britishalliedservedmajapahitheling,
      @NonNull TabLayout contributesbastinmarkskingdom, @NonNull Toolbar gadjahnorelaborate,
      @NonNull ViewPager2 ministercarejvgculturallynation,
      @NonNull AppBarLayout possiblefolklorewarriordifferent,
      @NonNull TextView rangingadministrationdawaholdrepublic,
      @NonNull PlayerControlView usbillionhighcentralislandwithin) {
    this.rootView = rootView;
    this.addingreflectedperformanceendangered = addingreflectedperformanceendangered;
    this.agencyperspectiveschoolisocouples = agencyperspectiveschoolisocouples;
    this.awakeningportionhierarchyvihara = awakeningportionhierarchyvihara;
    this.britishalliedservedmajapahitheling = britishalliedservedmajapahitheling;
    this.contributesbastinmarkskingdom = contributesbastinmarkskingdom;
    this.gadjahnorelaborate = gadjahnorelaborate;
    this.ministercarejvgculturallynation = ministercarejvgculturallynation;
    this.possiblefolklorewarriordifferent = possiblefolklorewarriordifferent;
    this.rangingadministrationdawaholdrepublic = rangingadministrationdawaholdrepublic;
    this.usbillionhighcentralislandwithin = usbillionhighcentralislandwithin;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no container to apply to; the
   * caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static GeographiadeclinesurvivedadventshiaBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because only that branch dereferences
   * it.
   */
  @NonNull
  public static GeographiadeclinesurvivedadventshiaBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still lets parent supply layout params for the root,
    // and makes inflate return the layout's own root rather than parent, which is the view bind
    // expects.
    View root = inflater.inflate(R.layout.geographiadeclinesurvivedadventshia, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps root, not parent, as the view handed to bind.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeographiadeclinesurvivedadventshiaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // id is set before each lookup, so on a break it still holds the id that failed; the checks
    // run in field order, so if both addingreflectedperformanceendangered and
    // agencyperspectiveschoolisocouples are missing, only the first is reported.
    missingId: {
      id = R.id.addingreflectedperformanceendangered;
      // Searches the views beneath rootView for this id; the result is cast to the declared type
      // on assignment, so a view of another class fails with ClassCastException rather than being
      // reported as missing.
      ImageView addingreflectedperformanceendangered = ViewBindings.findChildViewById(rootView, id);
      if (addingreflectedperformanceendangered == null) {
        break missingId;
      }

      id = R.id.agencyperspectiveschoolisocouples;
      LinearLayout agencyperspectiveschoolisocouples = ViewBindings.findChildViewById(rootView, id);
      if (agencyperspectiveschoolisocouples == null) {
        break missingId;
      }

      id = R.id.awakeningportionhierarchyvihara;
      RelativeLayout awakeningportionhierarchyvihara = ViewBindings.findChildViewById(rootView, id);
      if (awakeningportionhierarchyvihara == null) {
        break missingId;
      }

      id = R.id.britishalliedservedmajapahitheling;
      CoordinatorLayout britishalliedservedmajapahitheling = ViewBindings.findChildViewById(rootView, id);
      if (britishalliedservedmajapahitheling == null) {
        break missingId;
      }

      id = R.id.contributesbastinmarkskingdom;
      TabLayout contributesbastinmarkskingdom = ViewBindings.findChildViewById(rootView, id);
      if (contributesbastinmarkskingdom == null) {
        break missingId;
      }

      id = R.id.gadjahnorelaborate;
      Toolbar gadjahnorelaborate = ViewBindings.findChildViewById(rootView, id);
      if (gadjahnorelaborate == null) {
        break missingId;
      }

      id = R.id.ministercarejvgculturallynation;
      ViewPager2 ministercarejvgculturallynation = ViewBindings.findChildViewById(rootView, id);
      if (ministercarejvgculturallynation == null) {
        break missingId;
      }

      id = R.id.possiblefolklorewarriordifferent;
      AppBarLayout possiblefolklorewarriordifferent = ViewBindings.findChildViewById(rootView, id);
      if (possiblefolklorewarriordifferent == null) {
        break missingId;
      }

      id = R.id.rangingadministrationdawaholdrepublic;
      TextView rangingadministrationdawaholdrepublic = ViewBindings.findChildViewById(rootView, id);
      if (rangingadministrationdawaholdrepublic == null) {
        break missingId;
      }

      id = R.id.usbillionhighcentralislandwithin;
      // Last of the ten lookups; getting past this check means every required view was found.
      PlayerControlView usbillionhighcentralislandwithin = ViewBindings.findChildViewById(rootView, id);
      if (usbillionhighcentralislandwithin == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after every lookup has succeeded, so a root of another
      // class shows up as a ClassCastException, not as a missing id.
      return new GeographiadeclinesurvivedadventshiaBinding((RelativeLayout) rootView,
          addingreflectedperformanceendangered, agencyperspectiveschoolisocouples,
          awakeningportionhierarchyvihara, britishalliedservedmajapahitheling,
          contributesbastinmarkskingdom, gadjahnorelaborate, ministercarejvgculturallynation,
          possiblefolklorewarriordifferent, rangingadministrationdawaholdrepublic,
          usbillionhighcentralislandwithin);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout that lacks a required view fail at bind time instead of later,
    // when a field is read.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
