/*
 * Exposes the views of the provincesbaffinauthority layout, whose root must be a FrameLayout, as
 * typed fields so callers need no findViewById calls. Both inflate overloads build the view tree
 * from the layout and hand its root to bind. bind looks up ten required children by id, stops at
 * the first one that is absent, and otherwise passes them all with the root to the private
 * constructor. A returned instance therefore holds a non-null reference to every listed view, and
 * getRoot returns the same root that bind received.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;
import com.zenrorio.lfm.SeedColorWheelView;

/**
 * Only holds references to views that already exist in the tree; it adds no listeners and keeps no
 * other state.
 */
public final class ProvincesbaffinauthorityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView ansiklopedisiconstantalfredbritain;

  @NonNull
  public final SeedColorWheelView datadawaalzabaj;

  @NonNull
  public final LinearLayout expandedmaterialpark;

  @NonNull
  public final Button governortourismindian;

  /**
   * Declared as plain View, so only View methods are available on it without a further cast.
   */
  @NonNull
  public final View jiapestimateandrea;

  @NonNull
  public final Button liestinyusually;

  @NonNull
  public final LinearLayout mysticalplosrailways;

  @NonNull
  public final LinearLayout naturegloballycoffeaculturestevenss;

  @NonNull
  public final Button riaurekonstruksinaimballet;

  @NonNull
  public final TextView savannaryanmillimetres;

  /**
   * Private, so an instance can only come from bind or the inflate overloads, which check every
   * argument for null first.
   */
  private ProvincesbaffinauthorityBinding(@NonNull FrameLayout rootView,
      @NonNull TextView ansiklopedisiconstantalfredbritain,
      @NonNull SeedColorWheelView datadawaalzabaj,
      @NonNull LinearLayout expandedmaterialpark, @NonNull Button governortourismindian,
      @NonNull View jiapestimateandrea, @NonNull Button liestinyusually,
      @NonNull LinearLayout mysticalplosrailways,
      @NonNull LinearLayout naturegloballycoffeaculturestevenss,
      @NonNull Button riaurekonstruksinaimballet, @NonNull TextView savannaryanmillimetres) {
    this.rootView = rootView;
    this.ansiklopedisiconstantalfredbritain = ansiklopedisiconstantalfredbritain;
    this.datadawaalzabaj = datadawaalzabaj;
    this.expandedmaterialpark = expandedmaterialpark;
    this.governortourismindian = governortourismindian;
    this.jiapestimateandrea = jiapestimateandrea;
    this.liestinyusually = liestinyusually;
    this.mysticalplosrailways = mysticalplosrailways;
    this.naturegloballycoffeaculturestevenss = naturegloballycoffeaculturestevenss;
    this.riaurekonstruksinaimballet = riaurekonstruksinaimballet;
    this.savannaryanmillimetres = savannaryanmillimetres;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProvincesbaffinauthorityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProvincesbaffinauthorityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build layout params for the root, and false
    // keeps it detached here; the root is attached below only when asked. A true attachToParent
    // therefore needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.provincesbaffinauthority, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProvincesbaffinauthorityBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the code after it can still read the id of whichever
    // lookup failed.
    int id;
    missingId: {
      id = R.id.ansiklopedisiconstantalfredbritain;
      // The generic return is cast to the declared type, so a view that has this id but a
      // different class throws ClassCastException instead of the missing-view error.
      TextView ansiklopedisiconstantalfredbritain = ViewBindings.findChildViewById(rootView, id);
      if (ansiklopedisiconstantalfredbritain == null) {
        break missingId;
      }

      // Each step sets id before it searches, so a break leaves id on the view that failed. For
      // example, if expandedmaterialpark is absent, the first two checks pass, the third breaks,
      // and the views after it are never searched.
      id = R.id.datadawaalzabaj;
      SeedColorWheelView datadawaalzabaj = ViewBindings.findChildViewById(rootView, id);
      if (datadawaalzabaj == null) {
        break missingId;
      }

      id = R.id.expandedmaterialpark;
      LinearLayout expandedmaterialpark = ViewBindings.findChildViewById(rootView, id);
      if (expandedmaterialpark == null) {
        break missingId;
      }

      id = R.id.governortourismindian;
      Button governortourismindian = ViewBindings.findChildViewById(rootView, id);
      if (governortourismindian == null) {
        break missingId;
      }

      id = R.id.jiapestimateandrea;
      View jiapestimateandrea = ViewBindings.findChildViewById(rootView, id);
      if (jiapestimateandrea == null) {
        break missingId;
      }

      id = R.id.liestinyusually;
      Button liestinyusually = ViewBindings.findChildViewById(rootView, id);
      if (liestinyusually == null) {
        break missingId;
      }

      id = R.id.mysticalplosrailways;
      LinearLayout mysticalplosrailways = ViewBindings.findChildViewById(rootView, id);
      if (mysticalplosrailways == null) {
        break missingId;
      }

      id = R.id.naturegloballycoffeaculturestevenss;
      LinearLayout naturegloballycoffeaculturestevenss = ViewBindings.findChildViewById(rootView, id);
      if (naturegloballycoffeaculturestevenss == null) {
        break missingId;
      }

      id = R.id.riaurekonstruksinaimballet;
      Button riaurekonstruksinaimballet = ViewBindings.findChildViewById(rootView, id);
      if (riaurekonstruksinaimballet == null) {
        break missingId;
      }

      id = R.id.savannaryanmillimetres;
      TextView savannaryanmillimetres = ViewBindings.findChildViewById(rootView, id);
      if (savannaryanmillimetres == null) {
        break missingId;
      }

      // Runs only when all ten lookups succeeded. The cast needs a FrameLayout root and throws
      // ClassCastException otherwise, so any missing child is reported before a wrong root type
      // is.
      return new ProvincesbaffinauthorityBinding((FrameLayout) rootView, ansiklopedisiconstantalfredbritain,
          datadawaalzabaj, expandedmaterialpark, governortourismindian, jiapestimateandrea,
          liestinyusually, mysticalplosrailways, naturegloballycoffeaculturestevenss,
          riaurekonstruksinaimballet, savannaryanmillimetres);
    }
    // Reached only through a break. getResourceName returns the full name, such as
    // "com.zenrorio.lfm:id/datadawaalzabaj", so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
