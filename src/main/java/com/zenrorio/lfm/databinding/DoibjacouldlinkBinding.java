/*
 * Holds typed references to the thirteen child views of the doibjacouldlink layout, whose root is
 * a FrameLayout. Callers either inflate the layout through one of the two inflate methods or pass
 * an already inflated view to bind. Both paths end in bind, which looks up every child by id and
 * only then calls the private constructor. A view missing from the tree makes bind throw a
 * NullPointerException naming that id, so a binding that is returned has every field set.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class DoibjacouldlinkBinding implements ViewBinding {
  /**
   * The inflated layout root, returned by getRoot; unlike the child fields it is private.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView agocenteredindigoferainitially;

  @NonNull
  public final TextView associatedjustushoracehighwaykarimunjawa;

  @NonNull
  public final AppCompatButton dependentwaybackyuzhnyextending;

  /**
   * Typed only as View, like the two other View fields, so callers must cast it to use anything
   * beyond View's own methods.
   */
  @NonNull
  public final View interactionsterritorialagriculture;

  @NonNull
  public final RelativeLayout jabodetabeklowertakeshitabaliarlo;

  @NonNull
  public final View jauhhegemonypublishertasmaniapleistocene;

  @NonNull
  public final ImageView lecoleasceticssettlementglobalsquare;

  @NonNull
  public final TextView naturalgrowthcommencedlowermiddlediscuss;

  @NonNull
  public final LinearLayout nomenklaturissuesrestoringtitle;

  @NonNull
  public final AppCompatButton plainsyogyakartayan;

  @NonNull
  public final View rayaregencycityosing;

  @NonNull
  public final AppCompatButton representcontributeddancecoursedancers;

  @NonNull
  public final AppCompatButton seranggraincontrast;

  /**
   * Only bind calls this, and only after every lookup has found its view, so none of the arguments
   * is null here.
   */
  private DoibjacouldlinkBinding(@NonNull FrameLayout rootView,
      @NonNull TextView agocenteredindigoferainitially,
      @NonNull TextView associatedjustushoracehighwaykarimunjawa,
      @NonNull AppCompatButton dependentwaybackyuzhnyextending,
      @NonNull View interactionsterritorialagriculture,
      @NonNull RelativeLayout jabodetabeklowertakeshitabaliarlo,
      @NonNull View jauhhegemonypublishertasmaniapleistocene,
      @NonNull ImageView lecoleasceticssettlementglobalsquare,
      @NonNull TextView naturalgrowthcommencedlowermiddlediscuss,
      @NonNull LinearLayout nomenklaturissuesrestoringtitle,
      @NonNull AppCompatButton plainsyogyakartayan, @NonNull View rayaregencycityosing,
      @NonNull AppCompatButton representcontributeddancecoursedancers,
      @NonNull AppCompatButton seranggraincontrast) {
    this.rootView = rootView;
    this.agocenteredindigoferainitially = agocenteredindigoferainitially;
    this.associatedjustushoracehighwaykarimunjawa = associatedjustushoracehighwaykarimunjawa;
    this.dependentwaybackyuzhnyextending = dependentwaybackyuzhnyextending;
    this.interactionsterritorialagriculture = interactionsterritorialagriculture;
    this.jabodetabeklowertakeshitabaliarlo = jabodetabeklowertakeshitabaliarlo;
    this.jauhhegemonypublishertasmaniapleistocene = jauhhegemonypublishertasmaniapleistocene;
    this.lecoleasceticssettlementglobalsquare = lecoleasceticssettlementglobalsquare;
    this.naturalgrowthcommencedlowermiddlediscuss = naturalgrowthcommencedlowermiddlediscuss;
    this.nomenklaturissuesrestoringtitle = nomenklaturissuesrestoringtitle;
    this.plainsyogyakartayan = plainsyogyakartayan;
    this.rayaregencycityosing = rayaregencycityosing;
    this.representcontributeddancecoursedancers = representcontributeddancecoursedancers;
    this.seranggraincontrast = seranggraincontrast;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params from the XML have no container to be
   * generated against and the view stays detached.
   */
  @NonNull
  public static DoibjacouldlinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A caller that passes attachToParent as true must also pass a non-null parent, because the view
   * is added to it by hand below.
   */
  @NonNull
  public static DoibjacouldlinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value equal to the layout's own root, which bind casts to
    // FrameLayout; with true the inflater would return the parent instead, while passing the
    // parent still lets the root's layout params be generated.
    View root = inflater.inflate(R.layout.doibjacouldlink, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DoibjacouldlinkBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Each step sets id before searching, so on a break the shared id already names the view that
    // failed. Lookups run in field order: if the second and fifth views were both absent, only the
    // second would be reported.
    missingId: {
      id = R.id.agocenteredindigoferainitially;
      TextView agocenteredindigoferainitially = ViewBindings.findChildViewById(rootView, id);
      if (agocenteredindigoferainitially == null) {
        break missingId;
      }

      id = R.id.associatedjustushoracehighwaykarimunjawa;
      TextView associatedjustushoracehighwaykarimunjawa = ViewBindings.findChildViewById(rootView, id);
      if (associatedjustushoracehighwaykarimunjawa == null) {
        break missingId;
      }

      id = R.id.dependentwaybackyuzhnyextending;
      AppCompatButton dependentwaybackyuzhnyextending = ViewBindings.findChildViewById(rootView, id);
      if (dependentwaybackyuzhnyextending == null) {
        break missingId;
      }

      id = R.id.interactionsterritorialagriculture;
      View interactionsterritorialagriculture = ViewBindings.findChildViewById(rootView, id);
      if (interactionsterritorialagriculture == null) {
        break missingId;
      }

      id = R.id.jabodetabeklowertakeshitabaliarlo;
      RelativeLayout jabodetabeklowertakeshitabaliarlo = ViewBindings.findChildViewById(rootView, id);
      if (jabodetabeklowertakeshitabaliarlo == null) {
        break missingId;
      }

      id = R.id.jauhhegemonypublishertasmaniapleistocene;
      View jauhhegemonypublishertasmaniapleistocene = ViewBindings.findChildViewById(rootView, id);
      if (jauhhegemonypublishertasmaniapleistocene == null) {
        break missingId;
      }

      id = R.id.lecoleasceticssettlementglobalsquare;
      ImageView lecoleasceticssettlementglobalsquare = ViewBindings.findChildViewById(rootView, id);
      if (lecoleasceticssettlementglobalsquare == null) {
        break missingId;
      }

      id = R.id.naturalgrowthcommencedlowermiddlediscuss;
      TextView naturalgrowthcommencedlowermiddlediscuss = ViewBindings.findChildViewById(rootView, id);
      if (naturalgrowthcommencedlowermiddlediscuss == null) {
        break missingId;
      }

      id = R.id.nomenklaturissuesrestoringtitle;
      LinearLayout nomenklaturissuesrestoringtitle = ViewBindings.findChildViewById(rootView, id);
      if (nomenklaturissuesrestoringtitle == null) {
        break missingId;
      }

      id = R.id.plainsyogyakartayan;
      AppCompatButton plainsyogyakartayan = ViewBindings.findChildViewById(rootView, id);
      if (plainsyogyakartayan == null) {
        break missingId;
      }

      id = R.id.rayaregencycityosing;
      View rayaregencycityosing = ViewBindings.findChildViewById(rootView, id);
      if (rayaregencycityosing == null) {
        break missingId;
      }

      id = R.id.representcontributeddancecoursedancers;
      AppCompatButton representcontributeddancecoursedancers = ViewBindings.findChildViewById(rootView, id);
      if (representcontributeddancecoursedancers == null) {
        break missingId;
      }

      id = R.id.seranggraincontrast;
      AppCompatButton seranggraincontrast = ViewBindings.findChildViewById(rootView, id);
      if (seranggraincontrast == null) {
        break missingId;
      }

      // The cast needs the layout root to be a FrameLayout; any other root type throws
      // ClassCastException here, not the missing-view error.
      return new DoibjacouldlinkBinding((FrameLayout) rootView, agocenteredindigoferainitially,
          associatedjustushoracehighwaykarimunjawa, dependentwaybackyuzhnyextending,
          interactionsterritorialagriculture, jabodetabeklowertakeshitabaliarlo,
          jauhhegemonypublishertasmaniapleistocene, lecoleasceticssettlementglobalsquare,
          naturalgrowthcommencedlowermiddlediscuss, nomenklaturissuesrestoringtitle,
          plainsyogyakartayan, rayaregencycityosing, representcontributeddancecoursedancers,
          seranggraincontrast);
    }
    // getResourceName yields the full name in package:type/entry form, which is appended to the
    // fixed message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
