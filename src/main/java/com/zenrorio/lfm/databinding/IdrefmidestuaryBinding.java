/*
 * Binds the idrefmidestuary layout to typed fields: a RelativeLayout root with an ImageView, three
 * TextViews, four AppCompatButtons and a LinearLayout, plus the root itself under a second name.
 * Both inflate overloads inflate the layout and pass its root to bind. Bind checks the nine
 * children in a fixed order and builds the object through the private constructor once all are
 * present. The first absent child ends binding with an exception carrying that id's resource name,
 * so no binding exists with a null field.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class IdrefmidestuaryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the same RelativeLayout object as rootView, so changes made through either reference
   * affect one view.
   */
  @NonNull
  public final RelativeLayout analysishannahgorontalo;

  @NonNull
  public final ImageView betawisendsdid;

  @NonNull
  public final AppCompatButton commencedafanasijpursuedfrankseptember;

  @NonNull
  public final TextView fendallreprisalfestschriftfound;

  @NonNull
  public final TextView geneticrevolvingcrops;

  @NonNull
  public final TextView mediawildlifecomingkelamin;

  @NonNull
  public final AppCompatButton popesupportedwwwlittlecoffeeplacecomlegitimised;

  @NonNull
  public final AppCompatButton readingedittirtalanguageseditatlasother;

  @NonNull
  public final LinearLayout rubberpossiblypart;

  @NonNull
  public final AppCompatButton tantuformalarchipelagosliessignature;

  private IdrefmidestuaryBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout analysishannahgorontalo, @NonNull ImageView betawisendsdid,
      @NonNull AppCompatButton commencedafanasijpursuedfrankseptember,
      @NonNull TextView fendallreprisalfestschriftfound,
      @NonNull TextView geneticrevolvingcrops, @NonNull TextView mediawildlifecomingkelamin,
      @NonNull AppCompatButton popesupportedwwwlittlecoffeeplacecomlegitimised,
      @NonNull AppCompatButton readingedittirtalanguageseditatlasother,
      @NonNull LinearLayout rubberpossiblypart,
      @NonNull AppCompatButton tantuformalarchipelagosliessignature) {
    this.rootView = rootView;
    this.analysishannahgorontalo = analysishannahgorontalo;
    this.betawisendsdid = betawisendsdid;
    this.commencedafanasijpursuedfrankseptember = commencedafanasijpursuedfrankseptember;
    this.fendallreprisalfestschriftfound = fendallreprisalfestschriftfound;
    this.geneticrevolvingcrops = geneticrevolvingcrops;
    this.mediawildlifecomingkelamin = mediawildlifecomingkelamin;
    this.popesupportedwwwlittlecoffeeplacecomlegitimised = popesupportedwwwlittlecoffeeplacecomlegitimised;
    this.readingedittirtalanguageseditatlasother = readingedittirtalanguageseditatlasother;
    this.rubberpossiblypart = rubberpossiblypart;
    this.tantuformalarchipelagosliessignature = tantuformalarchipelagosliessignature;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IdrefmidestuaryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root carries no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IdrefmidestuaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, while attach false keeps the return value the inflated
    // root rather than the parent. The root is added just after when requested, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.idrefmidestuary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IdrefmidestuaryBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The root is taken by cast rather than a lookup, so this entry can never be reported
      // missing; the cast throws ClassCastException if rootView is not a RelativeLayout.
      RelativeLayout analysishannahgorontalo = (RelativeLayout) rootView;

      id = R.id.betawisendsdid;
      ImageView betawisendsdid = ViewBindings.findChildViewById(rootView, id);
      if (betawisendsdid == null) {
        break missingId;
      }

      id = R.id.commencedafanasijpursuedfrankseptember;
      // Three more AppCompatButton lookups follow this one. Each is typed on assignment, so a view
      // of another class with one of these ids throws ClassCastException rather than the
      // missing-view error.
      AppCompatButton commencedafanasijpursuedfrankseptember = ViewBindings.findChildViewById(rootView, id);
      if (commencedafanasijpursuedfrankseptember == null) {
        break missingId;
      }

      id = R.id.fendallreprisalfestschriftfound;
      TextView fendallreprisalfestschriftfound = ViewBindings.findChildViewById(rootView, id);
      if (fendallreprisalfestschriftfound == null) {
        break missingId;
      }

      id = R.id.geneticrevolvingcrops;
      TextView geneticrevolvingcrops = ViewBindings.findChildViewById(rootView, id);
      if (geneticrevolvingcrops == null) {
        break missingId;
      }

      id = R.id.mediawildlifecomingkelamin;
      TextView mediawildlifecomingkelamin = ViewBindings.findChildViewById(rootView, id);
      if (mediawildlifecomingkelamin == null) {
        break missingId;
      }

      id = R.id.popesupportedwwwlittlecoffeeplacecomlegitimised;
      AppCompatButton popesupportedwwwlittlecoffeeplacecomlegitimised = ViewBindings.findChildViewById(rootView, id);
      if (popesupportedwwwlittlecoffeeplacecomlegitimised == null) {
        break missingId;
      }

      id = R.id.readingedittirtalanguageseditatlasother;
      AppCompatButton readingedittirtalanguageseditatlasother = ViewBindings.findChildViewById(rootView, id);
      if (readingedittirtalanguageseditatlasother == null) {
        break missingId;
      }

      id = R.id.rubberpossiblypart;
      // If every earlier lookup succeeded but rubberpossiblypart is absent, id still holds
      // R.id.rubberpossiblypart when the block is left. In that case
      // tantuformalarchipelagosliessignature is never searched, and the message names
      // rubberpossiblypart.
      LinearLayout rubberpossiblypart = ViewBindings.findChildViewById(rootView, id);
      if (rubberpossiblypart == null) {
        break missingId;
      }

      id = R.id.tantuformalarchipelagosliessignature;
      AppCompatButton tantuformalarchipelagosliessignature = ViewBindings.findChildViewById(rootView, id);
      if (tantuformalarchipelagosliessignature == null) {
        break missingId;
      }

      // rootView appears twice in the constructor call, once as the root and once as
      // analysishannahgorontalo, which is how both fields end up holding one object.
      return new IdrefmidestuaryBinding((RelativeLayout) rootView, analysishannahgorontalo,
          betawisendsdid, commencedafanasijpursuedfrankseptember, fendallreprisalfestschriftfound,
          geneticrevolvingcrops, mediawildlifecomingkelamin,
          popesupportedwwwlittlecoffeeplacecomlegitimised, readingedittirtalanguageseditatlasother,
          rubberpossiblypart, tantuformalarchipelagosliessignature);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as NullPointerException, so callers that catch only other exception
    // types will see it propagate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
