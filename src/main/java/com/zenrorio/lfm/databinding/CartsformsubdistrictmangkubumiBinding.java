/*
 * Binds a layout with a LinearLayout root that holds a RecyclerView, five TextViews and two
 * Buttons, keeping each in a final public field. Both inflate overloads inflate the same layout
 * and pass its root to bind. bind looks up the eight views by id in declaration order and stops at
 * the first null, throwing a NullPointerException that names that id. Otherwise it casts the root
 * and calls the private constructor, so a binding exists only when every listed view was present.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class CartsformsubdistrictmangkubumiBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete type, so callers can use LinearLayout methods on it
   * without casting.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView asianendemicturnatlas;

  @NonNull
  public final TextView bookplantationslate;

  @NonNull
  public final TextView ecoverdeliangdoubledbeliefsusbillion;

  @NonNull
  public final TextView geriatricslivesdominanttemplesbarong;

  @NonNull
  public final TextView remainsmanagementfoundimmigrants;

  @NonNull
  public final TextView somewhatprotestantismniddesa;

  @NonNull
  public final Button southwestpenetratingpesantren;

  @NonNull
  public final Button sustaingedejapanoriginallydel;

  private CartsformsubdistrictmangkubumiBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView asianendemicturnatlas, @NonNull TextView bookplantationslate,
      @NonNull TextView ecoverdeliangdoubledbeliefsusbillion,
      @NonNull TextView geriatricslivesdominanttemplesbarong,
      @NonNull TextView remainsmanagementfoundimmigrants,
      @NonNull TextView somewhatprotestantismniddesa, @NonNull Button southwestpenetratingpesantren,
      @NonNull Button sustaingedejapanoriginallydel) {
    this.rootView = rootView;
    this.asianendemicturnatlas = asianendemicturnatlas;
    this.bookplantationslate = bookplantationslate;
    this.ecoverdeliangdoubledbeliefsusbillion = ecoverdeliangdoubledbeliefsusbillion;
    this.geriatricslivesdominanttemplesbarong = geriatricslivesdominanttemplesbarong;
    this.remainsmanagementfoundimmigrants = remainsmanagementfoundimmigrants;
    this.somewhatprotestantismniddesa = somewhatprotestantismniddesa;
    this.southwestpenetratingpesantren = southwestpenetratingpesantren;
    this.sustaingedejapanoriginallydel = sustaingedejapanoriginallydel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CartsformsubdistrictmangkubumiBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent, its own layout_ attributes are
    // not applied, and it is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CartsformsubdistrictmangkubumiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when attachToParent is true, addView does it instead, and a
    // null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.cartsformsubdistrictmangkubumi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CartsformsubdistrictmangkubumiBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The RecyclerView is checked first, so if it and a Button are both absent, the error names
      // the RecyclerView's id.
      id = R.id.asianendemicturnatlas;
      RecyclerView asianendemicturnatlas = ViewBindings.findChildViewById(rootView, id);
      if (asianendemicturnatlas == null) {
        break missingId;
      }

      id = R.id.bookplantationslate;
      TextView bookplantationslate = ViewBindings.findChildViewById(rootView, id);
      if (bookplantationslate == null) {
        break missingId;
      }

      id = R.id.ecoverdeliangdoubledbeliefsusbillion;
      TextView ecoverdeliangdoubledbeliefsusbillion = ViewBindings.findChildViewById(rootView, id);
      if (ecoverdeliangdoubledbeliefsusbillion == null) {
        break missingId;
      }

      id = R.id.geriatricslivesdominanttemplesbarong;
      TextView geriatricslivesdominanttemplesbarong = ViewBindings.findChildViewById(rootView, id);
      if (geriatricslivesdominanttemplesbarong == null) {
        break missingId;
      }

      id = R.id.remainsmanagementfoundimmigrants;
      TextView remainsmanagementfoundimmigrants = ViewBindings.findChildViewById(rootView, id);
      if (remainsmanagementfoundimmigrants == null) {
        break missingId;
      }

      id = R.id.somewhatprotestantismniddesa;
      TextView somewhatprotestantismniddesa = ViewBindings.findChildViewById(rootView, id);
      if (somewhatprotestantismniddesa == null) {
        break missingId;
      }

      id = R.id.southwestpenetratingpesantren;
      // Each lookup takes its result type from the variable, so a view with the right id but
      // another class throws ClassCastException here instead of breaking out.
      Button southwestpenetratingpesantren = ViewBindings.findChildViewById(rootView, id);
      if (southwestpenetratingpesantren == null) {
        break missingId;
      }

      id = R.id.sustaingedejapanoriginallydel;
      Button sustaingedejapanoriginallydel = ViewBindings.findChildViewById(rootView, id);
      if (sustaingedejapanoriginallydel == null) {
        break missingId;
      }

      // The LinearLayout cast runs only once all eight views exist; a different root type fails
      // with ClassCastException.
      return new CartsformsubdistrictmangkubumiBinding((LinearLayout) rootView,
          asianendemicturnatlas, bookplantationslate, ecoverdeliangdoubledbeliefsusbillion,
          geriatricslivesdominanttemplesbarong, remainsmanagementfoundimmigrants,
          somewhatprotestantismniddesa, southwestpenetratingpesantren,
          sustaingedejapanoriginallydel);
    }
    // The message carries the resolved resource name in package:id/entry form, not the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
