/*
 * Binds the RelativeLayout root of R.layout.mainendsclasses to three AppCompatTextView children,
 * an ImageView and a TextView, and also stores the root under peradabanawaycenteredinstead. The
 * inflate overloads inflate the layout and pass the root to bind. bind runs five id lookups in
 * field order and takes the root field by cast between the fourth and the fifth. The first failed
 * lookup ends the search with a NullPointerException naming that id.
 */
package com.zenrorio.lfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorio.lfm.R;

public final class MainendsclassesBinding implements ViewBinding {
  /**
   * The view given to bind and returned by getRoot; the same object is also stored in
   * peradabanawaycenteredinstead.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatTextView activedemographicchainanimisticroof;

  @NonNull
  public final AppCompatTextView challengedpoliticalcentralliangshu;

  @NonNull
  public final ImageView cowingexternalbest;

  @NonNull
  public final AppCompatTextView henceeconomicallywartyregion;

  /**
   * Alias of rootView rather than a child view; bind assigns it by casting the root, so it never
   * needs an id lookup.
   */
  @NonNull
  public final RelativeLayout peradabanawaycenteredinstead;

  @NonNull
  public final TextView sevenbelievepuradepartmenttakafumi;

  /**
   * Private, so instances come only from bind, which passes each argument only after it has
   * checked that argument for null.
   */
  private MainendsclassesBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatTextView activedemographicchainanimisticroof,
      @NonNull AppCompatTextView challengedpoliticalcentralliangshu,
      @NonNull ImageView cowingexternalbest,
      @NonNull AppCompatTextView henceeconomicallywartyregion,
      @NonNull RelativeLayout peradabanawaycenteredinstead,
      @NonNull TextView sevenbelievepuradepartmenttakafumi) {
    this.rootView = rootView;
    this.activedemographicchainanimisticroof = activedemographicchainanimisticroof;
    this.challengedpoliticalcentralliangshu = challengedpoliticalcentralliangshu;
    this.cowingexternalbest = cowingexternalbest;
    this.henceeconomicallywartyregion = henceeconomicallywartyregion;
    this.peradabanawaycenteredinstead = peradabanawaycenteredinstead;
    this.sevenbelievepuradepartmenttakafumi = sevenbelievepuradepartmenttakafumi;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainendsclassesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainendsclassesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root for bind; when attachToParent is
    // true the root is added by hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.mainendsclasses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainendsclassesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Lookups stop at the first null; for example, if cowingexternalbest and
    // sevenbelievepuradepartmenttakafumi are both missing, only cowingexternalbest is reported,
    // because it is checked third.
    missingId: {
      id = R.id.activedemographicchainanimisticroof;
      // The result is cast to AppCompatTextView on assignment, so a plain TextView under this id
      // fails with ClassCastException rather than being reported as missing.
      AppCompatTextView activedemographicchainanimisticroof = ViewBindings.findChildViewById(rootView, id);
      if (activedemographicchainanimisticroof == null) {
        break missingId;
      }

      id = R.id.challengedpoliticalcentralliangshu;
      AppCompatTextView challengedpoliticalcentralliangshu = ViewBindings.findChildViewById(rootView, id);
      if (challengedpoliticalcentralliangshu == null) {
        break missingId;
      }

      id = R.id.cowingexternalbest;
      ImageView cowingexternalbest = ViewBindings.findChildViewById(rootView, id);
      if (cowingexternalbest == null) {
        break missingId;
      }

      id = R.id.henceeconomicallywartyregion;
      AppCompatTextView henceeconomicallywartyregion = ViewBindings.findChildViewById(rootView, id);
      if (henceeconomicallywartyregion == null) {
        break missingId;
      }

      // Taken from the root by cast and not by id, so this step never breaks; id still holds the
      // previous id, which does not matter because no check follows before id is reassigned.
      RelativeLayout peradabanawaycenteredinstead = (RelativeLayout) rootView;

      id = R.id.sevenbelievepuradepartmenttakafumi;
      TextView sevenbelievepuradepartmenttakafumi = ViewBindings.findChildViewById(rootView, id);
      if (sevenbelievepuradepartmenttakafumi == null) {
        break missingId;
      }

      // Passes rootView twice in effect, once as the root and once as
      // peradabanawaycenteredinstead, since both hold the same object.
      return new MainendsclassesBinding((RelativeLayout) rootView,
          activedemographicchainanimisticroof, challengedpoliticalcentralliangshu,
          cowingexternalbest, henceeconomicallywartyregion, peradabanawaycenteredinstead,
          sevenbelievepuradepartmenttakafumi);
    }
    // Reached only through a break; converts the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
